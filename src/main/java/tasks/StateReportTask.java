/*
 * Sends a state event to the hub built from the runtime preferences, which are loaded afresh on
 * each run so the latest saved values go out; a failed send is dropped.
 */
package tasks;

import android.content.Context;

import app.bridge.DriverRuntimeState;

import bridge.BridgeUtils;

import common.AppUtils;

import text.StringExtensions;

/** Mode 3: sends the driver's current state to the hub (each heartbeat, and once after going offline). */
public final class StateReportTask implements Runnable {
    public final Context context;
    public final int mode;

    public StateReportTask(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    @Override
    public void run() {
        DriverRuntimeState state = AppUtils.loadRuntimeState(context);
        // With no driver id above 0, or only a blank token, nothing is sent.
        if (state.driverId <= 0 || StringExtensions.isNullOrBlank(state.authToken)) {
            return;
        }
        try {
            BridgeUtils.sendEvent(state.endpoint, "state", state.authToken, BridgeUtils.toJson(state));
        } catch (Exception ignored) {
            // the next heartbeat reports again
        }
    }
}
