package com.google.firebase.messaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

/** Starts foreground services, and makes and sets up the scheduled-trip reminder channel. */
public final class e_2 {
    private e_2() {
    }

    public static void o(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static NotificationChannel x() {
        return new NotificationChannel("scheduled_trip_reminders", "یادآوری سفرهای زمان‌بندی‌شده", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void C(NotificationChannel channel) {
        channel.setDescription("یادآوری تایید آمادگی و حرکت به مبدا");
    }

    public static void z(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void D(NotificationChannel channel) {
        channel.enableLights(true);
    }
}
