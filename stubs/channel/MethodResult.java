// Stand-in for Flutter's MethodChannel.Result: the reply to one call from Dart.
package channel;

public interface MethodResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
