/*
 * Stand-in for the device that starts the app: Robolectric hosts MainActivity as Android would
 * launch it, with the device keystore stand-in installed. It lets the intro end, then prints the
 * URL the WebView loaded and the name of the bridge the page sees.
 */
package com.lanmelin.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lanmelin.tarot.MainActivity;

import java.security.Security;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceHost {
    private static final String BRIDGE = "LanmelinAndroid";

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(DeviceHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    public static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test public void launch() {
        Security.addProvider(new DeviceKeyStore());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        WebView web = webView(activity.getWindow().getDecorView());
        if (web == null || shadowOf(web).getJavascriptInterface(BRIDGE) == null) {
            throw new AssertionError("The WebView and its bridge did not start");
        }
        System.out.println("Loaded " + shadowOf(web).getLastLoadedUrl());
        System.out.println("Bridge " + BRIDGE);
    }
}
