/*
 * Receives Firebase Cloud Messaging pushes and turns the trip_offer, passenger_cancelled and
 * scheduled_trip types into high-priority notifications. Tapping one reopens MainActivity with
 * pushType and tripId extras. Every other type is dropped, and trip offers are also dropped unless
 * the saved runtime state shows the driver online and available. A new token from Firebase is
 * trimmed and saved to the driver runtime preferences, and then FcmTokenSync.refreshToken is
 * called.
 */
package com.daltelor.driver_app;

import common.AppUtils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.bridge.DriverRuntimeState;
import app.bridge.FcmTokenSync;

import java.util.Map;

import startup.AppStartup;

import kotlin.text.StringsKt;

public final class TaxiShikMessagingService extends FirebaseMessagingService {
  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Map<String, String> data = remoteMessage.getData();
    RemoteMessage.Notification pushNotification = remoteMessage.getNotification();
    String type = data.get("type");
    // A message with no type becomes empty and is rejected by the check below.
    if (type == null) type = "";
    if (!type.equals("trip_offer")
        && !type.equals("passenger_cancelled")
        && !type.equals("scheduled_trip")) {
      return;
    }
    if (type.equals("trip_offer")) {
      // Offers are dropped for a driver who is offline or unavailable. Cancellations and
      // scheduled-trip reminders skip this check.
      DriverRuntimeState state = AppUtils.loadRuntimeState(getApplicationContext());
      if (!state.isOnline || !state.isAvailable) {
        return;
      }
    }
    AppStartup.initialize(getApplicationContext());
    Intent intent = new Intent(this, MainActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.putExtra("pushType", type);
    intent.putExtra("tripId", data.get("tripId") != null ? data.get("tripId") : "");
    // The request code is the hash of the tripId string, so each trip has its own PendingIntent.
    // Repeat pushes about one trip refresh its extras through FLAG_UPDATE_CURRENT.
    int requestCode = (data.get("tripId") != null ? data.get("tripId") : "").hashCode();
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent, flags);
    // A title in the push's notification payload wins. Otherwise the title is chosen by type, and
    // the last fallback covers trip_offer.
    String title = pushNotification != null && pushNotification.getTitle() != null
        ? pushNotification.getTitle()
        : (type.equals("passenger_cancelled")
            ? "لغو سفر توسط مسافر"
            : (type.equals("scheduled_trip") ? "یادآوری سفر زمان‌بندی‌شده" : "سفر جدید رهنورد"));
    // The body is taken first from the notification payload, then from the data "body" field, then
    // from a fixed text.
    String body = pushNotification != null && pushNotification.getBody() != null
        ? pushNotification.getBody()
        : (data.get("body") != null ? data.get("body") : "برای مشاهده جزئیات، اپ رانندگان را باز کنید.");
    // On Android 8 and later the channel's sound replaces this one. The URI set here only affects
    // older releases.
    Uri sound = Uri.parse(
        "android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.taxishik_new_trip);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "taxishik_trip_offers_v2")
        .setSmallIcon(R.drawable.ic_stat_taxi)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setAutoCancel(true)
        .setContentIntent(pendingIntent)
        .setSound(sound)
        .setVibrate(new long[]{0, 500, 250, 700, 250, 900});
    Notification notification = builder.build();
    try {
      // The notification ID is also the tripId hash, so a later push for the same trip replaces
      // the earlier notification.
      NotificationManagerCompat.from(this).notify(
          (data.get("tripId") != null ? data.get("tripId") : "").hashCode(), notification);
    } catch (SecurityException ignored) {
      // Posting is refused when notification permission is missing.
    }
  }

  @Override
  public void onNewToken(String token) {
    // apply() updates the in-memory preferences at once and writes them to disk later. The new
    // token is therefore already visible when refreshToken runs.
    getApplicationContext()
        .getSharedPreferences("daltelor_driver_runtime", Context.MODE_PRIVATE)
        .edit()
        .putString("fcmToken", StringsKt.trim(token).toString())
        .apply();
    FcmTokenSync.refreshToken(getApplicationContext());
  }
}
