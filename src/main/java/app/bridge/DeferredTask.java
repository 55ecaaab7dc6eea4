/*
 * Defers one of two actions as a Runnable, chosen by mode. Mode 0 hands the DriverLocationService
 * target and flags to its runLocationRetry, and every other mode reports a system UI change over
 * the Flutter platform channel of a SystemUiListener's plugin. The target's type has to match the
 * mode, because run casts it without a check.
 */
package app.bridge;

import com.daltelor.driver_app.DriverLocationService;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;
import io.flutter.plugin.platform.PlatformPlugin;

import java.util.Arrays;

/**
 * Runnable whose target type depends on mode. Mode 0 expects a DriverLocationService, and any
 * other mode expects a PlatformPlugin.SystemUiListener.
 */
public final class DeferredTask implements Runnable {
    public final int mode;
    public final Object target;
    public final int flags;

    public DeferredTask(Object target, int flags, int mode) {
        this.mode = mode;
        this.target = target;
        this.flags = flags;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                DriverLocationService.runLocationRetry((DriverLocationService) this.target, this.flags);
                return;
            default:
                PlatformPlugin.SystemUiListener listener = (PlatformPlugin.SystemUiListener) this.target;
                // Only bit value 4 of flags decides the payload: flags 0 sends [true], while flags
                // 4 or 6 send [false]. No reply callback is passed.
                switch (this.flags & 4) {
                    case 0:
                        PlatformChannel visibleChannel = listener.plugin.platformChannel;
                        visibleChannel.channel.invokeMethod("SystemChrome.systemUIChange", Arrays.asList(Boolean.TRUE), null);
                        return;
                    default:
                        PlatformChannel hiddenChannel = listener.plugin.platformChannel;
                        hiddenChannel.channel.invokeMethod("SystemChrome.systemUIChange", Arrays.asList(Boolean.FALSE), null);
                        return;
                }
        }
    }
}
