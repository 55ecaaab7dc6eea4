// Stand-in for Flutter's platform plugin: on a system-UI visibility change its listener posts the
// task that tells Dart, as the engine does.
package io.flutter.plugin.platform;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.bridge.DeferredTask;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;

public final class PlatformPlugin {
    public final PlatformChannel platformChannel;
    /** The listener the plugin sets on the window. */
    public final SystemUiListener systemUiListener = new SystemUiListener();

    /**
     * The real constructor also takes the Activity.
     */
    public PlatformPlugin(PlatformChannel platformChannel) {
        this.platformChannel = platformChannel;
    }

    public final class SystemUiListener implements View.OnSystemUiVisibilityChangeListener {
        public final PlatformPlugin plugin = PlatformPlugin.this;
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            handler.post(new DeferredTask(this, visibility, 1));
        }
    }
}
