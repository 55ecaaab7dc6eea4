/*
 * Handles a finished push token request: a trimmed, non-empty token is saved into the runtime
 * preferences, then, if a driver is logged in, the freshly loaded state goes to the hub as a
 * push_token event on the shared FcmTokenSync executor.
 */
package listeners;

import android.content.Context;

import app.bridge.DriverRuntimeState;
import app.bridge.FcmTokenSync;

import bridge.BridgeUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import common.AppUtils;

import kotlin.text.StringsKt;

import text.StringExtensions;

/** Saves a fetched push token and sends it to the hub for a configured driver. */
public final class TokenSyncListener implements OnCompleteListener {
    public final Context context;

    public TokenSyncListener(Context context) {
        this.context = context;
    }

    @Override
    public void onComplete(Task task) {
        if (!task.isSuccessful() || task.getResult() == null) {
            return;
        }
        String token = StringsKt.trim(task.getResult().toString()).toString();
        if (token.isEmpty()) {
            return;
        }
        // The token is committed before loadRuntimeState, so the state that is sent already
        // carries it.
        context.getSharedPreferences("daltelor_driver_runtime", 0).edit().putString("fcmToken", token).commit();
        DriverRuntimeState state = AppUtils.loadRuntimeState(context);
        if (state.driverId <= 0 || StringExtensions.isNullOrBlank(state.authToken)) {
            return;
        }
        // The blocking HTTP post runs on the executor, off the thread that delivered the task
        // result.
        FcmTokenSync.executor.execute(() -> {
            try {
                BridgeUtils.sendEvent(state.endpoint, "push_token", state.authToken, BridgeUtils.toJson(state));
            } catch (Exception ignored) {
                // sent again with the next refresh
            }
        });
    }
}
