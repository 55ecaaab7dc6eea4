/*
 * Exercises small public classes directly. Parcelable results are written to a Parcel and read
 * back through their CREATOR, and the empty event listener must take events without throwing.
 * System UI visibility changes are forwarded to Dart over the platform channel, and a delayed
 * texture task unregisters a texture only once the JNI is attached. The round-trip helper back is
 * shared by every parcel check.
 */
package com.daltelor.driver_app;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import app.bridge.DelayedTask;
import app.listeners.EmptyListener;
import app.parcel.*;
import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.embedding.engine.systemchannels.PlatformChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformPlugin;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {
    /**
     * Writes p into a fresh Parcel and rewinds to position 0 before reading, because
     * createFromParcel reads from the current position and would otherwise start past the written
     * data.
     */
    static <T> T back(Parcelable p, Parcelable.Creator<T> c) {
        Parcel parcel = Parcel.obtain();
        p.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return c.createFromParcel(parcel);
    }

    @Test
    public void parcelsComeBackWithTheirFields() {
        ActivityResult a = back(new ActivityResult(7, -1, new Intent("go").putExtra("k", 3)), ActivityResult.CREATOR);
        assertEquals(7, a.requestCode);
        assertEquals(-1, a.resultCode);
        assertEquals("go", a.data.getAction());
        assertEquals(3, a.data.getIntExtra("k", 0));
        // Null fields, whether the intent, the name list or the metadata, must come back as null
        // rather than as empty objects.
        a = back(new ActivityResult(2, 9, null), ActivityResult.CREATOR);
        assertEquals(Arrays.asList(2, 9, null), Arrays.asList(a.requestCode, a.resultCode, a.data));

        StringListPayload s = back(new StringListPayload("t", new ArrayList<>(List.of("a", "b"))), StringListPayload.CREATOR);
        assertEquals(Arrays.asList("t", List.of("a", "b")), Arrays.asList(s.tag, s.names));
        s = back(new StringListPayload("u", null), StringListPayload.CREATOR);
        assertEquals(Arrays.asList("u", null), Arrays.asList(s.tag, s.names));

        ResultPair r = back(new ResultPair(5, new status.ResultMetadata(), new response.ResultPayload()), ResultPair.CREATOR);
        assertEquals(5, r.code);
        assertNotNull(r.metadata);
        assertNotNull(r.payload);
        r = back(new ResultPair(8, null, new response.ResultPayload()), ResultPair.CREATOR);
        assertEquals(8, r.code);
        assertNull(r.metadata);
        assertNotNull(r.payload);
    }

    @Test
    public void emptyListenerIgnoresEvents() {
        EmptyListener l = new EmptyListener();
        // Anonymous Event subclasses are enough here; the test passes as long as neither call
        // throws.
        l.onEventAdded(new events.Event() {});
        l.onEventRemoved(new events.Event() {});
    }

    @Test
    public void systemUiChangeReachesDart() {
        MethodChannel ch = new MethodChannel(Robolectric.buildActivity(MainActivity.class).setup().get(), "flutter/platform");
        PlatformPlugin.SystemUiListener listener = new PlatformPlugin(new PlatformChannel(ch)).systemUiListener;
        listener.onSystemUiVisibilityChange(2);
        listener.onSystemUiVisibilityChange(6);
        // Nothing is sent until the main looper runs, so the listener posts its messages to the
        // main thread. After that, visibility 2 yields true and 6 yields false, in call order.
        assertTrue(ch.sent.isEmpty());
        ShadowLooper.idleMainLooper();
        assertEquals(2, ch.sent.size());
        assertArrayEquals(new Object[] {"SystemChrome.systemUIChange", List.of(true)}, ch.sent.get(0));
        assertArrayEquals(new Object[] {"SystemChrome.systemUIChange", List.of(false)}, ch.sent.get(1));
    }

    @Test
    public void textureUnregisteredOnlyWhileAttached() {
        FlutterJNI jni = new FlutterJNI();
        jni.textures.addAll(List.of(4L, 5L));
        // While attached is false the task leaves both textures registered; after attaching, it
        // removes only texture 4.
        new DelayedTask(4L, jni).run();
        assertEquals(Set.of(4L, 5L), jni.textures);
        jni.attached = true;
        new DelayedTask(4L, jni).run();
        assertEquals(Set.of(5L), jni.textures);
    }
}
