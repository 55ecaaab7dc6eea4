/*
 * Callbacks for an Event being added and for one being removed.
 */
package observers;

import events.Event;

public interface Listener {
    void onEventAdded(Event event);

    void onEventRemoved(Event event);
}
