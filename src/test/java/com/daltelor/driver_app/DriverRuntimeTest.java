/*
 * Robolectric tests of the driver runtime against a DriverHub test server that records each
 * event's type and body. They cover syncRuntime and clearRuntime over the runtime channel, the
 * location service's heartbeat, location reports, arrival alert, permission and provider retries,
 * and the restart alarm. The tests share the runtime preferences file that AppUtils reads, and
 * they wait on both the main looper and the shared send executor, because sends happen on worker
 * threads.
 */
package com.daltelor.driver_app;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.location.*;
import android.os.Looper;
import app.bridge.FcmTokenSync;
import com.google.firebase.FirebaseApp;
import hub.DriverHub;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class DriverRuntimeTest {
    /**
     * Class name matched against the component of started and stopped service intents.
     */
    static final String DLS = DriverLocationService.class.getName();
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences p = app.getSharedPreferences("daltelor_driver_runtime", 0);
    DriverHub hub;
    String url;

    @Before
    public void up() throws Exception {
        // Drops Firebase apps left registered by an earlier test, so each test starts without one.
        FirebaseApp.INSTANCES.clear();
        hub = new DriverHub(0, System.getProperty("hub.keystore"), System.getProperty("hub.keystore.password"));
        // The hub speaks HTTPS using a test keystore; the syncRuntime test shows that plain http
        // endpoints are rejected.
        url = "https://driverhub.example:" + hub.port() + "/driver";
    }

    @After
    public void down() throws Exception {
        // Lets queued sends finish before the hub stops.
        drain();
        hub.stop();
    }

    static void drain() throws Exception {
        // Returns once an empty task submitted to the shared send executor has run, and fails
        // after 20 seconds.
        FcmTokenSync.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
    }

    static void idle(int seconds) {
        // Advances the paused main looper's clock, running the delayed messages that fall due,
        // such as heartbeats and retries.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    long count(String type) {
        return hub.events().stream().filter(e -> e.type.equals(type)).count();
    }

    /** Waits for the n-th event of the type. */
    JSONObject event(String type, int n) throws Exception {
        // Polls every 20 ms for up to 20 s and fails with the type as its message; the body
        // returned is that of the n-th matching event in arrival order.
        for (long end = System.currentTimeMillis() + 20_000; count(type) < n; Thread.sleep(20)) {
            assertTrue(type, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle(); // the push token's listener runs on the main thread
        }
        return hub.events().stream().filter(e -> e.type.equals(type)).skip(n - 1).findFirst().get().body;
    }

    void config(boolean online) {
        // A logged-in driver: a 10-second interval, trip 9, an origin of 35.7, 51.4 stored as
        // strings the way AppUtils parses them, and a fixed installation id and push token.
        p.edit().putString("endpoint", url).putInt("driverId", 7).putString("authToken", "t0k").putBoolean("isOnline", online)
                .putInt("intervalSeconds", 10).putString("installationId", "inst-1").putString("fcmToken", "fcm-1").putInt("activeTripId", 9)
                .putString("originLat", "35.7").putString("originLng", "51.4").putBoolean("canStartTrip", true).commit();
    }

    Intent started() {
        // Robolectric returns null when no further service start has been recorded.
        return shadowOf(app).getNextStartedService();
    }

    String stopped() {
        return shadowOf(app).getNextStoppedService().getComponent().getClassName();
    }

    static String text(ShadowService s) {
        return s.getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT);
    }

    JSONObject locate(ShadowLocationManager lm, double lat, boolean mock, int n) throws Exception {
        // Fix n carries an elapsed realtime of n times 10 s, so consecutive fixes are 10 s apart,
        // and the n-th location event is awaited.
        Location l = new Location(GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(51.4);
        l.setAccuracy(8);
        l.setMock(mock);
        l.setElapsedRealtimeNanos(n * 10_000_000_000L);
        lm.simulateLocation(l);
        ShadowLooper.idleMainLooper();
        return event("location", n);
    }

    @Test
    public void syncRuntimeRejectsBadConfigSavesGoodOneAndStartsOrStopsTheService() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Values that must survive a valid sync.
        p.edit().putString("installationId", "inst-1").putInt("arrivalAlertedTripId", 5).commit();
        Map<String, Object> c = new HashMap<>(Map.of("endpoint", url, "driverId", 7, "authToken", "t0k", "isOnline", true,
                "intervalSeconds", 400, "activeTripId", 5, "canStartTrip", true));
        // Each case spoils one field (plain http, another host, driver id 0, a blank token), and
        // none of them may save anything.
        for (Object[] bad : new Object[][] {{"endpoint", "http://driverhub.example/d"}, {"endpoint", "https://evil.example/d"},
                {"driverId", 0}, {"authToken", " "}}) {
            Map<String, Object> m = new HashMap<>(c);
            m.put((String) bad[0], bad[1]);
            assertEquals("RUNTIME_CONFIG_INVALID", Dart.call(a, "runtime", "syncRuntime", m).error);
        }
        assertFalse(p.contains("driverId"));
        assertEquals(true, Dart.call(a, "runtime", "syncRuntime", c).value);
        // An interval of 400 is stored as 300.
        assertEquals(300, p.getInt("intervalSeconds", 0));
        assertEquals("inst-1", p.getString("installationId", ""));
        assertEquals(5, p.getInt("arrivalAlertedTripId", 0));
        // A valid sync also registers all three notification channels.
        for (String id : new String[] {"taxishik_driver_location", "taxishik_driver_arrival_v1", "taxishik_trip_offers_v2"}) {
            assertNotNull(id, app.getSystemService(NotificationManager.class).getNotificationChannel(id));
        }
        assertEquals(DLS, started().getComponent().getClassName());
        // The token the hub receives equals the one saved in the preferences.
        String token = event("push_token", 1).getString("fcmToken");
        assertEquals(p.getString("fcmToken", ""), token);

        c.put("isOnline", false);
        // Switching from trip 5 to trip 6 clears the arrival marker, and going offline stops the
        // service and sends one final offline state.
        c.put("activeTripId", 6);
        assertEquals(true, Dart.call(a, "runtime", "syncRuntime", c).value);
        assertEquals(0, p.getInt("arrivalAlertedTripId", -1));
        assertEquals(DLS, stopped());
        assertFalse(event("state", 1).getBoolean("isOnline"));
    }

    @Test
    public void clearRuntimeLogsOutAndKeepsOnlyTheInstallationIdAndToken() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        config(true);
        assertEquals(true, Dart.call(a, "runtime", "clearRuntime", Map.of("endpoint", url, "authToken", "t0k")).value);
        JSONObject out = event("logout", 1);
        assertEquals("inst-1", out.getString("installationId"));
        assertEquals("fcm-1", out.getString("fcmToken"));
        // After logout only the installation id and push token remain in the runtime preferences,
        // and the logout body carried both of them.
        assertEquals(Map.of("installationId", "inst-1", "fcmToken", "fcm-1"), p.getAll());
        assertEquals(DLS, stopped());
    }

    @Test
    public void onlineServiceReportsStateAndLocationsAndAlertsArrivalOncePerTrip() throws Exception {
        config(true);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager lm = shadowOf(app.getSystemService(LocationManager.class));
        lm.setProviderEnabled(GPS_PROVIDER, true);
        lm.setProviderEnabled(NETWORK_PROVIDER, true);
        // startCommand must put the service in the foreground on the location channel and request
        // updates from both providers.
        ServiceController<DriverLocationService> sc = Robolectric.buildService(DriverLocationService.class).create().startCommand(0, 1);
        ShadowService ss = shadowOf(sc.get());
        assertEquals("taxishik_driver_location", ss.getLastForegroundNotification().getChannelId());
        assertEquals(1, lm.getLocationRequests(GPS_PROVIDER).size());
        assertEquals(1, lm.getLocationRequests(NETWORK_PROVIDER).size());
        // heartbeat every clamp(10, 15, 60) s
        for (int[] beat : new int[][] {{0, 1}, {14, 1}, {1, 2}}) {
            // An interval of 10 is raised to 15 s: one state report right away, still only one at
            // 14 s, and a second at 15 s.
            idle(beat[0]);
            drain();
            assertEquals(beat[1], count("state"));
        }
        ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
        // Fix 1 at 35.71 lies about 1.1 km north of the origin, so notification 39019 is not
        // posted yet.
        JSONObject sent = locate(lm, 35.71, false, 1);
        assertEquals(35.71, sent.getDouble("lat"), 0);
        assertEquals(51.4, sent.getDouble("lng"), 0);
        assertEquals(8, sent.getDouble("accuracyMeters"), 1e-3);
        assertFalse(sent.getBoolean("isMocked"));
        assertTrue(sent.getBoolean("isReliable"));
        assertNull(nm.getNotification(39019));
        // Fix 2, about 55 m from the origin and mocked, is flagged unreliable but still raises the
        // arrival alert.
        sent = locate(lm, 35.7005, true, 2);
        assertTrue(sent.getBoolean("isMocked"));
        assertFalse(sent.getBoolean("isReliable"));
        assertEquals("taxishik_driver_arrival_v1", nm.getNotification(39019).getChannelId());
        app.getSystemService(NotificationManager.class).cancelAll();
        // After the alert is cleared, another fix near the origin raises none, so there is one
        // alert per trip.
        locate(lm, 35.7006, false, 3);
        assertEquals(0, nm.size());

        // Going offline only in the preferences: the next heartbeat 15 s later stops the service
        // without sending another state report.
        p.edit().putBoolean("isOnline", false).commit();
        idle(15);
        assertTrue(ss.isStoppedBySelf());
        drain();
        assertEquals(2, count("state"));
        // Even with the driver online again, destroying a service that stopped itself schedules no
        // restart alarm.
        config(true);
        sc.destroy();
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void failedLocationSendIsDroppedWithoutCrashingTheApp() throws Exception {
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> crashes = new Vector<>();
        // Exceptions escaping any thread are collected instead of ending the run.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            config(true);
            // Points sends at port 1, so the first location send fails.
            p.edit().putString("endpoint", "https://driverhub.example:1/driver").commit();
            shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
            ShadowLocationManager lm = shadowOf(app.getSystemService(LocationManager.class));
            lm.setProviderEnabled(GPS_PROVIDER, true);
            Robolectric.buildService(DriverLocationService.class).create().startCommand(0, 1);
            lm.simulateLocation(new Location(GPS_PROVIDER));
            ShadowLooper.idleMainLooper();
            // Restores the hub endpoint before a normal fix is sent and awaited.
            config(true);
            locate(lm, 35.71, false, 1);
            // Gives a late failure on another thread time to reach the handler.
            Thread.sleep(200);
            assertEquals(List.of(), crashes);
        } finally {
            // Restored so that later tests keep the normal handler.
            Thread.setDefaultUncaughtExceptionHandler(was);
        }
    }

    @Test
    public void serviceWithoutPermissionOrProviderRetriesAfter30sAndStopsWhenOffline() throws Exception {
        config(true);
        ShadowLocationManager lm = shadowOf(app.getSystemService(LocationManager.class));
        lm.setProviderEnabled(GPS_PROVIDER, false);
        lm.setProviderEnabled(NETWORK_PROVIDER, false);
        ShadowService ss = shadowOf(Robolectric.buildService(DriverLocationService.class).create().startCommand(0, 1).get());
        // Without permission, the notification shows the permission message.
        assertTrue(text(ss).contains("دسترسی مکان"));
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // Granting coarse permission has no effect until the 30-second retry: the text is
        // unchanged at 29 s and shows the providers message at 30 s.
        idle(29);
        assertTrue(text(ss).contains("دسترسی مکان"));
        idle(1);
        assertTrue(text(ss).contains("GPS"));
        lm.setProviderEnabled(NETWORK_PROVIDER, true);
        // Enabling a provider is noticed only at the next retry, which then requests the network
        // provider alone; coarse permission is enough for that.
        assertTrue(lm.getLocationRequests(NETWORK_PROVIDER).isEmpty());
        idle(30);
        assertEquals(1, lm.getLocationRequests(NETWORK_PROVIDER).size());
        assertTrue(lm.getLocationRequests(GPS_PROVIDER).isEmpty());

        config(false);
        // An offline driver's service stops itself and never posts a foreground notification.
        ss = shadowOf(Robolectric.buildService(DriverLocationService.class).create().startCommand(0, 1).get());
        assertTrue(ss.isStoppedBySelf());
        assertNull(ss.getLastForegroundNotification());
    }

    @Test
    public void removedTaskOrUnexpectedDestroyArmsTheRestartWhichStartsOnlyAConfiguredDriver() throws Exception {
        config(true);
        ServiceController<DriverLocationService> sc = Robolectric.buildService(DriverLocationService.class).create();
        // onTaskRemoved schedules the restart alarm, and an unexpected destroy leaves one
        // scheduled too.
        sc.get().onTaskRemoved(new Intent());
        ShadowAlarmManager am = shadowOf(app.getSystemService(AlarmManager.class));
        PendingIntent restart = am.getNextScheduledAlarm().operation;
        sc.destroy();
        assertNotNull(am.getNextScheduledAlarm());
        restart.send();
        ShadowLooper.idleMainLooper();
        assertEquals(DLS, started().getComponent().getClassName());
        // Once the driver is stored as offline, the same alarm starts nothing.
        config(false);
        restart.send();
        ShadowLooper.idleMainLooper();
        assertNull(started());
    }
}
