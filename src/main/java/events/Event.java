package events;

/** An event that a Listener is told of. */
public interface Event {
}
