/*
 * Checks the updater channel's calls on a fresh MainActivity for each test: ABI choice, version
 * info, install permission, and downloadAndInstallApk against a local HttpServer serving fixed
 * byte arrays. The call helper reduces each reply to its value or its error code. The progress
 * helper drains the reports sent to Dart from methodChannel.sent. The server is stopped after each
 * test.
 */
package com.daltelor.driver_app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    HttpServer server;

    Object call(String m, Object args) throws Exception {
        Dart.Reply r = Dart.call(a, "updater", m, args);
        // A failed reply yields its error code, so assertions can compare codes and values alike.
        return r.error == null ? r.value : r.error;
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    @Test
    public void reportsAbiVersionAndInstallPermission() throws Exception {
        // The expected results are these: arm64-v8a is found despite upper case and a trailing
        // space, armeabi-v7a is preferred over x86, and x86_64 is taken when it stands alone. A
        // set with neither an arm ABI nor x86_64 falls back to universal.
        String[][] abis = {{"x86", "armeabi-v7a", "ARM64-V8A "}, {"x86", "armeabi-v7a"}, {"x86_64"}, {"x86", "mips"}};
        List<Object> preferred = new ArrayList<>();
        for (String[] set : abis) {
            ShadowBuild.setSupportedAbis(set);
            preferred.add(call("getPreferredAbi", null));
        }
        assertEquals(List.of("arm64-v8a", "armeabi-v7a", "x86_64", "universal"), preferred);
        assertEquals(1, call("getVersionCode", null));
        assertEquals("1.0.0", call("getVersionName", null));
        assertEquals(false, call("canInstallPackages", null));
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(true, call("canInstallPackages", null));
        assertEquals(true, call("openInstallPermissionSettings", null));
        // The settings intent names this package and carries FLAG_ACTIVITY_NEW_TASK, shown as
        // 0x10000000.
        assertEquals("package:com.daltelor.driver_app#Intent;action=android.settings.MANAGE_UNKNOWN_APP_SOURCES;launchFlags=0x10000000;end",
                shadowOf(a).getNextStartedActivity().toUri(0));
    }

    /**
     * Returns size bytes: the first two are the first two bytes of head and the rest are zero.
     * head must have at least two bytes.
     */
    static byte[] body(String head, int size) {
        byte[] b = new byte[size];
        System.arraycopy(head.getBytes(), 0, b, 0, 2);
        return b;
    }

    List<Map<?, ?>> progress() {
        // Fails unless every message is onUpdateProgress, then clears the list so the next
        // download's reports start fresh.
        List<Map<?, ?>> out = new ArrayList<>();
        for (Object[] s : a.methodChannel.sent) {
            assertEquals("onUpdateProgress", s[0]);
            out.add((Map<?, ?>) s[1]);
        }
        a.methodChannel.sent.clear();
        return out;
    }

    @Test
    public void downloadsChecksAndInstallsApk() throws Exception {
        assertEquals("UPDATE_URL_EMPTY", call("downloadAndInstallApk", Map.of("apkUrl", "  ")));
        assertTrue(a.methodChannel.sent.isEmpty());

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // ok.apk is 51,200 bytes with a PK header, small.apk is one byte shorter, and zip.apk has
        // a wrong PX header. Each failure must give its own message.
        Map<String, byte[]> files = Map.of("/ok.apk", body("PK", 51_200), "/small.apk", body("PK", 51_199), "/zip.apk", body("PX", 60_000));
        server.createContext("/", x -> {
            byte[] b = files.get(x.getRequestURI().getPath());
            // A length of −1 sends the 404 with no body.
            x.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
            if (b != null) x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();

        assertEquals(true, call("downloadAndInstallApk", Map.of("apkUrl", " " + url + "/ok.apk ")));
        File apk = new File(a.getCacheDir(), "updates/examplecab-driver-update.apk");
        assertEquals(51_200, apk.length());
        List<Object> stages = new ArrayList<>();
        List<Object> pcts = new ArrayList<>();
        for (Map<?, ?> p : progress()) {
            Object stage = p.get("stage");
            if (!stages.contains(stage)) stages.add(stage);
            int pct = (Integer) p.get("percent");
            // While downloading, percent is 8 plus the downloaded share of 86, floored. For
            // example, 25,600 of 51,200 bytes gives 8 + 43 = 51, and the full file gives 94.
            if (stage.equals("downloading")) assertEquals((int) ((Long) p.get("downloadedBytes") / 51_200.0 * 86) + 8, pct);
            pcts.add(pct);
        }
        assertEquals(List.of("connecting", "downloading", "verifying", "installing"), stages);
        assertEquals(List.of(94, 96, 100), pcts.subList(pcts.size() - 3, pcts.size()));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals("android.intent.action.INSTALL_PACKAGE", i.getAction());
        assertEquals("content://com.daltelor.driver_app.update_provider/updates/examplecab-driver-update.apk", i.getDataString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, i.getFlags());

        Set<String> errors = new LinkedHashSet<>();
        for (String f : new String[] {"/missing.apk", "/small.apk", "/zip.apk"}) {
            Dart.Reply r = Dart.call(a, "updater", "downloadAndInstallApk", Map.of("apkUrl", url + f));
            assertEquals("UPDATE_FAILED", r.error);
            errors.add(r.message);
            List<Map<?, ?>> p = progress();
            // Every failure ends with a failed report whose percent and byte counts are zero.
            assertEquals(Map.of("stage", "failed", "percent", 0, "message", r.message, "downloadedBytes", 0L, "totalBytes", 0L), p.get(p.size() - 1));
        }
        assertEquals(3, errors.size());
        assertTrue(errors.iterator().next().contains("404"));
        // The earlier good APK is gone, so a failed attempt is expected to delete the update file,
        // and no install is started.
        assertFalse(apk.exists());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
