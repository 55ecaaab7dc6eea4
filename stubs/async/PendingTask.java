// Stand-in for the Play services Task: a result or a failure that comes later, and the listeners
// told of it once it is there.
package async;

import java.util.ArrayList;
import java.util.List;

public final class PendingTask {
    public interface Listener {
        void onComplete(PendingTask task);
    }

    private final List<Listener> listeners = new ArrayList<>();
    private boolean complete;
    private Object result;
    private Exception exception;

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized Object getResult() {
        return result;
    }

    public void addListener(Listener listener) {
        synchronized (this) {
            if (!complete) {
                listeners.add(listener);
                return;
            }
        }
        listener.onComplete(this);
    }

    void complete(Object result, Exception exception) {
        List<Listener> waiting;
        synchronized (this) {
            this.result = result;
            this.exception = exception;
            complete = true;
            waiting = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Listener listener : waiting) {
            listener.onComplete(this);
        }
    }
}
