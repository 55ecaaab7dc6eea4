// Stand-in for a Flutter method channel: it delivers a call that Dart makes to the handler the app
// set (an exception becoming an error reply, as in Flutter), and keeps what the app sends towards
// Dart, since no Dart side runs here.
package u3;

import channel.MethodResult;

import j3.BackgroundTasks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import methods.ChannelInvoker;

import plugin.MethodCall;
import plugin.MethodCallHandler;

public final class PlatformChannel implements ChannelInvoker {
    public final String name;
    /** What the app sent towards Dart: each a method name and its arguments. */
    public final List<Object[]> sent = new CopyOnWriteArrayList<>();
    private MethodCallHandler handler;

    public PlatformChannel(BackgroundTasks engine, String name) {
        this.name = name;
        engine.channels.put(name, this);
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        this.handler = handler;
    }

    /** A call from Dart. */
    public void deliver(String method, Object arguments, MethodResult result) {
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (Exception e) {
            result.error("error", e.getMessage(), null);
        }
    }

    @Override
    public void invoke(String method, Object arguments, Object callback) {
        sent.add(new Object[] {method, arguments});
    }
}
