package com.lanmelin.tarot;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.lanmelin.stubs.DeviceHost;
import com.lanmelin.stubs.DeviceKeyStore;

import java.lang.reflect.Method;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Launches MainActivity as the device host does and drives the page's side of the bridge: the
 * WebView shadow keeps every script the app evaluates, with its callback, so a test can read the
 * events sent to the page and answer for it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.Scripts.class)
public abstract class AppTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        static final Map<String, ValueCallback<String>> run = new LinkedHashMap<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            run.remove(script);
            run.put(script, callback);
            super.evaluateJavascript(script, callback);
        }
    }

    @Before public void device() {
        Security.addProvider(new DeviceKeyStore());
        Scripts.run.clear();
        // The manifest's android:enableOnBackInvokedCallback, which Robolectric's parser skips.
        RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
    }

    protected MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle(2000);
        return activity;
    }

    protected MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected WebView web() {
        return DeviceHost.webView(activity.getWindow().getDecorView());
    }

    /**
     * Calls a bridge method as the page does, on another thread, then runs what it posted.
     */
    protected Object bridge(String name, Object... args) throws Exception {
        Object controls = shadowOf(web()).getJavascriptInterface("LanmelinAndroid");
        for (Method method : controls.getClass().getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
            method.setAccessible(true);
            Object[] answer = new Object[1];
            Exception[] failure = new Exception[1];
            Thread call = new Thread(() -> {
                try {
                    answer[0] = method.invoke(controls, args);
                } catch (Exception error) {
                    failure[0] = error;
                }
            });
            call.start();
            call.join();
            if (failure[0] != null) throw failure[0];
            idle(0);
            return answer[0];
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * A back gesture, as the window's dispatcher hands it to the top callback.
     */
    protected void back() {
        activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher()
                .getTopCallback().onBackInvoked();
        idle(100);
    }

    protected static List<String> scripts(String prefix) {
        List<String> found = new ArrayList<>();
        for (String script : Scripts.run.keySet()) if (script.startsWith(prefix)) found.add(script);
        return found;
    }

    /**
     * The page's answer to the last script that starts with prefix.
     */
    protected static void answer(String prefix, String result) {
        List<String> found = scripts(prefix);
        Scripts.run.get(found.get(found.size() - 1)).onReceiveValue(result);
        idle(0);
    }

    /**
     * Store events of one kind, oldest first, waiting up to ten seconds for the worker's network
     * calls when none has come yet.
     */
    protected static List<JSONObject> events(String kind) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (int tries = 0; tries < 100 && found.isEmpty(); tries++) {
            if (tries > 0) Thread.sleep(100);
            idle(0);
            for (String script : scripts("window.lanmelinStoreEvent?.(")) {
                JSONObject event = new JSONObject(script.substring(28, script.length() - 1));
                if (kind.equals(event.getString("event"))) found.add(event);
            }
        }
        return found;
    }

    protected static JSONObject last(List<JSONObject> events) {
        return events.get(events.size() - 1);
    }
}
