/*
 * Rebuilds a DriverRuntimeState from the runtime preferences, filling defaults for missing keys (0
 * for ids, false for flags, a 25-second interval, empty strings, null coordinates) and making sure
 * an installation id exists.
 */
package common;

import android.content.Context;
import android.content.SharedPreferences;

import app.bridge.DriverRuntimeState;

import java.util.UUID;

public final class AppUtils {
    private AppUtils() {
    }

    /**
     * The runtime that syncRuntime saved in daltelor_driver_runtime. The installation id is made
     * on the first read and kept from then on.
     */
    public static DriverRuntimeState loadRuntimeState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("daltelor_driver_runtime", 0);
        String installationId = text(prefs, "installationId");
        // commit writes synchronously, so the generated id is stored before the state that uses it
        // is returned, and every later load reuses it.
        if (installationId.isEmpty()) {
            installationId = UUID.randomUUID().toString();
            prefs.edit().putString("installationId", installationId).commit();
        }
        return new DriverRuntimeState(text(prefs, "endpoint"), prefs.getInt("driverId", 0), text(prefs, "mobile"), text(prefs, "authToken"), prefs.getBoolean("isOnline", false), prefs.getBoolean("isAvailable", false), prefs.getInt("intervalSeconds", 25), text(prefs, "appVersion"), installationId, text(prefs, "fcmToken"), prefs.getInt("activeTripId", 0), text(prefs, "activeTripCode"), coordinate(prefs, "originLat"), coordinate(prefs, "originLng"), prefs.getBoolean("canStartTrip", false), prefs.getInt("arrivalAlertedTripId", 0));
    }

    private static String text(SharedPreferences prefs, String key) {
        String value = prefs.getString(key, "");
        return value != null ? value : "";
    }

    /**
     * Coordinates are stored as strings: "35.7" gives 35.7, while a missing key (valueOf(null)
     * throws) or text that is not a number gives null.
     */
    private static Double coordinate(SharedPreferences prefs, String key) {
        try {
            return Double.valueOf(prefs.getString(key, null));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
