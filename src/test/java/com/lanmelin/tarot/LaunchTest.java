/*
 * Covers start-up and the WebView policy: the intro before the page, back handling, what the
 * WebViewClient serves or refuses, which navigations leave the app, recovery from failures, and
 * lifecycle hooks. Most tests use launch(), which idles two seconds so the intro is over. The
 * first two tests build the activity directly so they can act while the intro is still up.
 * Requests reach the client through a hand-made WebResourceRequest, so each case sets the
 * main-frame, method and gesture flags itself.
 */
package com.lanmelin.tarot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LaunchTest extends AppTest {
    private static final String HOME = "https://appassets.androidplatform.net/app/index.html";

    @Test public void launchShowsTheIntroThenLoadsThePageWithItsBridge() throws Exception {
        // Building without launch() lets no time pass: the window is shown but there is no WebView
        // while the intro runs. Idling 2000 ms, past the intro's 1800 ms, loads the home page with
        // its bridge.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        activity = controller.get();
        assertTrue(activity.getWindow().getDecorView().isShown());
        assertNull(web());
        idle(2000);
        WebView view = web();
        assertEquals(HOME, shadowOf(view).getLastLoadedUrl());
        assertNotNull(shadowOf(view).getJavascriptInterface("LanmelinAndroid"));
        // After interfaceReady, twenty idle seconds must leave the same view in place. In the
        // failure test, a view that never reports ready is replaced after fifteen seconds.
        bridge("interfaceReady");
        idle(20_000);
        assertEquals(view, web());
    }

    @Test public void backDuringTheIntroSkipsIt() {
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        activity = controller.get();
        // A back gesture right after setup reaches the intro, so the page loads at once and the
        // activity does not finish.
        back();
        assertEquals(HOME, shadowOf(web()).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
    }

    @Test public void backAfterTheIntroLeavesTheChoiceToThePage() throws Exception {
        launch();
        bridge("interfaceReady");
        back();
        // The page answers with the evaluated script's result. "true" means the page handled back;
        // "null" lets the activity finish.
        answer("window.lanmelinBack?.() === true", "true");
        assertFalse(activity.isFinishing());
        back();
        answer("window.lanmelinBack?.() === true", "null");
        assertTrue(activity.isFinishing());
    }

    private static WebResourceRequest request(String url, boolean mainFrame, String method, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private WebResourceResponse serve(String url, boolean mainFrame, String method) {
        // The gesture flag is always false here; only the navigation test needs it set.
        return shadowOf(web()).getWebViewClient().shouldInterceptRequest(web(), request(url, mainFrame, method, false));
    }

    @Test public void assetsAreServedWithTheirTypesAndHeaders() throws Exception {
        launch();
        WebResourceResponse page = serve(HOME, true, "GET");
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertEquals("UTF-8", page.getEncoding());
        // The page carries a Content-Security-Policy header, and its body is the bundled
        // index.html that loads app.js.
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'self'"));
        assertTrue(new String(page.getData().readAllBytes()).contains("<script src=\"app.js\""));
        assertEquals("text/javascript", serve("https://appassets.androidplatform.net/app/app.js", false, "GET").getMimeType());
        assertEquals("application/json",
                serve("https://appassets.androidplatform.net/app/data/locales-android.json", false, "GET").getMimeType());
    }

    @Test public void requestsOutsideThePolicyAreRefused() {
        launch();
        String assets = "https://appassets.androidplatform.net/app/";
        // Unknown files, LICENSE and a non-GET are expected to get 404. An asset requested as a
        // main frame, a foreign host, a POST to the service and a malformed release id get 403. A
        // null result means the client leaves the request for the WebView to fetch itself.
        assertEquals(404, serve(assets + "missing.css", false, "GET").getStatusCode());
        assertEquals(404, serve(assets + "LICENSE", false, "GET").getStatusCode());
        assertEquals(404, serve(assets + "app.css", false, "POST").getStatusCode());
        assertEquals(403, serve(assets + "app.js", true, "GET").getStatusCode());
        assertEquals(403, serve("https://elsewhere.example/app/index.html", false, "GET").getStatusCode());
        assertEquals(403, serve("https://service-host.example/api/v1/config", false, "POST").getStatusCode());
        assertEquals(403, serve("https://service-host.example/api/v1/i18n/releases/NOT-A-UUID/android/en", false, "GET").getStatusCode());
        assertNull(serve("https://service-host.example/api/v1/config?v=2", false, "GET"));
        assertNull(serve("https://service-host.example/api/v1/i18n/releases/"
                + "0a1b2c3d-0000-4000-8000-00000000abcd/android/es", false, "OPTIONS"));
    }

    @Test public void onlyThePageLoadsAndTappedLinksToTheTwoHostsLeave() {
        launch();
        WebViewClient client = shadowOf(web()).getWebViewClient();
        // Only the home page as the main frame loads in place (false). Home as a subframe, another
        // site without a gesture, and a URL with user info are all blocked and start nothing. Only
        // a tapped plain link leaves, as an ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(web(), request(HOME, true, "GET", false)));
        assertTrue(client.shouldOverrideUrlLoading(web(), request(HOME, false, "GET", false)));
        assertTrue(client.shouldOverrideUrlLoading(web(), request("https://second-site.example/about", true, "GET", false)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web(), request("https://user@second-site.example/", true, "GET", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web(), request("https://second-site.example/about", true, "GET", true)));
        Intent leaving = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, leaving.getAction());
        assertEquals("https://second-site.example/about", leaving.getDataString());
    }

    @Test public void aSecondStartupFailureWithinAMinuteAsksBeforeRetrying() throws Exception {
        launch();
        WebView first = web();
        // The first view never reports interfaceReady, so after fifteen seconds it is destroyed
        // and a new one created. That first failure is retried without asking.
        idle(15_000);
        assertTrue(shadowOf(first).wasDestroyCalled());
        WebView second = web();
        assertNotSame(first, second);
        // A second failure within a minute, here a main-frame load error, removes the view and
        // asks with a dialog; the positive button retries.
        shadowOf(second).getWebViewClient().onReceivedError(second, request(HOME, true, "GET", false), null);
        idle(100);
        assertNull(web());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        bridge("interfaceReady");
        // A failure long after the last one starts the count again and retries silently.
        idle(75_000);
        WebView third = web();
        // After the reset, losing the renderer counts as a first failure and brings a new view
        // without asking. The HTTP error right after is the second within a minute, so the dialog
        // returns, and its negative button finishes the activity.
        shadowOf(third).getWebViewClient().onRenderProcessGone(third, null);
        idle(100);
        assertNotSame(third, web());
        assertNotNull(web());
        shadowOf(web()).getWebViewClient().onReceivedHttpError(web(), request(HOME, true, "GET", false), null);
        idle(100);
        assertNull(web());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test public void resumeTellsThePageAndDestroyReleasesTheView() throws Exception {
        launch();
        bridge("interfaceReady");
        WebView view = web();
        // A pause and resume is expected to tell the page through lanmelinAppResume; the full
        // teardown must destroy the view that was live.
        controller.pause().resume();
        idle(0);
        assertFalse(scripts("window.lanmelinAppResume?.()").isEmpty());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(view).wasDestroyCalled());
    }
}
