/*
 * Restarts DriverLocationService when the restart alarm fires, but only while the saved state
 * still shows an online driver with a positive id and a non-blank token.
 */
package com.daltelor.driver_app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;

import common.AppUtils;

import app.bridge.DriverRuntimeState;

import text.StringExtensions;

public final class DriverRuntimeRestartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DriverRuntimeState state = AppUtils.loadRuntimeState(context.getApplicationContext());
        if (!state.isOnline || state.driverId <= 0 || StringExtensions.isNullOrBlank(state.authToken)) {
            return;
        }

        try {
            Intent serviceIntent = new Intent(context, DriverLocationService.class);
            // From Android O the service is started as a foreground service, because plain
            // background starts are restricted; start failures are ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(context, serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        } catch (Exception ignored) {
        }
    }
}
