/*
 * Turns a trip JSON object into reminder alarms. It picks minutes-before offsets by trip type and,
 * for each offset still ahead, schedules a broadcast to ScheduledTripAlarmReceiver carrying the
 * trip details. parseNumber is a separate lenient number converter.
 */
package app.bridge;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.daltelor.driver_app.ScheduledTripAlarmReceiver;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public abstract class ScheduledTripAlarms {
    public static final List defaultReminderMinutes;
    public static final List atDisposalReminderMinutes;

    static {
        Integer valueOf = 60;
        defaultReminderMinutes = CollectionsKt.listOf(new Integer[]{120, valueOf, 30, 20, 15});
        // The 60, 20 and 15 minute offsets for at_disposal trips all also appear in the default
        // list.
        atDisposalReminderMinutes = CollectionsKt.listOf(new Integer[]{valueOf, 20, 15});
    }

    public static Number parseNumber(Object value) {
        Long longOrNull;
        if (value instanceof Number) {
            return (Number) value;
        }
        // A string must hold a whole number: "42" gives 42L, while "4.2", "abc" or null give 0L.
        String asString = value != null ? value.toString() : null;
        if (asString != null && (longOrNull = StringsKt.toLongOrNull(asString)) != null) {
            return longOrNull;
        }
        return 0L;
    }

    public static void scheduleTripAlarms(Context context, JSONObject tripJson) {
        long tripId = tripJson.optLong("tripId");
        // Missing keys read as 0, so without scheduledAtEpochMillis every trigger time is negative
        // and nothing is scheduled.
        long scheduledMs = tripJson.optLong("scheduledAtEpochMillis");
        boolean atDisposal = Intrinsics.areEqual(tripJson.optString("tripType"), "at_disposal");
        for (Object item : atDisposal ? atDisposalReminderMinutes : defaultReminderMinutes) {
            Number minutesBefore = (Number) item;
            int minutes = minutesBefore.intValue();
            long triggerAt = scheduledMs - (minutes * 60000L);
            // A reminder is kept only if it falls more than 5 s after now; past reminders are
            // skipped, not fired late. Example: at scheduled time T, the 120-minute reminder fires
            // at T - 7,200,000 ms.
            if (triggerAt > System.currentTimeMillis() + 5000L) {
                List list = defaultReminderMinutes;
                // Slots come from the default list even for at_disposal trips, so each minute
                // value keeps one slot (60 → 1, 20 → 3, 15 → 4).
                int reminderIndex = list.indexOf(minutes);
                Intent intent = new Intent(context, ScheduledTripAlarmReceiver.class);
                intent.setAction(ScheduledTripAlarmReceiver.ACTION_ALERT);
                intent.putExtra("tripId", tripId);
                intent.putExtra("tripCode", tripJson.optString("tripCode"));
                intent.putExtra("origin", tripJson.optString("origin"));
                intent.putExtra("tripType", tripJson.optString("tripType"));
                intent.putExtra("minutes", minutes);
                // Request code combines the trip id with the reminder's slot in the default list.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) (((tripId % 100000L) * 10L) + reminderIndex), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // Example: trip 123456 with a 60-minute reminder gets request code 23456*10+1 =
                // 234561. Alarm type 0 is RTC_WAKEUP, so triggerAt is wall-clock time.
                Object alarmService = context.getSystemService("alarm");
                ((AlarmManager) alarmService).setAndAllowWhileIdle(0, triggerAt, pendingIntent);
            }
        }
    }
}
