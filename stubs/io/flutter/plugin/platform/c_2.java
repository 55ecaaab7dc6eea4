// Stand-in for Flutter's platform plugin: on a system-UI visibility change it posts the task that
// tells Dart, as the engine does.
package io.flutter.plugin.platform;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.bridge.DeferredTask;

import channels.SystemUiChannel;

import methods.ChannelInvoker;

public final class c_2 implements View.OnSystemUiVisibilityChangeListener {
    /** The plugin's channels. */
    public static final class Channels {
        public final SystemUiChannel b;

        Channels(SystemUiChannel b) {
            this.b = b;
        }
    }

    public final Channels b;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public c_2(ChannelInvoker systemChannel) {
        this.b = new Channels(new SystemUiChannel(systemChannel));
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        handler.post(new DeferredTask(this, visibility, 1));
    }
}
