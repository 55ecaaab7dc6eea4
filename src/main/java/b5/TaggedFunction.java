package b5;

import android.net.ConnectivityManager;
import android.net.Network;

import java.util.function.Function;

/**
 * Tag 1: whether a network is not the captured one. Tag 2: the captured ConnectivityManager's
 * capabilities of a network.
 */
public final class TaggedFunction implements Function {
    public final int tag;
    public final Object captured;

    public TaggedFunction(int tag, Object captured) {
        this.tag = tag;
        this.captured = captured;
    }

    @Override
    public Object apply(Object element) {
        if (tag == 1) {
            return !captured.equals(element);
        }
        return ((ConnectivityManager) captured).getNetworkCapabilities((Network) element);
    }
}
