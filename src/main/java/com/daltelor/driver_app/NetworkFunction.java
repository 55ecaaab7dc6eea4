/*
 * One Kotlin Function1 serving two lambdas by tag: tag 1 answers true for any element not equal to
 * the captured one, and any other tag returns the captured ConnectivityManager's capabilities for
 * the network, which is null for a network it does not know.
 */
package com.daltelor.driver_app;

import android.net.ConnectivityManager;
import android.net.Network;

import kotlin.jvm.functions.Function1;

/**
 * Tag 1: whether a network is not the captured one. Tag 2: the captured ConnectivityManager's
 * capabilities of a network.
 */
public final class NetworkFunction implements Function1 {
    public final int tag;
    public final Object captured;

    public NetworkFunction(int tag, Object captured) {
        this.tag = tag;
        this.captured = captured;
    }

    @Override
    public Object invoke(Object element) {
        if (tag == 1) {
            return !captured.equals(element);
        }
        return ((ConnectivityManager) captured).getNetworkCapabilities((Network) element);
    }
}
