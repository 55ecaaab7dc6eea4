// Stand-in for the Play services Tasks helpers.
package taskutil;

import async.PendingTask;
import async.PendingTaskSource;

public final class TaskUtils {
    private TaskUtils() {
    }

    public static PendingTask forException(Exception exception) {
        PendingTaskSource source = new PendingTaskSource();
        source.setException(exception);
        return source.task;
    }
}
