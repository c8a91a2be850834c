/*
 * Starts MainActivity as its host does and stands in for the page: it reads each script that the
 * activity's WebView is sent and decodes the event in it.
 */
package com.drabenia.smartdice;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

final class Page {

    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    final ShadowWebView shadow = shadowOf(web);
    private final List<JSONObject> events = new ArrayList<>();
    private String last;

    Object bridge(String name) {
        return shadow.getJavascriptInterface(name);
    }

    /** Runs a call on its own thread, as the WebView's JavaBridge and Bluetooth's binder do. */
    void call(Runnable call) {
        Thread thread = new Thread(call);
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The events read so far that have every given key and value, all of them when none is given. */
    List<JSONObject> events(String... keyValues) {
        read();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject e : events) {
            boolean all = true;
            for (int i = 0; i < keyValues.length; i += 2) {
                all &= keyValues[i + 1].equals(e.optString(keyValues[i], null));
            }
            if (all) found.add(e);
        }
        return found;
    }

    /** Waits up to 15 s for an event that has every given key and value. */
    JSONObject await(String... keyValues) {
        until(() -> !events(keyValues).isEmpty());
        return events(keyValues).get(0);
    }

    /** Waits up to 15 s for the condition, reading events meanwhile. */
    void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            read();
            if (System.currentTimeMillis() > end) fail("timed out; events: " + events);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the UI thread's tasks one at a time, so that no event posted there is overwritten
     * before it is read.
     */
    private void read() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        record();
        while (!looper.isIdle()) {
            looper.runOneTask();
            record();
        }
    }

    private void record() {
        String js = shadow.getLastEvaluatedJavascript();
        // Every push builds a new string, so a new reference is a new script.
        if (js != null && js != last) events.add(decode(js));
        last = js;
    }

    /** The argument of the page call: a JSON object, or JSON text as a string literal. */
    private static JSONObject decode(String js) {
        try {
            String arg = js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'));
            Object value = new JSONArray("[" + arg + "]").get(0);
            return value instanceof JSONObject ? (JSONObject) value : new JSONObject((String) value);
        } catch (Exception e) {
            throw new AssertionError(js, e);
        }
    }
}
