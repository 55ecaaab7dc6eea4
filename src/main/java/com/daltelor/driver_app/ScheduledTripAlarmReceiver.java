/*
 * Handles two kinds of broadcast. A boot-completed or package-replaced broadcast reads the stored
 * reminder payloads and re-arms each one. It can also restart the location service. The custom
 * alert action turns the trip extras on the intent into a reminder notification. Before every
 * alert is posted, ensureChannel runs, so the reminder channel exists on Android 8 and later
 * before anything is posted to it.
 */
package com.daltelor.driver_app;

import common.AppUtils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.content.ContextCompat;

import app.bridge.AlarmReceiverCompanion;
import app.bridge.FcmTokenSync;
import app.bridge.DriverRuntimeState;
import app.bridge.ScheduledTripAlarms;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.text.StringsKt;

/**
 * Posts scheduled-trip reminder notifications and re-arms the saved reminders after boot or an
 * app update.
 */
public final class ScheduledTripAlarmReceiver extends BroadcastReceiver {
  /**
   * Only this action reaches the notification path. Any action other than it and the two system
   * actions is ignored.
   */
  public static final String ACTION_ALERT = "com.daltelor.driver_app.SCHEDULED_TRIP_ALERT";
  private static final String CHANNEL_ID = "scheduled_trip_reminders";
  public static final AlarmReceiverCompanion Companion = new AlarmReceiverCompanion();

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // Android clears pending alarms on reboot. This is why a boot or an app update goes to the
    // re-arm path instead of posting anything.
    if (Intent.ACTION_BOOT_COMPLETED.equals(action)
        || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
      restoreAlarmsAfterBoot(context);
      return;
    }

    if (!ACTION_ALERT.equals(action)) {
      return;
    }

    long tripId = intent.getLongExtra("tripId", 0L);
    String tripCode = intent.getStringExtra("tripCode");
    String origin = intent.getStringExtra("origin");
    String tripType = intent.getStringExtra("tripType");
    // A missing minutes extra falls back to 60, which selects the one-hour reminder wording.
    int minutes = intent.getIntExtra("minutes", 60);
    tripCode = tripCode == null ? "" : tripCode;
    origin = origin == null ? "" : origin;
    // tripType is trimmed and lower-cased with Locale.ROOT, so " AT_DISPOSAL " still matches. Null
    // or any other value picks the scheduled-trip label.
    String type =
        tripType != null
                && StringsKt.trim(tripType).toString().toLowerCase(Locale.ROOT).equals("at_disposal")
            ? "خودرو در اختیار"
            : "سفر زمان‌بندی‌شده";

    NotificationManager manager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Creating a channel whose ID already exists does not fail, so calling this on every alert
    // does no harm.
    ensureChannel(manager);

    // Falls back to MainActivity when the package manager has no launcher intent for this package.
    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    if (launchIntent == null) {
      launchIntent = new Intent(context, MainActivity.class);
    }
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // The request code keeps the last five digits of tripId, so different trips get separate
    // PendingIntents. For example, tripId 1234567 gives 34567. With FLAG_UPDATE_CURRENT, a later
    // reminder for the same trip refreshes the existing intent.
    PendingIntent pendingIntent =
        PendingIntent.getActivity(
            context,
            (int) (tripId % 100000L),
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag());

    String title;
    String body;
    // 120, 60, 30 and 20 each have their own wording. Any other value falls to the departure text,
    // whose body always speaks of fifteen minutes.
    switch (minutes) {
      case 120:
        title = "تایید آمادگی " + type;
        body =
            "دو ساعت تا " + type + " " + displayCode(tripCode)
                + " باقی مانده است. وارد اپ شوید و آمادگی خود را تایید کنید.";
        break;
      case 60:
        title = "تایید آمادگی " + type;
        body =
            "یک ساعت تا " + type + " " + displayCode(tripCode)
                + " باقی مانده است. اگر آماده‌اید، تایید را ثبت کنید.";
        break;
      case 30:
        title = "۳۰ دقیقه تا " + type;
        body = "آمادگی " + type + " " + displayCode(tripCode) + " را تایید کنید" + originText(origin) + ".";
        break;
      case 20:
        title = "آخرین یادآوری " + type;
        body = "این آخرین یادآوری است؛ اگر آمادگی را تایید نکنید، درخواست برای سایر رانندگان ارسال می‌شود.";
        break;
      default: {
        title = "زمان حرکت به مبدا";
        body = "۱۵ دقیقه تا " + type + " باقی مانده است. به سمت مبدا حرکت کنید" + originText(origin) + ".";
        break;
      }
    }

