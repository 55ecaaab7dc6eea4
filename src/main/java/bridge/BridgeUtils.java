/*
 * Builds the driver state payload the hub receives and posts it as one JSON event carrying a
 * bearer token; every shown caller catches sendEvent's failures and drops them. checkPermission
 * just passes through to the context's own check.
 */
package bridge;

import android.content.Context;

import app.bridge.DriverRuntimeState;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** The app's side of the driver hub: the state it reports and the events it posts. */
public final class BridgeUtils {
    private BridgeUtils() {
    }

    public static int checkPermission(Context context, String permission) {
        // Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED, as the context reports
        // it.
        return context.checkSelfPermission(permission);
    }

    /** The driver's state as the hub reads it; the auth token travels only in the header. */
    public static JSONObject toJson(DriverRuntimeState state) throws JSONException {
        // org.json removes a name whose value is null instead of storing it, so a null string
        // field is left out of the payload rather than sent as null; endpoint and authToken are
        // never included.
        return new JSONObject()
                .put("driverId", state.driverId)
                .put("mobile", state.mobile)
                .put("isOnline", state.isOnline)
                .put("isAvailable", state.isAvailable)
                .put("appVersion", state.appVersion)
                .put("installationId", state.installationId)
                .put("fcmToken", state.fcmToken)
                .put("activeTripId", state.activeTripId)
                .put("activeTripCode", state.activeTripCode)
                .put("canStartTrip", state.canStartTrip);
    }

    /** Posts the event and its payload as JSON to the hub with the driver's bearer token. */
    public static void sendEvent(String endpoint, String event, String authToken, JSONObject payload) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Authorization", "Bearer " + authToken);
            // The body wraps the payload, for example {"event":"state","payload":{...}}, and is
            // encoded as UTF-8 to match the declared charset.
            byte[] body = new JSONObject().put("event", event).put("payload", payload).toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            // getResponseCode completes the exchange; any status outside 200 to 299, such as 401,
            // throws so the caller sees the send as failed.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IllegalStateException("Driver hub answered " + code + " to " + event + ".");
            }
        } finally {
            connection.disconnect();
        }
    }
}
