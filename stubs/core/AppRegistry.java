// Stand-in for the Firebase app registry: the apps of this process by name. Firebase's servers
// can't be had here; the default app only holds the application context.
package core;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class AppRegistry {
    public static final Object lock = new Object();
    public static final Map<String, AppRegistry> instances = new HashMap<>();
    public final Context context;

    private AppRegistry(Context context) {
        this.context = context;
    }

    /** Registers the default app, or returns the one already registered. */
    public static AppRegistry initialize(Context context) {
        synchronized (lock) {
            return instances.computeIfAbsent("[DEFAULT]", name -> new AppRegistry(context.getApplicationContext()));
        }
    }

    public static AppRegistry getDefault() {
        synchronized (lock) {
            AppRegistry app = instances.get("[DEFAULT]");
            if (app == null) {
                throw new IllegalStateException("Default app is not initialized in this process.");
            }
            return app;
        }
    }
}
