/*
 * Supplies a Listener whose final, empty handlers cannot be overridden to react to events.
 */
package app.listeners;

import events.Event;
import observers.Listener;

/**
 * Listener that ignores all notifications.
 */
public class EmptyListener implements Listener {

    /**
     * The event argument is never read, so even null is accepted without error.
     */
    @Override
    public final void onEventAdded(Event event) {}

    @Override
    public final void onEventRemoved(Event event) {}
}
