/*
 * Keeps a foreground service running while the driver is online: it sends location fixes to a
 * server endpoint and raises a one-time alert when the driver comes within 120 m of an active
 * trip's origin. onStartCommand checks the saved runtime state, keeps the service in the
 * foreground, registers GPS and network listeners and posts a heartbeat task on the main-thread
 * handler. Every callback reloads the runtime state instead of caching it, so going offline is
 * noticed on the next fix or retry. A missing permission, disabled providers or a failed
 * registration show a status text and schedule a 30-second retry. An unplanned destroy or task
 * removal sets a 15-second alarm that wakes DriverRuntimeRestartReceiver.
 */
package com.daltelor.driver_app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import bridge.BridgeUtils;

import common.AppUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.ranges.RangesKt;

import startup.AppStartup;

import org.json.JSONObject;

import app.bridge.DeferredTask;
import app.bridge.DelayedTask;
import app.bridge.DriverRuntimeState;
import app.bridge.FcmTokenSync;

import text.StringExtensions;

public final class DriverLocationService extends Service implements LocationListener {
    private static final int NOTIFICATION_ID = 39017;
    private static final int ARRIVAL_RADIUS_METERS = 120;
    private static final int ARRIVAL_NOTIFICATION_ID = 39019;
    /**
     * Main-looper handler that runs both the heartbeat and the location-retry tasks, so neither
     * ever runs at the same time as a location callback.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so network sends run off the main thread and go out one at a time in
     * the order the fixes arrived.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private LocationManager locationManager;
    private Runnable heartbeatRunnable;
    private Runnable locationRetryRunnable;
    /**
     * Set before stopSelf when the stop is intended; onDestroy reads it to decide whether to arm
     * the restart alarm.
     */
    public boolean explicitStop;

