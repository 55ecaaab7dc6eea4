/*
 * Launches MainActivity under Robolectric and checks three things: the channel map follows the
 * order of MainActivity.CHANNELS, the updater channel is the methodChannel field, and a stored
 * string reads back through the storage channel.
 */
package com.daltelor.driver_app;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void createdActivityRegistersTheSixChannelsAndAnswersThroughThem() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(Arrays.asList(MainActivity.CHANNELS), Arrays.asList(activity.channels.keySet().toArray()));
        assertEquals(activity.channels.get("com.daltelor.driver_app/updater"), activity.methodChannel);
        // The key is set with spaces around it and read back without them, so the storage calls
        // are expected to trim keys.
        assertEquals(true, Dart.call(activity, "storage", "setString", Map.of("key", " greeting ", "value", "salam")).value);
        assertEquals("salam", Dart.call(activity, "storage", "getString", Map.of("key", "greeting")).value);
    }
}
