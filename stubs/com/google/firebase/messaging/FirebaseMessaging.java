// Stand-in for the Firebase messaging client: its servers can't be had here. It issues this
// installation a token of its own making, keeps it in its own preferences, and fetches it on its
// own executor as the client does.
package com.google.firebase.messaging;

import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FirebaseMessaging {
    private static final Map<FirebaseApp, FirebaseMessaging> byApp = new HashMap<>();
    public final FirebaseApp app;
    /** The client's settings. */
    public final Settings settings = new Settings();
    /** The client's executor. */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    private FirebaseMessaging(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseMessaging getInstance(FirebaseApp app) {
        return byApp.computeIfAbsent(app, FirebaseMessaging::new);
    }

    /** This installation's token, made on the first call and kept. */
    public String blockingGetToken() {
        SharedPreferences prefs = app.context.getSharedPreferences("messaging_stand_in", 0);
        String token = prefs.getString("token", null);
        if (token == null) {
            // Unlike the real client, which gets its token from Firebase's servers, this stub
            // makes a random token locally and keeps it in its own preferences.
            token = "token-" + UUID.randomUUID();
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }

    public static final class Settings {
        /** The setting that turns the token API off. */
        public volatile boolean tokenApiDisabled;

        public boolean isTokenApiDisabled() {
            return tokenApiDisabled;
        }
    }
}
