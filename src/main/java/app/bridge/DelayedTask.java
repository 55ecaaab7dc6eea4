/*
 * Runnable with two modes, picked by which constructor is used. In mode 0 it reschedules itself on
 * a DriverLocationService handler: while the stored runtime state says online, each run queues a
 * StateReportTask on the shared FcmTokenSync executor and posts itself again after delayMillis.
 * Once offline, it marks the stop as explicit and stops the service, which ends the loop. In mode
 * 1, delayMillis is the texture id to unregister from FlutterJNI.
 */
package app.bridge;

import common.AppUtils;

import android.content.Context;

import com.daltelor.driver_app.DriverLocationService;

import tasks.StateReportTask;

import io.flutter.embedding.engine.FlutterJNI;

public final class DelayedTask implements Runnable {
    public final int mode;
    public final long delayMillis;
    public final Object target;

    public DelayedTask(DriverLocationService driverLocationService, long delayMillis) {
        this.mode = 0;
        this.target = driverLocationService;
        this.delayMillis = delayMillis;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int mode = this.mode;
        long delayMillis = this.delayMillis;
        Object target = this.target;
        switch (mode) {
            case 0:
                DriverLocationService driverLocationService = (DriverLocationService) target;
                if (AppUtils.loadRuntimeState(driverLocationService.getApplicationContext()).isOnline) {
                    Context applicationContext = driverLocationService.getApplicationContext();
                    Context applicationContext2 = applicationContext.getApplicationContext();
                    FcmTokenSync.executor.execute(new StateReportTask(applicationContext2, 3));
                    // Reposting this same instance keeps a single chain going, with each run
                    // spaced delayMillis after the previous one.
                    driverLocationService.handler.postDelayed(this, delayMillis);
                    return;
                }
                driverLocationService.explicitStop = true;
                driverLocationService.stopSelf();
                return;
            default:
                FlutterJNI flutterJNI = (FlutterJNI) target;
                // When FlutterJNI is detached, the run does nothing.
                if (flutterJNI.isAttached()) {
                    flutterJNI.unregisterTexture(delayMillis);
                    return;
                }
                return;
        }
    }

    public DelayedTask(long delayMillis, FlutterJNI flutterJNI) {
        this.mode = 1;
        this.delayMillis = delayMillis;
        this.target = flutterJNI;
    }
}
