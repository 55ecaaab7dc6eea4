/*
 * Replays a scripted Dart session without a device. Alert sounds are registered with
 * ShadowMediaPlayer first, then the activity is set up, and each call from -Dcalls goes through
 * Dart.call in order. Afterwards the test waits for the Firebase messaging executor, the main
 * looper and FcmTokenSync's executor before printing what each channel queued for Dart, so late
 * token messages are included.
 */
package com.daltelor.driver_app;

import android.net.Uri;

import app.bridge.FcmTokenSync;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import io.flutter.plugin.common.MethodChannel;

/**
 * The start: launches MainActivity under Robolectric and, as Dart would, delivers the calls given
 * in -Dcalls (a JSON array of [channel, method, arguments]) in order, printing each reply and
 * whatever the app sent towards Dart.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        // the host knows the alert sounds, so that playNewTripAlert can play one
        for (String uri : new String[] {"android.resource://com.daltelor.driver_app/" + R.raw.new_trip_alert, "content://settings/system/notification_sound"}) {
            // MediaInfo(400, 0) gives each source a 400 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(400, 0));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without -Dcalls the list is empty, so only the launch and the final dump run.
        JSONArray calls = new JSONArray(System.getProperty("calls", "[]"));
        for (int i = 0; i < calls.length(); i++) {
            JSONArray call = calls.getJSONArray(i);
            // opt(2) yields null when a call gives only a channel and a method.
            Dart.Reply reply = Dart.call(activity, call.getString(0), call.getString(1), Dart.fromJson(call.opt(2)));
            System.out.println(call.getString(0) + "." + call.getString(1) + " -> " + reply);
        }
        // the push token comes from the messaging client's executor and is handed on on the main thread
        if (!FirebaseApp.INSTANCES.isEmpty()) {
            // The check above guards this line, because FirebaseApp.getInstance throws
            // IllegalStateException when no default app has been registered.
            FirebaseMessaging.getInstance(FirebaseApp.getInstance()).executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
            ShadowLooper.idleMainLooper();
        }
        // Waits up to 30 s for work queued on FcmTokenSync's executor, whether or not a Firebase
        // app exists.
        FcmTokenSync.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        for (MethodChannel channel : activity.channels.values()) {
            for (Object[] sent : channel.sent) {
                System.out.println("to Dart on " + channel.name + ": " + sent[0] + " " + sent[1]);
            }
        }
    }
}
