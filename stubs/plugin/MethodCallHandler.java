// Stand-in for Flutter's MethodCallHandler: what a method channel hands Dart's calls to.
package plugin;

import channel.MethodResult;

public interface MethodCallHandler {
    void onMethodCall(MethodCall call, MethodResult result) throws Exception;
}
