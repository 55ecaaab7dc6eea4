/*
 * Hosts the Flutter UI for a driver app and serves its native requests over six method channels,
 * each with a DriverChannelHandler tied to a channel index. The self-update path is:
 * downloadUpdate fetches an APK into the cache while calling reportProgress, checkApkFile
 * validates the result, and installApk hands it to the system installer. reportProgress packs a
 * progress map and posts it to the UI thread, and reportStage is a shortcut for it with zero byte
 * counts. getNetworkInfo and getTransportName describe the current connection, and playAlertSound
 * plays the default notification sound.
 */
package com.daltelor.driver_app;

import common.ErrorReporter;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import app.bridge.DeliveryTask;
import app.bridge.DriverChannelHandler;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.ranges.RangesKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

public final class MainActivity extends FlutterActivity {

    /** The method channels Dart calls, in the order of DriverChannelHandler's kinds. */
    public static final String[] CHANNELS = {"com.daltelor.driver_app/alert", "com.daltelor.driver_app/storage", "com.daltelor.driver_app/device", "com.daltelor.driver_app/scheduled_trips", "com.daltelor.driver_app/runtime", "com.daltelor.driver_app/updater"};

    @Override
    public void configureFlutterEngine() {
        // The loop index doubles as the handler's kind, so reordering CHANNELS changes which
        // handler each channel name reaches.
        for (int kind = 0; kind < CHANNELS.length; kind++) {
            MethodChannel channel = new MethodChannel(this, CHANNELS[kind]);
            channel.setMethodCallHandler(new DriverChannelHandler(this, kind));
        }
        // Index 5 is the updater channel, and methodChannel keeps it for later use.
        methodChannel = channels.get(CHANNELS[5]);
    }

    /**
     * Runs its checks only on files that exist and are at least 51200 bytes; a missing or smaller
     * file skips them and only sends a message to ErrorReporter, without throwing.
     */
    public static void checkApkFile(File apkFile) throws IOException {
        if (apkFile.exists() && apkFile.length() >= 51200L) {
            FileInputStream input = new FileInputStream(apkFile);
            try {
                // Both reads return real bytes here, because the size check guarantees the file
                // holds far more than two bytes.
                int byte1 = input.read();
                int byte2 = input.read();
                // an APK is a zip archive and starts with "PK"
                if (byte1 != 80 || byte2 != 75) {
                    // A file with a bad signature is deleted before the throw, so a later call
                    // cannot find and reuse it.
                    apkFile.delete();
                    throw new IllegalStateException("\u0641\u0627\u06cc\u0644 \u062f\u0631\u06cc\u0627\u0641\u062a\u06cc APK \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a.");
                }
            } catch (Throwable th) {
                // On any failure the stream is closed first and the original exception is then
                // rethrown.
                CloseableKt.closeFinally(input, th);
                throw th;
            }
            input.close();
            return;
        }
        ErrorReporter.report("\u0641\u0627\u06cc\u0644 \u0646\u0635\u0628 \u0646\u0627\u0642\u0635 \u062f\u0631\u06cc\u0627\u0641\u062a \u0634\u062f.");
    }