    // The channel constructor exists only from API 26. Older releases take their priority and
    // sound from setPriority and setDefaults below.
    Notification.Builder builder =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(context, CHANNEL_ID)
            : new Notification.Builder(context);

    builder
        .setSmallIcon(context.getApplicationInfo().icon)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(new Notification.BigTextStyle().bigText(body))
        .setContentIntent(pendingIntent)
        .setAutoCancel(true)
        .setCategory(Notification.CATEGORY_REMINDER)
        .setPriority(Notification.PRIORITY_HIGH)
        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

    // One notification per trip and reminder, so a later reminder does not replace an earlier one.
    // Example: tripId 1234567 and minutes 30 give 34567 * 1000 + 30 = 34567030.
    manager.notify((int) (tripId % 100000L * 1000L + minutes), builder.build());
  }

  private void ensureChannel(NotificationManager manager) {
    // Notification channels only exist from Android 8 (API 26). Below that there is nothing to
    // create.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }
    // Build and configure the reminder channel.
    NotificationChannel channel =
        new NotificationChannel(
            CHANNEL_ID, "یادآوری سفرهای زمان‌بندی‌شده", NotificationManager.IMPORTANCE_HIGH);
    channel.setDescription("یادآوری تایید آمادگی و حرکت به مبدا");
    channel.enableVibration(true);
    channel.enableLights(true);
    channel.setLightColor(Color.rgb(212, 175, 55));
    // Registering an existing channel ID again updates only its name and description. Importance,
    // vibration and light settings the user changed are kept.
    manager.createNotificationChannel(channel);
  }

  private void restoreAlarmsAfterBoot(Context context) {
    // A missing key yields an empty JSON array, so the loop below runs zero times.
    String stored =
        context.getSharedPreferences("daltelor_scheduled_trip_alerts", Context.MODE_PRIVATE)
            .getString("payloads", "[]");
    String json = stored != null ? stored : "[]";
    JSONArray payloads;
    try {
      payloads = new JSONArray(json);
    } catch (Exception e) {
      payloads = new JSONArray();
    }
    int length = payloads.length();
    for (int i = 0; i < length; i++) {
      // optJSONObject returns null for entries that are not objects, and those entries are
      // skipped.
      JSONObject payload = payloads.optJSONObject(i);
      if (payload != null) {
        ScheduledTripAlarms.scheduleTripAlarms(context, payload);
      }
    }
    FcmTokenSync.refreshToken(context.getApplicationContext());
    DriverRuntimeState state = AppUtils.loadRuntimeState(context.getApplicationContext());
    // The location service is restarted only for a driver who was online, with a positive driverId
    // and a non-blank auth token.
    if (state.isOnline && state.driverId > 0 && !StringsKt.isBlank(state.authToken)) {
      // Any failure to start the service is swallowed, so boot handling still finishes.
      try {
        Intent serviceIntent = new Intent(context, DriverLocationService.class);
        // From API 26 a background start must go through startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          ContextCompat.startForegroundService(context, serviceIntent);
        } else {
          context.startService(serviceIntent);
        }
      } catch (Exception ignored) {
      }
    }
  }

  private String displayCode(String tripCode) {
    // A blank or whitespace-only code becomes empty, so no stray text appears in the body.
    return StringsKt.isBlank(tripCode) ? "" : tripCode;
  }

  private String originText(String origin) {
    // Gives an empty suffix for a blank origin. Otherwise it gives a separator plus the origin,
    // which callers place before the closing period.
    return StringsKt.isBlank(origin) ? "" : "؛ مبدا: " + origin;
  }

  private int immutableFlag() {
    // Android 12 and later require every PendingIntent to declare its mutability. These intents
    // carry no extras that need changing.
    return PendingIntent.FLAG_IMMUTABLE;
  }
}
