// Stand-in for the Firebase app registry: the apps of this process by name. Firebase's servers
// can't be had here; the default app only holds the application context.
package com.google.firebase;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseApp {
    public static final Object LOCK = new Object();
    public static final Map<String, FirebaseApp> INSTANCES = new HashMap<>();
    public final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /** Registers the default app, or returns the one already registered. */
    public static FirebaseApp initializeApp(Context context) {
        synchronized (LOCK) {
            // This version needs no options, unlike Firebase, whose initializeApp(Context) returns
            // null when the resources hold none.
            return INSTANCES.computeIfAbsent("[DEFAULT]", name -> new FirebaseApp(context.getApplicationContext()));
        }
    }

    public static FirebaseApp getInstance() {
        synchronized (LOCK) {
            FirebaseApp app = INSTANCES.get("[DEFAULT]");
            if (app == null) {
                throw new IllegalStateException("Default app is not initialized in this process.");
            }
            return app;
        }
    }
}
