// Stand-in for a Flutter method channel: it delivers a call that Dart makes to the handler the app
// set (an exception becoming an error reply, as in Flutter), and keeps what the app sends towards
// Dart, since no Dart side runs here.
package io.flutter.plugin.common;

import io.flutter.embedding.android.FlutterActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MethodChannel {
    /** The reply to one call from Dart. */
    public interface Result {
        void success(Object result);

        void error(String code, String message, Object details);

        void notImplemented();
    }

    /** What a method channel hands Dart's calls to. */
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result) throws Exception;
    }

    public final String name;
    /** What the app sent towards Dart: each a method name and its arguments. */
    public final List<Object[]> sent = new CopyOnWriteArrayList<>();
    private MethodCallHandler handler;

    public MethodChannel(FlutterActivity engine, String name) {
        this.name = name;
        engine.channels.put(name, this);
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        this.handler = handler;
    }

    /** A call from Dart. */
    public void deliver(String method, Object arguments, Result result) {
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (Exception e) {
            // Details are null here; Flutter sends the exception's stack trace.
            result.error("error", e.getMessage(), null);
        }
    }

    /** A call from the app towards Dart. */
    public void invokeMethod(String method, Object arguments, Result callback) {
        // The callback is never called here; Flutter calls it with Dart's reply.
        sent.add(new Object[] {method, arguments});
    }
}
