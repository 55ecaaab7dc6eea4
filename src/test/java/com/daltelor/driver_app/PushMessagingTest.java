/*
 * Drives TaxiShikMessagingService the way a push or a token refresh would. Pushes arrive as intent
 * extras, and the resulting notifications are read back from the shadow NotificationManager by the
 * hash of the trip id. Whether a notification is posted at all depends on the isOnline and
 * isAvailable flags in the daltelor_driver_runtime preferences. The token test runs a local
 * DriverHub and points the stored endpoint at it. It then uses flush to wait for the messaging
 * executor, the main thread and the FcmTokenSync executor, in that order, before checking what was
 * saved and what was sent.
 */
package com.daltelor.driver_app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import app.bridge.FcmTokenSync;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import hub.DriverHub;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushMessagingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("daltelor_driver_runtime", 0);
    private final ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));

    private void push(String... kv) {
        Intent intent = new Intent();
        // Arguments are key/value pairs, so an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < kv.length; i += 2) intent.putExtra(kv[i], kv[i + 1]);
        Robolectric.buildService(TaxiShikMessagingService.class, intent).create().startCommand(0, 1);
    }

    private void check(String trip, String type, String title, String body) {
        // Notification ids are the trip id's hashCode, which is 49 for "1", so a later push for
        // the same trip replaces the earlier notification.
        Notification n = nm.getNotification(trip.hashCode());
        assertEquals("taxishik_trip_offers_v2", n.getChannelId());
        assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(body, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(type, open.getStringExtra("pushType"));
        assertEquals(trip, open.getStringExtra("tripId"));
    }

    @Test
    public void pushesRaiseTheirNotificationOrNone() {
        push("type", "trip_offer", "tripId", "1");
        prefs.edit().putBoolean("isOnline", true).commit();
        push("type", "trip_offer", "tripId", "1");
        push("type", "chat", "tripId", "2");
        push("tripId", "3");
        // All four pushes come before isAvailable is set, so being online alone posts nothing.
        assertEquals(0, nm.size());

        prefs.edit().putBoolean("isAvailable", true).commit();
        String body = "برای مشاهده جزئیات، اپ رانندگان را باز کنید.";
        push("type", "trip_offer", "tripId", "1");
        check("1", "trip_offer", "سفر جدید رهنورد", body);
        // A body extra becomes the text. notification.body overrides body, and notification.title
        // overrides the default title. The later push for trip 1 replaces its first one, which
        // leaves three notifications.
        push("type", "passenger_cancelled", "tripId", "2", "body", "B");
        push("type", "scheduled_trip", "tripId", "3", "body", "B", "notification.body", "N");
        push("type", "passenger_cancelled", "tripId", "1", "body", "B", "notification.title", "T");
        assertEquals(3, nm.size());
        check("2", "passenger_cancelled", "لغو سفر توسط مسافر", "B");
        check("3", "scheduled_trip", "یادآوری سفر زمان‌بندی‌شده", "N");
        check("1", "passenger_cancelled", "T", "B");
    }

    private static void flush() throws Exception {
        // Each wait submits a no-op and blocks for up to 20 s until it has run, so work queued
        // ahead of it is expected to be done. The main looper runs between the two executors
        // because token callbacks are handed on there.
        FirebaseMessaging.getInstance(FirebaseApp.getInstance()).executor.submit(() -> {}).get(20, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        FcmTokenSync.executor.submit(() -> {}).get(20, TimeUnit.SECONDS);
    }

    @Test
    public void tokensAreSavedAndReachTheHubForAConfiguredDriver() throws Exception {
        DriverHub hub = new DriverHub(0, System.getProperty("hub.keystore"), System.getProperty("hub.keystore.password"));
        try {
            synchronized (FirebaseApp.LOCK) {
                FirebaseApp.INSTANCES.clear();
            }
            // The endpoint and auth token are set but there is no driverId, so the token is stored
            // without reaching the hub.
            prefs.edit().putString("endpoint", "https://driverhub.example:" + hub.port() + "/driver").putString("authToken", "t0k").commit();
            TaxiShikMessagingService service = Robolectric.buildService(TaxiShikMessagingService.class).create().get();
            service.onNewToken(" a ");
            flush();
            FirebaseMessaging messaging = FirebaseMessaging.getInstance(FirebaseApp.getInstance());
            String token = messaging.blockingGetToken();
            // The stored token is the one the messaging client reports, not the " a " passed to
            // onNewToken.
            assertEquals(token, prefs.getString("fcmToken", null));
            assertEquals(0, hub.events().size());

            prefs.edit().putInt("driverId", 7).commit();
            FcmTokenSync.refreshToken(app);
            flush();
            DriverHub.Event event = hub.events().get(0);
            assertEquals("push_token", event.type);
            assertEquals(7, event.driverId);
            assertEquals(token, event.body.getString("fcmToken"));

            // API off: the refresh fails and keeps onNewToken's trimmed token
            messaging.settings.tokenApiDisabled = true;
            service.onNewToken(" new-tok \n");
            flush();
            assertEquals("new-tok", prefs.getString("fcmToken", null));
            assertEquals(1, hub.events().size());
        } finally {
            hub.stop();
        }
    }
}
