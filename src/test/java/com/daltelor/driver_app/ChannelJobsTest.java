/*
 * Robolectric tests that drive MainActivity's method channels through Dart.call and check the
 * replies together with their side effects: alert sound playback and its fallbacks, string storage
 * under trimmed keys, and device and network snapshots built from shadowed build and connectivity
 * state.
 */
package com.daltelor.driver_app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.net.*;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ChannelJobsTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own created, started and
     * resumed activity.
     */
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

    /**
     * Folds a reply into one value, the result on success and otherwise the error code, so a
     * single assertEquals can check either outcome.
     */
    Object call(String ch, String m, Object args) throws Exception {
        Dart.Reply r = Dart.call(a, ch, m, args);
        return r.error == null ? r.value : r.error;
    }

    @Test
    public void alertPlaysRawSoundElseDefaultRingtoneElseFails() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
        // No player has media info yet, so no sound source can play and the call answers with its
        // error code.
        assertEquals("ALERT_SOUND_FAILED", call("alert", "playNewTripAlert", null));
        // The system notification sound becomes playable and the notification stream gets a
        // nonzero volume; only then is the fallback expected to play.
        DataSource ring = DataSource.toDataSource("content://settings/system/notification_sound");
        ShadowMediaPlayer.addMediaInfo(ring, new ShadowMediaPlayer.MediaInfo(100, 0));
        ((AudioManager) a.getSystemService("audio")).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 4, 0);
        assertEquals(true, call("alert", "playNewTripAlert", null));
        ShadowMediaPlayer last = players.get(players.size() - 1);
        assertEquals(ring, last.getDataSource());
        assertEquals(State.STARTED, last.getState());

        players.clear();
        // Once the bundled raw sound is playable it is used instead of the fallback, with a fresh
        // player for each call.
        DataSource raw = DataSource.toDataSource("android.resource://com.daltelor.driver_app/" + R.raw.new_trip_alert);
        ShadowMediaPlayer.addMediaInfo(raw, new ShadowMediaPlayer.MediaInfo(100, 0));
        assertEquals(true, call("alert", "playNewTripAlert", null));
        assertEquals(true, call("alert", "playNewTripAlert", null));
        assertEquals(2, players.size());
        for (ShadowMediaPlayer p : players) assertEquals(raw + "STARTED", p.getDataSource() + "" + p.getState());
        // Both completion and error end in release, which leaves each player in END.
        players.get(0).invokeCompletionListener();
        players.get(1).invokeErrorListener(1, 0);
        for (ShadowMediaPlayer p : players) assertEquals(State.END, p.getState());
    }

    @Test
    public void storageKeepsStringsUnderTrimmedKeys() throws Exception {
        // The key " city " is stored as "city", and lookups and removal trim their key the same
        // way.
        assertEquals(true, call("storage", "setString", Map.of("key", " city ", "value", "Tabriz")));
        assertEquals("Tabriz", a.getSharedPreferences("daltelor_driver_storage", 0).getString("city", null));
        assertEquals("Tabriz", call("storage", "getString", Map.of("key", "city ")));
        assertEquals(true, call("storage", "remove", Map.of("key", " city")));
        assertNull(call("storage", "getString", Map.of("key", "city")));
        // A blank key, a missing value and an unhandled method each produce their own error code.
        assertEquals("STORAGE_KEY_EMPTY", call("storage", "getString", Map.of("key", "  ")));
        assertEquals("STORAGE_VALUE_EMPTY", call("storage", "setString", Map.of("key", "city")));
        assertEquals("NOT_IMPLEMENTED", call("storage", "clear", Map.of("key", "city")));
    }

    /**
     * Initialized after a, because field initializers run in declaration order.
     */
    ShadowConnectivityManager cm = shadowOf((ConnectivityManager) a.getSystemService("connectivity"));

    /**
     * Adds network id to the shadow manager; caps below 10 become transport types and the rest
     * capabilities, so net(1, 1, 12, 16) gives one transport and two capabilities, while no caps
     * leaves the network with no capabilities at all.
     */
    NetworkInfo net(int id, int... caps) {
        Network n = ShadowNetwork.newInstance(id);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, id, 0, true, true);
        cm.addNetwork(n, info);
        NetworkCapabilities c = ShadowNetworkCapabilities.newInstance();
        for (int cap : caps) {
            if (cap < 10) shadowOf(c).addTransportType(cap);
            else shadowOf(c).addCapability(cap);
        }
        cm.setNetworkCapabilities(n, caps.length == 0 ? null : c);
        return info;
    }

    @Test
    public void deviceReportsBuildAppAndNetwork() throws Exception {
        // With no networks every flag is false and both types are none.
        cm.clearAllNetworks();
        assertEquals("{networkType=none, hasNetwork=false, isValidated=false, hasInternetCapability=false, isCaptivePortal=false, hasVpn=false,"
                + " privateDnsActive=false, privateDnsServerName=, underlyingTransport=none}", call("device", "getNetworkSnapshot", null).toString());

        ShadowBuild.setManufacturer("Samsung");
        ShadowBuild.setModel("SM-A515F");
        ShadowBuild.setVersionRelease("15");
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        NetworkInfo wifi = net(1, 1, 12, 16);
        cm.setActiveNetworkInfo(wifi);
        LinkProperties lp = new LinkProperties();
        lp.setUsePrivateDns(true);
        lp.setPrivateDnsServerName("dns.example");
        cm.setLinkProperties(ShadowNetwork.newInstance(1), lp);
        assertEquals("{deviceManufacturer=Samsung, deviceModel=SM-A515F, androidVersion=15, androidSdk=35, cpuAbi=arm64-v8a, networkType=wifi,"
                + " hasNetwork=true, isValidated=true, hasVpn=false, privateDnsActive=true, privateDnsServerName=dns.example, underlyingTransport=wifi,"
                + " appVersionName=1.0.0, appVersionCode=1}", call("device", "getSnapshot", null).toString());

        // behind a VPN: a network without capabilities and one without internet are passed over
        net(1);
        // Network 17 is active, so its transport decides networkType, while underlyingTransport
        // comes from network 3, the only other network with capabilities and internet.
        net(2, 1);
        net(3, 0, 12);
        cm.setActiveNetworkInfo(net(17, 4, 12));
        assertEquals("{networkType=vpn, hasNetwork=true, isValidated=false, hasInternetCapability=true, isCaptivePortal=false, hasVpn=true,"
                + " privateDnsActive=false, privateDnsServerName=, underlyingTransport=mobile}", call("device", "getNetworkSnapshot", null).toString());
    }
}
