// Stand-in for Flutter's platform channel: the channel that tells Dart's SystemChrome of changes.
package io.flutter.embedding.engine.systemchannels;

import io.flutter.plugin.common.MethodChannel;

public final class PlatformChannel {
    public final MethodChannel channel;

    /**
     * Real one takes a DartExecutor.
     */
    public PlatformChannel(MethodChannel channel) {
        this.channel = channel;
    }
}