    /**
     * Does blocking network and file I/O, so it must run off the main thread, and its progress
     * calls rely on reportProgress to switch threads.
     */
    public final File downloadUpdate(String str) throws IOException {
        File updateDirectory = new File(getCacheDir(), "updates");
        if (!updateDirectory.exists()) {
            updateDirectory.mkdirs();
        }
        // Every leftover .apk in the updates folder is deleted first, so the folder holds at most
        // the one file being written.
        File[] fileArrListFiles = updateDirectory.listFiles();
        if (fileArrListFiles != null) {
            for (File oldApk : fileArrListFiles) {
                if (FilesKt.getExtension(oldApk).equalsIgnoreCase("apk")) {
                    oldApk.delete();
                }
            }
        }
        File apkFile = new File(updateDirectory, "examplecab-driver-update.apk");
        URLConnection openConnection = new URL(str).openConnection();
        HttpURLConnection connection = (HttpURLConnection) openConnection;
        // Connecting may take up to 15 seconds, and each read may wait up to 90 seconds before it
        // fails with a timeout.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(90000);
        connection.setRequestMethod("GET");
        connection.setInstanceFollowRedirects(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/vnd.android.package-archive, application/octet-stream");
        try {
            connection.connect();
            int code = connection.getResponseCode();
            // Any status outside 200–299 throws with the code in the message; the finally block
            // still disconnects.
            if (code < 200 || code >= 300) {
                throw new IllegalStateException("\u0633\u0631\u0648\u0631 \u062f\u0627\u0646\u0644\u0648\u062f \u067e\u0627\u0633\u062e \u0645\u0639\u062a\u0628\u0631 \u0646\u062f\u0627\u062f (\u06a9\u062f " + code + ").");
            }
            // This is -1 when the server sends no length, which selects the size-based progress
            // formula below.
            long totalBytes = connection.getContentLengthLong();
            InputStream input = connection.getInputStream();
            try {
                FileOutputStream output = new FileOutputStream(apkFile);
                try {
                    byte[] buffer = new byte[32768];
                    long downloaded = 0;
                    int lastPercentage = -1;
                    long lastUpdateTime = 0;
                    while (true) {
                        int count = input.read(buffer);
                        // A read count of zero or less ends the loop, and -1 marks the end of the
                        // stream.
                        if (count <= 0) {
                            break;
                        }
                        output.write(buffer, 0, count);
                        downloaded += count;
                        // download progress is mapped into the 8..94 percent range
                        int percentage = totalBytes > 0
                                ? RangesKt.coerceIn((int) ((downloaded / (double) totalBytes) * 86) + 8, 8, 94)
                                : RangesKt.coerceIn((int) (downloaded / 524288) + 8, 8, 94);
                        // Example with a known length: 5 MB of 10 MB gives 0.5 × 86 = 43, plus 8,
                        // which is 51. With no length, each 524288 bytes adds one point, so 2 MiB
                        // gives 12, and 43 MiB reaches the cap of 94.
                        long now = System.currentTimeMillis();
                        // Sends an update only when the percent changes and at least 220 ms have
                        // passed, or when it reaches 94, so fast downloads do not flood the
                        // channel while the last step is still sent.
                        if (percentage != lastPercentage && (now - lastUpdateTime >= 220 || percentage >= 94)) {
                            reportProgress("downloading", percentage, "\u062f\u0631 \u062d\u0627\u0644 \u062f\u0627\u0646\u0644\u0648\u062f \u0646\u0633\u062e\u0647 \u062c\u062f\u06cc\u062f...", downloaded, totalBytes);
                            lastPercentage = percentage;
                            lastUpdateTime = now;
                        }
                    }
                    output.flush();
                } catch (Throwable th) {
                    CloseableKt.closeFinally(output, th);
                    throw th;
                }
                output.close();
            } catch (Throwable th) {
                CloseableKt.closeFinally(input, th);
                throw th;
            }
            input.close();
            // An empty or vanished file throws, so an empty response body never returns as a
            // result.
            if (!apkFile.exists() || apkFile.length() <= 0) {
                throw new IllegalStateException("\u0641\u0627\u06cc\u0644 \u062f\u0627\u0646\u0644\u0648\u062f\u0634\u062f\u0647 \u062e\u0627\u0644\u06cc \u0627\u0633\u062a.");
            }
            return apkFile;
        } finally {
            // Runs on success and on every failure, so the connection is always released.
            connection.disconnect();
        }
    }

    /**
     * Always returns the same nine keys, so Dart can read any field without null checks even when
     * no network exists.
     */
    public final Map getNetworkInfo() {
        Object systemService = getSystemService("connectivity");
        ConnectivityManager connectivityManager = systemService instanceof ConnectivityManager ? (ConnectivityManager) systemService : null;
        if (connectivityManager == null) {
            // When no ConnectivityManager is available, the types report "unknown"; the two
            // fallbacks below report "none" for a missing active network or missing capabilities.
            return MapsKt.mapOf(new Pair[]{new Pair("networkType", "unknown"), new Pair("hasNetwork", Boolean.FALSE), new Pair("isValidated", Boolean.FALSE), new Pair("hasInternetCapability", Boolean.FALSE), new Pair("isCaptivePortal", Boolean.FALSE), new Pair("hasVpn", Boolean.FALSE), new Pair("privateDnsActive", Boolean.FALSE), new Pair("privateDnsServerName", ""), new Pair("underlyingTransport", "unknown")});
        }
        Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
            return MapsKt.mapOf(new Pair[]{new Pair("networkType", "none"), new Pair("hasNetwork", Boolean.FALSE), new Pair("isValidated", Boolean.FALSE), new Pair("hasInternetCapability", Boolean.FALSE), new Pair("isCaptivePortal", Boolean.FALSE), new Pair("hasVpn", Boolean.FALSE), new Pair("privateDnsActive", Boolean.FALSE), new Pair("privateDnsServerName", ""), new Pair("underlyingTransport", "none")});
        }
        NetworkCapabilities activeCapabilities = connectivityManager.getNetworkCapabilities(network);
        if (activeCapabilities == null) {
            return MapsKt.mapOf(new Pair[]{new Pair("networkType", "none"), new Pair("hasNetwork", Boolean.FALSE), new Pair("isValidated", Boolean.FALSE), new Pair("hasInternetCapability", Boolean.FALSE), new Pair("isCaptivePortal", Boolean.FALSE), new Pair("hasVpn", Boolean.FALSE), new Pair("privateDnsActive", Boolean.FALSE), new Pair("privateDnsServerName", ""), new Pair("underlyingTransport", "none")});
        }
        boolean hasVpn = activeCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        String transport = getTransportName(activeCapabilities);
        String underlyingTransport;
        if (hasVpn) {
            // look for a non-VPN network with internet capability behind the VPN
            Network[] allNetworks = connectivityManager.getAllNetworks();
            Sequence networks = ArraysKt.asSequence(allNetworks);
            // Candidates come from every known network, filtered and mapped to their capabilities
            // by NetworkFunction instances, with null capabilities dropped. The first candidate
            // that is not a VPN and has internet capability supplies underlyingTransport.
            Sequence otherNetworks = SequencesKt.filter(networks, new NetworkFunction(1, network));
            Sequence capabilitiesSequence = SequencesKt.map(otherNetworks, new NetworkFunction(2, connectivityManager));
            Sequence filteredCapabilities = SequencesKt.filterNotNull(capabilitiesSequence);
            Iterator iterator = filteredCapabilities.iterator();
            NetworkCapabilities underlyingCapabilities = null;
            while (iterator.hasNext()) {
                NetworkCapabilities candidate = (NetworkCapabilities) iterator.next();
                if (!candidate.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && candidate.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    underlyingCapabilities = candidate;
                    break;
                }
            }
            // If no such network is found, the result is "unknown" rather than the VPN's own
            // transport.
            underlyingTransport = underlyingCapabilities != null ? getTransportName(underlyingCapabilities) : "unknown";
        } else {
            // Without a VPN the underlying transport is the active transport itself.
            underlyingTransport = transport;
        }
        LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
        // LinkProperties private DNS queries need API 28, so older devices report it as inactive.
        boolean privateDnsActive = Build.VERSION.SDK_INT >= 28 && linkProperties != null
                && linkProperties.isPrivateDnsActive();
        // Below API 28 the name is an empty string, and a null from missing link properties or no
        // server name is also turned into an empty string.
        String privateDnsServerName = Build.VERSION.SDK_INT >= 28 ? linkProperties != null ? linkProperties.getPrivateDnsServerName() : null : "";
        if (privateDnsServerName == null) {
            privateDnsServerName = "";
        }
        return MapsKt.mapOf(new Pair[]{new Pair("networkType", hasVpn ? "vpn" : transport), new Pair("hasNetwork", Boolean.TRUE), new Pair("isValidated", activeCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)), new Pair("hasInternetCapability", activeCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)), new Pair("isCaptivePortal", activeCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)), new Pair("hasVpn", hasVpn), new Pair("privateDnsActive", privateDnsActive), new Pair("privateDnsServerName", privateDnsServerName), new Pair("underlyingTransport", underlyingTransport)});
    }

    /**
     * Checks run in a fixed order and the first match wins, so a network carrying both Wi-Fi and
     * VPN transports reports "wifi".
     */
    public static String getTransportName(NetworkCapabilities networkCapabilities) {
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "wifi";
        }
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "mobile";
        }
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return "ethernet";
        }
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
            return "bluetooth";
        }
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return "vpn";
        }
        return "unknown";
    }

    public final void installApk(File file) {
        // The authority must match a FileProvider declared in the manifest whose paths include the
        // cache updates folder; otherwise getUriForFile throws IllegalArgumentException.
        Uri apkUri = FileProvider.getUriForFile(this, getPackageName() + ".update_provider", file);
        Intent installIntent = new Intent("android.intent.action.INSTALL_PACKAGE");
        installIntent.setData(apkUri);
        // Asks the installer to return a success or failure result instead of finishing silently.
        installIntent.putExtra("android.intent.extra.RETURN_RESULT", true);
        // Grants the installer read access to the content URI, since it cannot open the app's
        // cache file directly.
        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(installIntent);
    }

    public final void playAlertSound(MethodChannel.Result methodResult) {
        try {
            Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // getRingtone can return null, and the resulting NullPointerException then falls into
            // the catch and reports ALERT_SOUND_FAILED.
            Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), defaultUri);
            ringtone.setAudioAttributes(
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            ringtone.play();
            // Success means playback started, not that it finished.
            methodResult.success(true);
        } catch (Exception e) {
            methodResult.error("ALERT_SOUND_FAILED", "Unable to play alert sound.", null);
        }
    }

    /**
     * Used for stages with no byte counts, so Dart receives 0 for both byte fields.
     */
    public static void reportStage(MainActivity activity, String stage, int percent, String message) {
        activity.reportProgress(stage, percent, message, 0L, 0L);
    }

    public final void reportProgress(String stage, int percent, String message, long downloadedBytes, long totalBytes) {
        Pair[] pairArr = new Pair[5];
        pairArr[0] = new Pair("stage", stage);
        // The percent is clamped, so 120 is sent as 100 and -5 is sent as 0.
        pairArr[1] = new Pair("percent", RangesKt.coerceIn(percent, 0, 100));
        pairArr[2] = new Pair("message", message);
        pairArr[3] = new Pair("downloadedBytes", downloadedBytes);
        pairArr[4] = new Pair("totalBytes", totalBytes);
        Map payload = MapsKt.mapOf(pairArr);
        // The payload is delivered on the UI thread, because Flutter channel messages must be sent
        // from the main thread, while the download loop calls this from a worker thread.
        runOnUiThread(new DeliveryTask(4, this, payload));
    }

    public static final int DEFAULT_FLAGS = 0;
    /**
     * Stays null until configureFlutterEngine has run.
     */
    public MethodChannel methodChannel;
}
