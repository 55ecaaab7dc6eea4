/*
 * Runs one of two deferred jobs chosen by mode: mode 4 forwards an update progress value from
 * MainActivity to Dart, and any other mode fetches the messaging token and settles the
 * TaskCompletionSource held in value with it.
 */
package app.bridge;

import com.daltelor.driver_app.MainActivity;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Mode 4: hands MainActivity's update progress to Dart on its methodChannel. Mode 1: puts the
 * messaging client's token, or its failure, into the task source.
 */
public final class DeliveryTask implements Runnable {
    public final int mode;
    public final Object target;
    public final Object value;

    public DeliveryTask(int mode, Object target, Object value) {
        this.mode = mode;
        this.target = target;
        this.value = value;
    }

    @Override
    public void run() {
        // The null callback means Dart's answer to the progress call is never awaited.
        if (mode == 4) {
            ((MainActivity) target).methodChannel.invokeMethod("onUpdateProgress", value, null);
            return;
        }
        TaskCompletionSource source = (TaskCompletionSource) value;
        try {
            // Any failure, checked or not, reaches the waiter through setException instead of
            // escaping run.
            source.setResult(((FirebaseMessaging) target).blockingGetToken());
        } catch (Exception e) {
            source.setException(e);
        }
    }
}
