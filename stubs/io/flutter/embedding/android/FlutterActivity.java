// Stand-in for the Flutter engine's activity: the engine itself is not rebuilt here. It keeps the
// method channels the app registers, by name, and asks the app to register them when the activity
// is created, as the engine does.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.plugin.common.MethodChannel;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class FlutterActivity extends Activity {
    /** The engine's channels by name. */
    public final Map<String, MethodChannel> channels = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The real activity passes its FlutterEngine to configureFlutterEngine, which is not
        // abstract there.
        configureFlutterEngine();
    }

    /** The app registers its method channels here. */
    public abstract void configureFlutterEngine();
}