    @Override
    public void onCreate() {
        super.onCreate();
        AppStartup.initialize(getApplicationContext());
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DriverRuntimeState state = AppUtils.loadRuntimeState(getApplicationContext());
        int intervalSeconds = state.intervalSeconds;
        // The same three-part guard is used in scheduleServiceRestart and the restart receiver;
        // failing it counts as an intended stop, so no restart alarm follows.
        if (!state.isOnline || state.driverId <= 0 || StringExtensions.isNullOrBlank(state.authToken)) {
            explicitStop = true;
            stopSelf();
            return START_NOT_STICKY;
        }
        // Called before any location work so that the service is a foreground service from the
        // start; later status changes reuse NOTIFICATION_ID to replace this notification's text.
        startForeground(
                NOTIFICATION_ID,
                buildNotification("آمادگی پذیرش سفر روشن است")
        );
        beginLocationUpdates(intervalSeconds);
        beginHeartbeat(intervalSeconds);
        FcmTokenSync.refreshToken(getApplicationContext());
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void beginHeartbeat(int intervalSeconds) {
        // Removes any heartbeat left from an earlier onStartCommand so repeated starts never leave
        // two heartbeats running.
        if (heartbeatRunnable != null) {
            handler.removeCallbacks(heartbeatRunnable);
        }
        // Clamps the interval to 15–60 s, for example 5 becomes 15000 ms and 120 becomes 60000 ms.
        long delayMillis = RangesKt.coerceIn(intervalSeconds, 15, 60) * 1000L;
        if (delayMillis < 15_000L) {
            delayMillis = 15_000L;
        }
        heartbeatRunnable = new DelayedTask(this, delayMillis);
        // Posted with no delay, so the first heartbeat runs at once; the delay is handed to the
        // task itself.
        handler.post(heartbeatRunnable);
    }

    private void beginLocationUpdates(final int intervalSeconds) {
        if (locationRetryRunnable != null) {
            handler.removeCallbacks(locationRetryRunnable);
            locationRetryRunnable = null;
        }

        // Gives up only when both fine and coarse location are denied; either one is enough to go
        // on.
        if (
                BridgeUtils.checkPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && BridgeUtils.checkPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            updateForegroundStatus("آمادگی روشن است؛ دسترسی مکان را فعال کنید");
            scheduleLocationRetry(intervalSeconds);
            return;
        }

        try {
            // Clears earlier registrations first, because the same listener is registered again
            // for each provider and would otherwise get duplicate callbacks.
            locationManager.removeUpdates(this);
        } catch (Exception ignored) {
        }

        if (!hasEnabledLocationProvider()) {
            updateForegroundStatus("آمادگی روشن است؛ GPS گوشی خاموش است");
            scheduleLocationRetry(intervalSeconds);
            return;
        }

        // Minimum time between fixes, clamped to 10–300 s: 5 gives 10000 ms and 600 gives 300000
        // ms.
        long minTimeMillis = RangesKt.coerceIn(intervalSeconds, 10, 300) * 1000L;
        try {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // GPS uses a 5 m minimum move and network a 20 m one; callbacks arrive on the main
                // looper.
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        minTimeMillis,
                        5f,
                        this,
                        Looper.getMainLooper()
                );
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        minTimeMillis,
                        20f,
                        this,
                        Looper.getMainLooper()
                );
            }
            updateForegroundStatus("موقعیت پس\u200cزمینه و آمادگی پذیرش سفر فعال است");
        } catch (Exception ignored) {
            updateForegroundStatus("آمادگی روشن است؛ تلاش دوباره برای دریافت موقعیت");
            scheduleLocationRetry(intervalSeconds);
        }
    }

    private boolean hasEnabledLocationProvider() {
        try {
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Only one retry is ever pending, because a new one replaces the old; the delay is a fixed 30
     * s whatever the interval.
     */
    private void scheduleLocationRetry(int intervalSeconds) {
        if (locationRetryRunnable != null) {
            handler.removeCallbacks(locationRetryRunnable);
        }
        locationRetryRunnable = new DeferredTask(this, intervalSeconds, 0);
        handler.postDelayed(locationRetryRunnable, 30_000L);
    }

    /**
     * Rechecks the saved state before retrying; an offline driver stops the service without
     * explicitStop, and onDestroy's restart attempt then returns early because isOnline is false.
     */
    public static void runLocationRetry(DriverLocationService service, int intervalSeconds) {
        DriverRuntimeState state = AppUtils.loadRuntimeState(service.getApplicationContext());
        if (state.isOnline) {
            service.beginLocationUpdates(intervalSeconds);
            return;
        }
        service.stopSelf();
    }

    private void scheduleServiceRestart() {
        DriverRuntimeState state = AppUtils.loadRuntimeState(getApplicationContext());
        if (!state.isOnline || state.driverId <= 0 || StringExtensions.isNullOrBlank(state.authToken)) {
            return;
        }

        try {
            Intent restartIntent = new Intent(getApplicationContext(), DriverRuntimeRestartReceiver.class);
            // Request code 39018 and FLAG_UPDATE_CURRENT make each call replace the same pending
            // broadcast, so repeated calls re-arm one alarm instead of adding new ones.
            PendingIntent restartPending = PendingIntent.getBroadcast(
                    getApplicationContext(),
                    39018,
                    restartIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // Fires 15 s later on the elapsed-time clock, waking the device and allowed while
            // idle.
            alarmManager.setAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 15_000L,
                    restartPending
            );
        } catch (Exception ignored) {
        }
    }

    /**
     * Calling startForeground again with the same id only replaces the ongoing notification's
     * text; failures are ignored so a status update never breaks the caller.
     */
    private void updateForegroundStatus(String message) {
        try {
            startForeground(NOTIFICATION_ID, buildNotification(message));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        // Reads the state fresh on each fix; the lambda below captures this snapshot, so the
        // payload matches this fix even if the state changes before the send.
        final DriverRuntimeState state = AppUtils.loadRuntimeState(getApplicationContext());
        if (!state.isOnline) {
            explicitStop = true;
            stopSelf();
            return;
        }

        Context context = getApplicationContext();
        int tripId = state.activeTripId;
        Double originLat = state.originLat;
        Double originLng = state.originLng;
        // The arrival alert needs a startable trip with a known origin that has not been alerted
        // yet; comparing arrivalAlertedTripId with the current trip id makes the alert fire once
        // per trip.
        if (
                state.canStartTrip
                        && tripId > 0
                        && originLat != null
                        && originLng != null
                        && state.arrivalAlertedTripId != tripId
        ) {
            float[] distance = new float[1];
            Location.distanceBetween(
                    location.getLatitude(),
                    location.getLongitude(),
                    originLat,
                    originLng,
                    distance
            );
            // Written as not-greater-than, so a distance of exactly 120 m counts as arrived: 80 m
            // alerts, 150 m does not.
            if (!(distance[0] > ARRIVAL_RADIUS_METERS)) {
                if (tripId > 0) {
                    // Stores the trip id under the key that matches arrivalAlertedTripId before
                    // notifying, so later fixes inside the radius skip this block.
                    context
                            .getSharedPreferences("daltelor_driver_runtime", Context.MODE_PRIVATE)
                            .edit()
                            .putInt("arrivalAlertedTripId", tripId)
                            .apply();
                }
                AppStartup.initialize(context);
                Intent openIntent = new Intent(context, MainActivity.class);
                openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // These extras let MainActivity tell an arrival tap from a plain open; the trip id
                // is sent as a string.
                openIntent.putExtra("pushType", "driver_arrived");
                openIntent.putExtra("tripId", String.valueOf(tripId));
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        context,
                        ARRIVAL_NOTIFICATION_ID,
                        openIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
                String subtitle = state.activeTripCode;
                if (StringExtensions.isNullOrBlank(subtitle)) {
                    subtitle = "سفر فعال";
                }
                // Uses a raw resource from this package as the alert sound.
                Uri alarmUri = Uri.parse(
                        "android.resource://"
                                + context.getPackageName()
                                + "/" + R.raw.taxishik_new_trip
                );
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(context, "taxishik_driver_arrival_v1")
                                .setSmallIcon(R.drawable.ic_stat_taxi)
                                .setContentTitle("به مبدا مسافر رسیدید")
                                .setContentText(subtitle + "؛ پس از سوارشدن مسافر، دکمه شروع سفر را بزنید.")
                                .setStyle(
                                        new NotificationCompat.BigTextStyle().bigText(
                                                subtitle
                                                        + "؛ پس از سوارشدن مسافر، دکمه «شروع سفر» را بزنید."
                                        )
                                )
                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                .setCategory(NotificationCompat.CATEGORY_ALARM)
                                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                                .setSound(alarmUri)
                                .setVibrate(
                                        new long[] {0L, 500L, 220L, 700L, 220L, 900L}
                                )
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true);
                try {
                    NotificationManagerCompat.from(context).notify(
                            ARRIVAL_NOTIFICATION_ID,
                            builder.build()
                    );
                } catch (SecurityException ignored) {
                }
            }
        }

        // A fix with no accuracy gets 0.0, which fails the 0.1 m lower bound and so is marked
        // unreliable.
        final double accuracyMeters = location.hasAccuracy() ? location.getAccuracy() : 0.0;
        // isMock exists only from API 31; older releases use the older mock-provider check.
        final boolean isMocked = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? location.isMock()
                : location.isFromMockProvider();
        // For example, a real fix with 30 m accuracy is reliable, while one with 400 m accuracy or
        // from a mock provider is not.
        final boolean isReliable = !isMocked && accuracyMeters >= 0.1 && accuracyMeters <= 250.0;
        executor.execute(() -> {
            try {
                // The payload starts from the runtime state and then gets the per-fix fields added
                // on top.
                JSONObject payload = BridgeUtils.toJson(state);
                payload.put("lat", location.getLatitude());
                payload.put("lng", location.getLongitude());
                payload.put("accuracyMeters", accuracyMeters);
                payload.put("isMocked", isMocked);
                payload.put("isReliable", isReliable);
                payload.put("isAvailable", state.isAvailable);
                BridgeUtils.sendEvent(state.endpoint, "location", state.authToken, payload);
            } catch (Exception ignored) {
                // a failed send is dropped; the next update sends again
            } catch (Throwable thrown) {
                // Errors other than Exception are rethrown unchanged on the executor thread
                // instead of being swallowed.
                throw sneakyThrow(thrown);
            }
        });
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {
        // A provider coming back on re-registers both providers, but only for a driver who is
        // still online.
        DriverRuntimeState state = AppUtils.loadRuntimeState(getApplicationContext());
        if (state.isOnline) {
            beginLocationUpdates(state.intervalSeconds);
        }
    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {
        // Acts only when both providers are off; losing just one leaves the other's updates
        // running.
        if (!hasEnabledLocationProvider()) {
            DriverRuntimeState state = AppUtils.loadRuntimeState(getApplicationContext());
            updateForegroundStatus("آمادگی روشن است؛ GPS گوشی خاموش است");
            if (state.isOnline) {
                scheduleLocationRetry(state.intervalSeconds);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Arms the restart alarm when the app's task is removed, because the service may be
        // stopped along with it.
        scheduleServiceRestart();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        try {
            // Removing updates and pending callbacks stops any callback from reaching a destroyed
            // service.
            locationManager.removeUpdates(this);
        } catch (Exception ignored) {
        }
        if (heartbeatRunnable != null) {
            handler.removeCallbacks(heartbeatRunnable);
        }
        heartbeatRunnable = null;
        if (locationRetryRunnable != null) {
            handler.removeCallbacks(locationRetryRunnable);
        }
        locationRetryRunnable = null;
        // Only an unplanned destroy arms the restart alarm; intended stops set explicitStop first.
        if (!explicitStop) {
            scheduleServiceRestart();
        }
        // shutdownNow drops queued sends and interrupts one in progress.
        executor.shutdownNow();
        super.onDestroy();
    }

    private Notification buildNotification(String body) {
        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code NOTIFICATION_ID keeps this pending intent separate from the arrival one,
        // which uses ARRIVAL_NOTIFICATION_ID.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                NOTIFICATION_ID,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        return new NotificationCompat.Builder(this, "taxishik_driver_location")
                .setSmallIcon(R.drawable.ic_stat_taxi)
                .setContentTitle("اپ نمونه")
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body + "؛ برای خاموش\u200cکردن، کلید آمادگی پذیرش سفر را داخل اپ خاموش کنید."))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)
                .build();
    }

    // Rethrows any throwable unchanged without declaring checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
