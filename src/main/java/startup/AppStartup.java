/*
 * Registers the app's three notification channels: a low-importance one for the location service
 * and two high-importance ones that play the bundled new-trip sound as a ringtone and vibrate.
 * Below API 26 channels do not exist, so nothing is done there; calling again re-registers the
 * same ids, which Android treats as no change to their sound or vibration.
 */
package startup;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.daltelor.driver_app.R;

/**
 * Creates the notification channels the location service, the arrival alert and the push
 * notifications post on. From API 26 the channel, not the notification, carries sound and
 * vibration.
 */
public final class AppStartup {
    private AppStartup() {
    }

    public static void initialize(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        AudioAttributes alarm = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        // Prefix of an android.resource URI; the raw resource's numeric id is appended to it.
        String sounds = "android.resource://" + context.getPackageName() + "/";

        manager.createNotificationChannel(new NotificationChannel("taxishik_driver_location", "موقعیت راننده", NotificationManager.IMPORTANCE_LOW));

        NotificationChannel arrival = new NotificationChannel("taxishik_driver_arrival_v1", "رسیدن به مبدا", NotificationManager.IMPORTANCE_HIGH);
        arrival.setSound(Uri.parse(sounds + R.raw.taxishik_new_trip), alarm);
        arrival.enableVibration(true);
        // The pattern alternates off and on times in milliseconds, starting with off: start at
        // once, buzz 500, pause 220, buzz 700, pause 220, buzz 900.
        arrival.setVibrationPattern(new long[] {0L, 500L, 220L, 700L, 220L, 900L});
        manager.createNotificationChannel(arrival);

        NotificationChannel offers = new NotificationChannel("taxishik_trip_offers_v2", "سفرهای جدید", NotificationManager.IMPORTANCE_HIGH);
        offers.setSound(Uri.parse(sounds + R.raw.taxishik_new_trip), alarm);
        offers.enableVibration(true);
        offers.setVibrationPattern(new long[] {0, 500, 250, 700, 250, 900});
        manager.createNotificationChannel(offers);
    }
}
