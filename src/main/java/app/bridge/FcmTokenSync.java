/*
 * Starts an asynchronous Firebase Cloud Messaging token fetch and hands its outcome to a
 * TokenSyncListener built on the application context. The class also owns a single-thread executor
 * that DelayedTask uses to queue StateReportTask runs, so those jobs run one at a time in
 * submission order.
 */
package app.bridge;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import listeners.TokenSyncListener;

public abstract class FcmTokenSync {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void refreshToken(Context context) {
        Context applicationContext = context.getApplicationContext();
        // Any exception during setup is swallowed, and in that case no listener is attached.
        try {
            // The registered FirebaseApp instances are copied under FirebaseApp.LOCK, so the
            // emptiness check sees a consistent snapshot.
            ArrayList arrayList = new ArrayList();
            synchronized (FirebaseApp.LOCK) {
                arrayList.addAll(FirebaseApp.INSTANCES.values());
            }
            // Initialization is tried only when no app is registered. A null result means Firebase
            // could not be set up, so nothing is fetched.
            if (arrayList.isEmpty() && FirebaseApp.initializeApp(applicationContext) == null) {
                return;
            }
            FirebaseMessaging messaging;
            synchronized (FirebaseMessaging.class) {
                messaging = FirebaseMessaging.getInstance(FirebaseApp.getInstance());
            }
            Task task;
            // Both branches yield a Task, so the listener is also called when the token API is
            // disabled, and it receives that failure.
            if (messaging.settings.isTokenApiDisabled()) {
                task = Tasks.forException(new IllegalStateException("API disabled. Please use {@link #register()} instead or enable this API by removing {@code <meta-data android:name=\"firebase_messaging_installation_id_enabled\" android:value=\"true\" />} from your app's manifest."));
            } else {
                TaskCompletionSource taskSource = new TaskCompletionSource();
                messaging.executor.execute(new DeliveryTask(1, messaging, taskSource));
                task = taskSource.getTask();
            }
            task.addOnCompleteListener(new TokenSyncListener(applicationContext));
        } catch (Exception ignored) {
        }
    }
}
