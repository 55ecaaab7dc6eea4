/*
 * Plays the Flutter side in tests: call hands a method straight to the named channel's handler
 * along with a Reply, then idles the Robolectric main looper until the reply arrives, so handlers
 * that finish on a worker thread or through runOnUiThread can complete.
 */
package com.daltelor.driver_app;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

/** The Flutter side's part: calls MainActivity's channels and waits for the replies. */
final class Dart {
    /** A reply to one call: a value, an error code and message, or "not implemented". */
    static final class Reply implements MethodChannel.Result {
        /**
         * done is volatile and written last, so a thread that sees it true also sees value, error
         * and message.
         */
        volatile boolean done;
        Object value;
        String error;
        String message;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String code, String errorMessage, Object details) {
            error = code;
            message = errorMessage;
            done = true;
        }

        @Override
        public void notImplemented() {
            error = "NOT_IMPLEMENTED";
            done = true;
        }

        @Override
        public String toString() {
            // For example, error("X", "m") prints "error X: m", and a success with 5 prints "5".
            return error == null ? String.valueOf(value) : "error " + error + (message != null ? ": " + message : "");
        }
    }

    private Dart() {
    }

    /** Calls the method on the channel named by its last part ("storage", "updater"…). */
    static Reply call(MainActivity activity, String channel, String method, Object arguments) throws InterruptedException {
        Reply reply = new Reply();
        activity.channels.get("com.daltelor.driver_app/" + channel).deliver(method, arguments, reply);
        // Polls for up to 60 seconds; on timeout the reply comes back with done false and neither
        // a value nor an error.
        long deadline = System.currentTimeMillis() + 60_000L;
        while (!reply.done && System.currentTimeMillis() < deadline) {
            // Runs messages posted to the paused main looper, such as runOnUiThread replies, then
            // sleeps briefly so worker threads can progress.
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        return reply;
    }

    /** Dart's values for JSON: maps, lists, numbers, strings, booleans and null. */
    static Object fromJson(Object json) throws Exception {
        if (json instanceof JSONObject) {
            // LinkedHashMap keeps the keys in the order keys() yields them.
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(fromJson(((JSONArray) json).get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes null; numbers, strings and booleans pass through unchanged.
        return json == JSONObject.NULL ? null : json;
    }
}
