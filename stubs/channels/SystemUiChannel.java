// Stand-in for Flutter's platform channel: the channel that tells Dart's SystemChrome of changes.
package channels;

import methods.ChannelInvoker;

public final class SystemUiChannel {
    public final ChannelInvoker channel;

    public SystemUiChannel(ChannelInvoker channel) {
        this.channel = channel;
    }
}
