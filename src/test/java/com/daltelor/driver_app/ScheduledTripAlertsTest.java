/*
 * Tests scheduled-trip reminders end to end. syncAlerts on the scheduled_trips channel arms alarms
 * and saves payloads. The alarms' PendingIntents reach ScheduledTripAlarmReceiver, which posts the
 * reminder notification. Boot and package-replaced broadcasts re-arm the saved reminders and
 * restart tracking. Alarms are read as sorted "requestCode@triggerTime" strings and notifications
 * as "channel title text", so a whole set can be compared in one assertion. Firebase apps are
 * cleared before each test because the registry is a static map.
 */
package com.daltelor.driver_app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import com.google.firebase.FirebaseApp;
import java.util.*;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScheduledTripAlertsTest {
    final Application app = RuntimeEnvironment.getApplication();
    final AlarmManager am = app.getSystemService(AlarmManager.class);
    final String sched = "سفر زمان\u200cبندی\u200cشده", disp = "خودرو در اختیار";

    @Before
    public void reset() {
        synchronized (FirebaseApp.LOCK) {
            FirebaseApp.INSTANCES.clear();
        }
    }

    List<String> armed() {
        List<String> r = new ArrayList<>();
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
            r.add(shadowOf(a.operation).getRequestCode() + "@" + a.triggerAtTime);
        Collections.sort(r);
        return r;
    }

    String posted(int id) {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
        return n.getChannelId() + " " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    void broadcast(String action) {
        // Idling the main looper after sending lets the registered receivers run before the caller
        // checks alarms or started services.
        app.sendBroadcast(new Intent(action));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void syncArmsFutureRemindersThatFireAndReplacesThemOnlyWhenChanged() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // t1 is 3 h ahead and t2 is 20 min 3 s ahead. Trip b's 20-minute mark therefore falls only
        // 3 s from now, and only its 15-minute reminder is expected to be armed.
        long now = System.currentTimeMillis(), t1 = now + 10_800_000, t2 = now + 1_203_000;
        Map<String, Object> a = Map.of("tripId", 1234567L, "scheduledAtEpochMillis", t1, "tripCode", "S1", "tripType", "scheduled", "readyConfirmed", 0);
        Map<String, Object> b = Map.of("tripId", "88", "scheduledAtEpochMillis", t2, "tripType", " AT_DISPOSAL ", "origin", "Azadi", "readyConfirmed", "True");
        // tripId 0 and a time already past make the last two trips invalid; only trips a and b are
        // saved.
        List<Object> trips = List.of(a, b,
                Map.of("tripId", 0, "scheduledAtEpochMillis", t1), Map.of("tripId", 9, "scheduledAtEpochMillis", now - 1));
        assertEquals(true, Dart.call(activity, "scheduled_trips", "syncAlerts", Map.of("trips", trips)).value);
        List<String> onlyA = new ArrayList<>();
        int[] mins = {120, 60, 30, 20, 15};
        // Trip a gets one alarm per reminder, at 120, 60, 30, 20 and 15 minutes before t1, with
        // request codes 345670 to 345674. Trip b's 15-minute alarm has code 884 and fires at t2 −
        // 900,000 ms.
        for (int i = 0; i < 5; i++) onlyA.add((345670 + i) + "@" + (t1 - mins[i] * 60_000L));
        List<String> onlyB = List.of("884@" + (t2 - 900_000)), both = new ArrayList<>(onlyA);
        both.addAll(onlyB);
        assertEquals(both, armed());
        JSONArray saved = new JSONArray(app.getSharedPreferences("daltelor_scheduled_trip_alerts", 0).getString("payloads", ""));
        assertEquals(2, saved.length());
        // Saved payloads normalise the trip type to trimmed lower case and readyConfirmed to a
        // boolean: " AT_DISPOSAL " becomes at_disposal, "True" becomes true and 0 becomes false.
        assertEquals("at_disposal true false", saved.getJSONObject(1).getString("tripType") + " "
                + saved.getJSONObject(1).get("readyConfirmed") + " " + saved.getJSONObject(0).get("readyConfirmed"));

        // Sending trip b's PendingIntent by hand stands for the alarm going off. Its notification
        // id is tripId × 1000 + minutes, so 88 × 1000 + 15 gives 88015.
        for (ScheduledAlarm s : shadowOf(am).getScheduledAlarms())
            if (shadowOf(s.operation).getRequestCode() == 884) s.operation.send();
        ShadowLooper.idleMainLooper();
        assertTrue(posted(88015).matches("scheduled_trip_reminders زمان .*" + disp + " .*Azadi."));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("scheduled_trip_reminders"));

        Dart.call(activity, "scheduled_trips", "syncAlerts", Map.of("trips", List.of(b)));
        // Syncing a list without trip a cancels a's five alarms and keeps b's.
        assertEquals(onlyB, armed());
        // an unchanged list arms nothing; a boot re-arms it
        for (ScheduledAlarm s : new ArrayList<>(shadowOf(am).getScheduledAlarms())) am.cancel(s.operation);
        Dart.call(activity, "scheduled_trips", "syncAlerts", Map.of("trips", List.of(b)));
        assertEquals(List.of(), armed());
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(onlyB, armed());
    }

    @Test
    public void requestNotificationPermissionAsksOnlyWhenNotGranted() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String p = "android.permission.POST_NOTIFICATIONS";
        shadowOf(app).grantPermissions(p);
        // The call replies true whether or not it has to ask; only the denied case records a
        // permission request.
        assertEquals(true, Dart.call(activity, "scheduled_trips", "requestNotificationPermission", null).value);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        shadowOf(app).denyPermissions(p);
        assertEquals(true, Dart.call(activity, "scheduled_trips", "requestNotificationPermission", null).value);
        assertEquals(List.of(p), List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    String fire(String action, int minutes, String type, String origin) {
        // Calls the receiver directly with tripId 7, so a reminder for N minutes is posted as
        // notification 7000 + N.
        new ScheduledTripAlarmReceiver().onReceive(app, new Intent(action).putExtra("tripId", 7L).putExtra("tripCode", "C7")
                .putExtra("tripType", type).putExtra("origin", origin).putExtra("minutes", minutes));
        return posted(7000 + minutes);
    }

    @Test
    public void reminderTextFollowsMinutesTypeAndOrigin() {
        String alert = ScheduledTripAlarmReceiver.ACTION_ALERT;
        assertTrue(fire(alert, 120, "scheduled", "").contains("دو ساعت تا " + sched + " C7 باقی"));
        assertTrue(fire(alert, 60, "at_disposal", "").contains("یک ساعت تا " + disp + " C7 باقی"));
        // An empty trip type reads as a scheduled trip, and a non-empty origin is appended to the
        // text.
        assertTrue(fire(alert, 30, "", "Azadi").endsWith("۳۰ دقیقه تا " + sched + " آمادگی " + sched + " C7 را تایید کنید؛ مبدا: Azadi."));
        assertTrue(fire(alert, 20, "", "").contains("آخرین یادآوری " + sched));
        assertTrue(fire(alert, 15, "", "").endsWith("زمان حرکت به مبدا ۱۵ دقیقه تا " + sched
                + " باقی مانده است. به سمت مبدا حرکت کنید."));
        // An action other than ACTION_ALERT, with no tripId and minutes 5, would map to id 5, and
        // nothing is expected there.
        new ScheduledTripAlarmReceiver().onReceive(app, new Intent("com.sampletaxi.SCHEDULED_TRIP_ALERT").putExtra("minutes", 5));
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(5));
    }

    @Test
    public void updateRestartsTrackingOnlyForOnlineConfiguredDriverAndSkipsCorruptReminders() throws Exception {
        // Unparseable saved payloads must not stop the package-replaced handler: it arms nothing
        // and still goes on to restart tracking.
        app.getSharedPreferences("daltelor_scheduled_trip_alerts", 0).edit().putString("payloads", "[{oops").commit();
        SharedPreferences rt = app.getSharedPreferences("daltelor_driver_runtime", 0);
        rt.edit().putBoolean("isOnline", true).putInt("driverId", 5).putString("authToken", "t").commit();
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertEquals(List.of(), armed());
        assertEquals(DriverLocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The token arrives asynchronously, so the loop polls for up to 20 s, idling the main
        // looper and sleeping 20 ms between checks.
        long deadline = System.currentTimeMillis() + 20_000;
        while (rt.getString("fcmToken", "").isEmpty() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper(); // the token's listener runs on the main thread
            Thread.sleep(20);
        }
        assertTrue(rt.getString("fcmToken", "").startsWith("token-"));
        // A blank auth token counts as unconfigured, so the boot broadcast starts no service.
        rt.edit().putString("authToken", " ").commit();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
