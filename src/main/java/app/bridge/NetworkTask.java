/*
 * Does a blocking network job chosen by mode: mode 2 posts a logout event with the runtime state
 * as payload and extra as the bearer token, and any other mode downloads an update through
 * MainActivity, reports the verifying and then the installing stage, and answers the Dart call
 * whose Result is held in extra. Only the installer launch and the Dart reply are moved onto the
 * UI thread.
 */
package app.bridge;

import bridge.BridgeUtils;

import com.daltelor.driver_app.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;

/**
 * Mode 3: downloads, checks and installs the update for MainActivity, then replies to Dart on the
 * UI thread. Mode 2: tells the driver hub that this device logs out.
 */
public final class NetworkTask implements Runnable {
    public final Object target;
    public final String url;
    public final Object extra;
    public final int mode;

    public NetworkTask(Object target, String url, Object extra, int mode) {
        this.target = target;
        this.url = url;
        this.extra = extra;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 2) {
            try {
                BridgeUtils.sendEvent(url, "logout", (String) extra, BridgeUtils.toJson((DriverRuntimeState) target));
            } catch (Exception ignored) {
                // logging out goes on without the hub
            }
            return;
        }
        MainActivity activity = (MainActivity) target;
        MethodChannel.Result result = (MethodChannel.Result) extra;
        try {
            File apkFile = activity.downloadUpdate(url);
            MainActivity.reportStage(activity, "verifying", 96, "در حال بررسی فایل نصب...");
            MainActivity.checkApkFile(apkFile);
            MainActivity.reportStage(activity, "installing", 100, "در حال باز کردن نصب‌کننده...");
            // Flutter expects MethodChannel results on the platform main thread, so the installer
            // is opened and success is sent from there.
            activity.runOnUiThread(() -> {
                activity.installApk(apkFile);
                result.success(true);
            });
        } catch (Exception e) {
            // An exception without a message, such as a bare NullPointerException, is reported by
            // its toString, which is its class name.
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            MainActivity.reportStage(activity, "failed", 0, message);
            activity.runOnUiThread(() -> result.error("UPDATE_FAILED", message, null));
        }
    }
}
