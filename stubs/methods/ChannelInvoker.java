// Stand-in for the sending side of a Flutter method channel: a call from the app towards Dart.
package methods;

public interface ChannelInvoker {
    void invoke(String method, Object arguments, Object callback);
}
