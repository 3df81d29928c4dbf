/*
 * Hosts a single-page interface, bundled in the app's assets, inside a WebView that serves those
 * assets itself under a fixed https origin and refuses all other requests except a short list of
 * public GET/OPTIONS calls to the service host. Lifecycle callbacks decide when the WebView is
 * created: only once the activity is resumed and the startup intro is gone. A startup timeout, a
 * render crash or a main-frame error tears the WebView down and retries it, and a dialog appears
 * after repeated failures. Deep links become section names, are queued in pendingLink and are
 * handed to the page once it reports readiness. The page calls back through the AppControls
 * bridge, whose actions take effect only while its own WebView is still the current one.
 */
package com.lanmelin.tarot;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Host whose /app/ paths shouldInterceptRequest answers from the asset folder, so the page
     * runs from an https origin instead of file URLs.
     */
    private static final String ASSET_HOST = "appassets.androidplatform.net";
    private static final String HOME = "https://" + ASSET_HOST + "/app/index.html";
    /**
     * Bundle key for a deep-link section that has not been delivered yet, so the link survives
     * activity recreation.
     */
    private static final String PENDING_SECTION = "pending_section";
    /**
     * If the page has not called interfaceReady within this time after loading, or after resuming
     * while not ready, startupTimeout discards the WebView and retries.
     */
    private static final int STARTUP_TIMEOUT_MS = 15000;
    /**
     * Failures more than a minute apart reset the counter in retryWeb, so the dialog appears only
     * for a second failure within a minute of the previous one.
     */
    private static final long RECOVERY_WINDOW_MS = 60_000;
    /**
     * Built once and attached to every asset served with status 200.
     */
    private static final Map<String, String> DOCUMENT_HEADERS = documentHeaders();
    /**
     * Matched in onRequestPermissionsResult to recognise the notification permission request from
     * setReminder.
     */
    private static final int REQUEST_REMINDER = 1;
    private static final int BACKGROUND = Color.rgb(20, 15, 23);

    /**
     * Kept as one Runnable instance so removeCallbacks can cancel any queued post of it.
     */
    private final Runnable openWeb = this::attachWeb;
    /**
     * Reads web when it runs, not when it is posted; recoverWeb ignores a null view.
     */
    private final Runnable startupTimeout = () -> recoverWeb(this.web);
    /**
     * Atomic because takeLaunchSection runs on a bridge thread while onNewIntent and
     * dispatchPendingLink run on the UI thread; compareAndSet clears only the exact link that was
     * delivered.
     */
    private final AtomicReference<PendingLink> pendingLink = new AtomicReference<>();
    private FrameLayout container;
    /**
     * Volatile because bridge methods on background threads compare their owner against it.
     */
    private volatile WebView web;
    private LocalVault vault;
    private AppLanguages languages;
    private ProtectedApi api;
    private AlertDialog recoveryDialog;
    private ToneGenerator tone;
    private StartupIntro startupIntro;
    private PlayStore store;
    private PlayUpdate updates;
    /**
     * Number of retryWeb calls inside the current recovery window.
     */
    private int startupFailures;
    /**
     * elapsedRealtime of the most recent failure, used to decide whether the window has expired.
     */
    private long lastWebFailure;
    private boolean resumed;
    /**
     * Set only by interfaceReady; it gates link delivery and decides whether onResume re-arms the
     * timeout.
     */
    private boolean webReady;
    /**
     * True while the user still has to answer the recovery dialog; attachWeb refuses to create a
     * view meanwhile.
     */
    private boolean retryPending;

    /**
     * The policy allows scripts, styles and fonts only from the page's own origin, images also
     * from data URIs, and network connections to that origin and the service host; frames,
     * plugins, base changes and embedding are forbidden.
     */
    private static Map<String, String> documentHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put(
                "Content-Security-Policy",
                "default-src 'self'; script-src 'self'; style-src 'self'; "
                        + "img-src 'self' data:; font-src 'self'; connect-src 'self' https://service-host.example; "
                        + "frame-src 'none'; frame-ancestors 'none'; object-src 'none'; "
                        + "base-uri 'none'; form-action 'self'"
        );
        headers.put("X-Content-Type-Options", "nosniff");
        headers.put("Referrer-Policy", "no-referrer");
        return Collections.unmodifiableMap(headers);
    }

    /**
     * A null result means the asset is not servable and leads to 404. A name with no dot makes
     * lastIndexOf return -1, so the whole name is treated as the extension: "LICENSE" gives null.
     */
    private static String contentType(String extension) {
        switch (extension) {
            case "html": return "text/html";
            case "css": return "text/css";
            case "js":
            case "mjs": return "text/javascript";
            case "json": return "application/json";
            case "svg": return "image/svg+xml";
            case "webp": return "image/webp";
            case "woff": return "font/woff";
            case "txt": return "text/plain";
            default: return null;
        }
    }

    /**
     * The language is read before api and store are built, and api receives it before initialize
     * runs. The intro is shown only on a fresh launch.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        container = new FrameLayout(this);
        container.setBackgroundColor(BACKGROUND);
        vault = new LocalVault(this);
        languages = new AppLanguages(this);
        languages.initialize(vault);
        // Store events from api are posted to the UI thread before sendStoreEvent touches the
        // WebView.
        api = new ProtectedApi(vault, event -> runOnUiThread(() -> sendStoreEvent(event)));
        api.language(languages.selected());
        store = new PlayStore(
                this,
                this::sendStoreEvent,
                api::restore,
                api::rememberAttempt
        );
        api.initialize();
        // Deletes the "commercial_session" preferences file on every creation.
        deleteSharedPreferences("commercial_session");
        updates = new PlayUpdate(this);
        // A fresh start reads the link from the launching intent. A recreated activity uses only
        // the saved undelivered section, so a link that was already delivered is not replayed; an
        // empty string means no link.
        String startup = saved == null ? routeFor(getIntent()) : saved.getString(PENDING_SECTION, "");
        if (!startup.isEmpty()) pendingLink.set(new PendingLink(startup));
        setContentView(container);
        // On API 30+ the app draws edge to edge and pads the container by the system bar, cutout
        // and keyboard insets; older releases only tint the bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            container.setOnApplyWindowInsetsListener((view, insets) -> {
                android.graphics.Insets spacing = insets.getInsets(
                        WindowInsets.Type.systemBars()
                                | WindowInsets.Type.displayCutout()
                                | WindowInsets.Type.ime()
                );
                view.setPadding(spacing.left, spacing.top, spacing.right, spacing.bottom);
                // Consuming the insets stops the WebView from applying them a second time on top
                // of the padding.
                return WindowInsets.CONSUMED;
            });
            container.requestApplyInsets();
        } else {
            getWindow().setStatusBarColor(BACKGROUND);
            getWindow().setNavigationBarColor(BACKGROUND);
        }
        // On API 33+ back gestures reach goBack through the dispatcher; onBackPressed covers older
        // releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    this::goBack
            );
        }
        // After recreation there is no intro, so onResume attaches the WebView right away.
        if (saved == null) {
            startupIntro = new StartupIntro(this, this::hideIntro);
            container.addView(
                    startupIntro,
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    )
            );
            startupIntro.play();
        }
    }

    /**
     * Returns without doing anything unless the activity is resumed and alive, the intro is gone,
     * no view exists and no dialog is pending. A later onResume, hideIntro or dialog confirmation
     * posts it again.
     */
    private void attachWeb() {
        if (!resumed || startupIntro != null || web != null || retryPending || isFinishing() || isDestroyed()) return;
        WebView view;
        try {
            view = new WebView(this);
        } catch (RuntimeException failure) {
            retryWeb();
            return;
        }
        web = view;
        // A new view must call interfaceReady itself before links are delivered to it.
        webReady = false;
        view.setBackgroundColor(BACKGROUND);
        container.addView(
                view,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Blocking file and content URLs leaves the intercepted https origin as the page's only
        // way to reach local data.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        // A system font scale of 1.3 gives a text zoom of 130 percent.
        settings.setTextZoom(Math.round(getResources().getConfiguration().fontScale * 100));
        view.setWebViewClient(new Assets());
        // The bridge is bound to this view, so calls from a replaced view fail active() and do
        // nothing.
        view.addJavascriptInterface(new AppControls(view), "LanmelinAndroid");
        // Armed before loading; interfaceReady or onPause cancels it.
        container.postDelayed(startupTimeout, STARTUP_TIMEOUT_MS);
        view.loadUrl(HOME);
    }

    /**
     * The timeout is re-armed for a view that is still not ready, because onPause removed it. With
     * no view, a pending retry shows the dialog again (onPause dismissed it); otherwise the view
     * is attached once the intro is gone.
     */
    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        readApplicationLocale();
        updates.resume();
        // The store receives api's current adult flag on every resume.
        store.resume(api.adult());
        if (web != null) {
            if (!webReady) {
                container.postDelayed(startupTimeout, STARTUP_TIMEOUT_MS);
            }
            web.evaluateJavascript("window.lanmelinAppResume?.()", null);
            dispatchPendingLink();
        } else if (retryPending) {
            showRecoveryDialog();
        } else if (startupIntro == null) {
            container.postOnAnimation(openWeb);
        }
    }

    /**
     * The page receives languages.state() as a literal JavaScript argument.
     */
    @Override public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        readApplicationLocale();
        WebView view = web;
        if (view != null) {
            view.evaluateJavascript(
                    "window.lanmelinAppLocaleChanged?.(" + languages.state() + ")",
                    null
            );
        }
    }

    private void readApplicationLocale() {
        // The locale is re-read first, then whatever language is now selected is pushed to api.
        languages.onConfigurationChanged();
        if (api != null) api.language(languages.selected());
    }

    /**
     * Cancels the queued attach and timeout. Hiding the intro here means it is not replayed;
     * because resumed is false, hideIntro posts nothing, and the next onResume attaches the view.
     */
    @Override protected void onPause() {
        resumed = false;
        updates.pause();
        store.pause();
        container.removeCallbacks(openWeb);
        container.removeCallbacks(startupTimeout);
        if (recoveryDialog != null) recoveryDialog.dismiss();
        hideIntro();
        super.onPause();
    }

    /**
     * Clearing the field before releasing makes repeated calls harmless. The WebView is attached
     * only while the activity is resumed.
     */
    private void hideIntro() {
        StartupIntro intro = startupIntro;
        if (intro == null) return;
        startupIntro = null;
        intro.release();
        container.removeView(intro);
        if (resumed) container.postOnAnimation(openWeb);
    }

    /**
     * Accepts only https links to the service host with the default port and no user info. A
     * trailing slash is trimmed: /open/horoscopes/ becomes /open/horoscopes and maps to
     * "astrology". Unknown paths give "".
     */
    private static String routeFor(Intent intent) {
        android.net.Uri uri = intent == null ? null : intent.getData();
        if (uri == null || !"https".equals(uri.getScheme())
                || !"service-host.example".equals(uri.getHost())
                || uri.getPort() != -1
                || uri.getUserInfo() != null) {
            return "";
        }
        String path = uri.getPath();
        if (path == null) return "";
        if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        switch (path) {
            case "/open/today": return "today";
            case "/open/tarot": return "tarot";
            case "/open/dreams": return "dreams";
            case "/open/numbers": return "numbers";
            case "/open/astrology":
            case "/open/horoscopes": return "astrology";
            case "/open/support": return "settings";
        }
        return "";
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String next = routeFor(intent);
        // An unroutable intent is ignored and does not replace getIntent().
        if (next.isEmpty()) return;
        setIntent(intent);
        // A new link replaces any link still queued.
        pendingLink.set(new PendingLink(next));
        dispatchPendingLink();
    }

    /**
     * The page's lanmelinAppLink must return exactly true, and the view must still be current, for
     * the link to be removed. Otherwise it stays queued for the next onResume, interfaceReady or
     * takeLaunchSection. JSONObject.quote turns the section into a JavaScript string literal.
     */
    private void dispatchPendingLink() {
        WebView view = web;
        PendingLink queued = pendingLink.get();
        if (!resumed || !webReady || view == null || queued == null) return;
        view.evaluateJavascript(
                "window.lanmelinAppLink?.(" + JSONObject.quote(queued.section) + ") === true",
                result -> {
                    if (view == web && "true".equals(result)) pendingLink.compareAndSet(queued, null);
                }
        );
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        PendingLink queued = pendingLink.get();
        // Only a link not yet delivered is saved, which is what onCreate reads back.
        if (queued != null) out.putString(PENDING_SECTION, queued.section);
    }

    /**
     * Also works for stale views, but clears shared state only when the failed view is the current
     * one.
     */
    private void discardWeb(WebView failed) {
        if (failed == null) return;
        if (failed == web) {
            web = null;
            webReady = false;
            container.removeCallbacks(startupTimeout);
        }
        container.removeView(failed);
        failed.destroy();
    }

    private void recoverWeb(WebView failed) {
        // A late error from a view that was already replaced is ignored and does not count as a
        // failure.
        if (failed == null || failed != web) return;
        discardWeb(failed);
        retryWeb();
    }

    /**
     * Example: a failure at t=0 gives count 1 and an immediate retry. A second one at t=20s gives
     * count 2, sets retryPending and shows the dialog. A failure 90s after the previous one resets
     * the count to 0, raises it to 1 and retries silently. While paused nothing is posted, and
     * onResume acts on retryPending later.
     */
    private void retryWeb() {
        if (isFinishing() || isDestroyed()) return;
        long now = SystemClock.elapsedRealtime();
        if (now - lastWebFailure > RECOVERY_WINDOW_MS) startupFailures = 0;
        lastWebFailure = now;
        startupFailures++;
        retryPending = startupFailures > 1;
        if (resumed && retryPending) {
            showRecoveryDialog();
        } else if (resumed) {
            container.postOnAnimation(openWeb);
        }
    }

    private void showRecoveryDialog() {
        // Only one dialog at a time; the dismiss listener clears the field so it can be shown
        // again.
        if (recoveryDialog != null || isFinishing() || isDestroyed()) return;
        // The dialog text follows the app's selected language, not the system locale.
        Context localized = AppLanguages.localized(this, languages.selected());
        recoveryDialog = new AlertDialog.Builder(this)
                .setTitle(localized.getText(android.R.string.dialog_alert_title))
                .setMessage(localized.getText(R.string.app_name))
                .setPositiveButton(localized.getText(android.R.string.ok), (dialog, which) -> {
                    // Confirming starts a fresh failure count and retries. Cancelling or backing
                    // out finishes the activity.
                    startupFailures = 0;
                    retryPending = false;
                    container.postOnAnimation(openWeb);
                })
                .setNegativeButton(localized.getText(android.R.string.cancel), (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish())
                .create();
        recoveryDialog.setOnDismissListener(dialog -> recoveryDialog = null);
        recoveryDialog.show();
    }

    /**
     * Events go only to a page whose current URL is a bundled asset. A null URL parses as an empty
     * Uri and fails the check. The event's JSON text is inserted as an object literal.
     */
    private void sendStoreEvent(JSONObject event) {
        WebView view = web;
        if (view == null
                || !isAsset(android.net.Uri.parse(view.getUrl() == null ? "" : view.getUrl()))) return;
        view.evaluateJavascript("window.lanmelinStoreEvent?.(" + event + ")", null);
    }

    private static boolean isAsset(android.net.Uri uri) {
        String path = uri.getPath();
        return "https".equals(uri.getScheme())
                && ASSET_HOST.equals(uri.getHost())
                && uri.getPort() == -1
                && uri.getUserInfo() == null
                && path != null
                && path.startsWith("/app/")
                && !path.contains("..")
                && !path.contains("\\");
    }

    /**
     * Only subresource requests qualify. The three fixed endpoints are allowed with any query. The
     * i18n path is allowed only with no query or fragment, no percent escapes (decoded path equals
     * encoded path), an 8-4-4-4-12 lowercase hex segment, and a final segment of 2 to 35
     * characters. Requests that match pass through to the network.
     */
    private static boolean publicDataRequest(WebResourceRequest request) {
        android.net.Uri uri = request.getUrl();
        if (request.isForMainFrame()
                || !"https".equals(uri.getScheme())
                || !"service-host.example".equals(uri.getHost())
                || uri.getPort() != -1
                || uri.getUserInfo() != null) return false;
        String method = request.getMethod();
        if (!"GET".equals(method) && !"OPTIONS".equals(method)) return false;
        String path = uri.getPath();
        return "/api/v1/config".equals(path)
                || "/api/v1/content/manifest".equals(path)
                || "/api/v1/horoscopes".equals(path)
                || (
                uri.getEncodedQuery() == null
                        && uri.getEncodedFragment() == null
                        && path != null
                        && path.equals(uri.getEncodedPath())
                        && path.matches(
                        "/api/v1/i18n/releases/"
                                + "[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}/android/"
                                + "[A-Za-z0-9-]{2,35}"
                )
        );
    }

    /**
     * Plain-text body equal to the reason phrase, with no headers.
     */
    private static WebResourceResponse denied(int status, String reason) {
        return new WebResourceResponse(
                "text/plain",
                "UTF-8",
                status,
                reason,
                Collections.emptyMap(),
                new ByteArrayInputStream(reason.getBytes(StandardCharsets.UTF_8))
        );
    }

    /**
     * A letter followed by at most 80 letters, digits, dots, underscores or hyphens, so names are
     * 1 to 81 characters long.
     */
    private static boolean localName(String name) {
        return name != null && name.matches("[a-zA-Z][a-zA-Z0-9._-]{0,80}");
    }

    @Override public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] results
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        if (requestCode != REQUEST_REMINDER) return;
        // The reminder is enabled only if the first result is granted; empty results, as from a
        // cancelled request, disable it.
        DailyReminder.setEnabled(this, results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED);
        notifyReminderState();
    }

    /**
     * The boolean is concatenated into the script as a true or false literal.
     */
    private void notifyReminderState() {
        WebView view = web;
        if (view == null) return;
        view.evaluateJavascript(
                "window.lanmelinReminderChanged?.(" + DailyReminder.enabled(this) + ")",
                null
        );
    }

    private final class Assets extends WebViewClient {
        /**
         * Returning true keeps the app alive after a renderer crash; only the current view is
         * discarded and retried.
         */
        @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (view == web) recoverWeb(view);
            return true;
        }

        @Override public void onReceivedError(
                WebView view,
                WebResourceRequest request,
                WebResourceError error
        ) {
            // Subresource errors are ignored; only a failing page load triggers recovery.
            if (request.isForMainFrame()) recoverWeb(view);
        }

        @Override public void onReceivedHttpError(
                WebView view,
                WebResourceRequest request,
                WebResourceResponse response
        ) {
            if (request.isForMainFrame()) recoverWeb(view);
        }

        /**
         * Requests outside the asset origin either go to the network (public data) or get 403.
         * Inside it, only index.html may be the top-level page. Example: /app/img/card.webp maps
         * to asset "img/card.webp", type image/webp. Non-GET requests and unknown types give 404,
         * as does an asset that fails to open.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            android.net.Uri uri = request.getUrl();
            if (!isAsset(uri)) {
                return publicDataRequest(request) ? null : denied(403, "Forbidden");
            }
            if (request.isForMainFrame() && !"/app/index.html".equals(uri.getPath())) {
                return denied(403, "Forbidden");
            }
            String asset = uri.getPath().substring("/app/".length());
            String type = contentType(asset.substring(asset.lastIndexOf('.') + 1));
            if (type == null || !"GET".equals(request.getMethod())) {
                return denied(404, "Not Found");
            }
            try {
                InputStream stream = getAssets().open(asset);
                // A charset is declared only for text and JSON; binary types get null.
                String encoding = type.startsWith("text/")
                        || type.equals("application/json")
                        ? "UTF-8"
                        : null;
                return new WebResourceResponse(
                        type,
                        encoding,
                        200,
                        "OK",
                        DOCUMENT_HEADERS,
                        stream
                );
            } catch (IOException missing) {
                return denied(404, "Not Found");
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            android.net.Uri uri = request.getUrl();
            // Returning true cancels a navigation, so within the asset origin only a top-level
            // load of index.html proceeds.
            if (isAsset(uri)) return !request.isForMainFrame() || !"/app/index.html".equals(uri.getPath());
            String host = uri.getHost();
            // No other URL ever loads in the WebView. A tapped top-level https link to one of the
            // two allowed hosts is handed to another app, and one with no handler is dropped.
            if (request.isForMainFrame()
                    && request.hasGesture()
                    && "https".equals(uri.getScheme())
                    && uri.getPort() == -1
                    && uri.getUserInfo() == null
                    && ("service-host.example".equals(host) || "second-site.example".equals(host))) {
                try {
                    startActivity(
                            new Intent(Intent.ACTION_VIEW, uri)
                    );
                } catch (ActivityNotFoundException unavailable) {
                    // Leaving the app must never load an internet WebView route.
                }
            }
            return true;
        }
    }

    /**
     * Back during the intro skips it, and back with no view closes the activity. Otherwise the
     * page decides: any result other than "true", including a missing handler, finishes the
     * activity. Answers from a replaced view are ignored.
     */
    private void goBack() {
        if (startupIntro != null) {
            hideIntro();
            return;
        }
        WebView view = web;
        if (view == null) {
            finish();
            return;
        }
        view.evaluateJavascript("window.lanmelinBack?.() === true", result -> {
            if (view != web) return;
            if (!"true".equals(result)) finish();
        });
    }

    @Override public void onBackPressed() {
        // Below API 33 back is routed here; newer releases use the dispatcher callback registered
        // in onCreate.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            goBack();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Clears resumed first, so hideIntro does not post a new attach while the rest is released.
     */
    @Override protected void onDestroy() {
        resumed = false;
        container.removeCallbacks(openWeb);
        container.removeCallbacks(startupTimeout);
        if (recoveryDialog != null) recoveryDialog.dismiss();
        hideIntro();
        if (tone != null) tone.release();
        store.close();
        updates.close();
        api.close();
        discardWeb(web);
        super.onDestroy();
    }

    /**
     * Identity matters: compareAndSet in dispatchPendingLink treats two links with the same
     * section as different.
     */
    private static final class PendingLink {
        final String section;

        PendingLink(String section) {
            this.section = section;
        }
    }

    /**
     * Bridge methods run on a WebView background thread. Methods that change UI state go through
     * runWhileActive; the others check active() directly.
     */
    private final class AppControls {
        private final WebView owner;

        AppControls(WebView owner) {
            this.owner = owner;
        }

        private boolean active() {
            return owner == web;
        }

        private void runWhileActive(Runnable action) {
            // active() is checked again on the UI thread because the view may be replaced between
            // the JavaScript call and this run.
            runOnUiThread(() -> {
                if (active() && !isFinishing() && !isDestroyed()) action.run();
            });
        }

        @JavascriptInterface public void interfaceReady() {
            runWhileActive(() -> {
                // Marks the page ready, stops the startup timeout and tries to deliver a queued
                // link.
                webReady = true;
                container.removeCallbacks(startupTimeout);
                dispatchPendingLink();
            });
        }

        @JavascriptInterface public String appLocale() {
            return languages.state();
        }

        @JavascriptInterface public void setAppLocale(String code, String canonical) {
            runWhileActive(() -> {
                languages.select(code);
                api.language(languages.selected());
            });
        }

        @JavascriptInterface public void setAppLocales(String json) {
            runWhileActive(() -> {
                languages.setAvailability(json);
                api.language(languages.selected());
            });
        }

        @JavascriptInterface public String localRead(String key) {
            // Reads from the vault's "user" namespace; an invalid key, an inactive bridge or any
            // read failure gives null.
            if (!active() || !localName(key)) return null;
            try {
                return vault.read(LocalVault.USER, key);
            } catch (Exception ignored) {
                return null;
            }
        }

        @JavascriptInterface public boolean localWrite(String key, String value) {
            // The value must be shorter than 4,000,000 characters and exactly one JSON value.
            if (!active()
                    || !localName(key)
                    || value == null
                    || value.length() > LocalVault.MAX_DOCUMENT_CHARS) return false;
            try {
                org.json.JSONTokener parser = new org.json.JSONTokener(value);
                parser.nextValue();
                // Trailing text is rejected: {"a":1} is stored, but {"a":1} x fails because
                // nextClean returns 'x' instead of the end marker.
                if (parser.nextClean() != '\0') return false;
                vault.write(LocalVault.USER, key, value);
                return true;
            } catch (Exception invalid) {
                return false;
            }
        }

        @JavascriptInterface public boolean localClear() {
            // The vault part of the reset runs on the bridge thread; the reminder, its preferences
            // and the language reset follow later on the UI thread, yet true is returned at once.
            if (!active() || !api.clearDevice()) return false;
            api.initialize();
            runWhileActive(() -> {
                DailyReminder.setEnabled(MainActivity.this, false);
                getSharedPreferences("reminder", MODE_PRIVATE).edit().clear().apply();
                languages.select("auto");
                api.language(languages.selected());
            });
            return true;
        }

        @JavascriptInterface public void sessionContext(
                boolean adult,
                String locale,
                String zone
        ) {
            if (!active()) return;
            // Computed before api.context changes the flag, so the store is resumed only when an
            // adult session starts.
            boolean beganAdultSession = adult && !api.adult();
            api.context(adult, languages.requestLocale(locale), zone);
            if (beganAdultSession) {
                runWhileActive(() -> {
                    if (resumed) store.resume(api.adult());
                });
            }
        }

        @JavascriptInterface public void apiRequest(
                String requestId,
                String path,
                String method,
                String payload,
                String idempotencyKey
        ) {
            if (active()) api.request(requestId, path, method, payload, idempotencyKey);
        }

        @JavascriptInterface public String takeLaunchSection() {
            if (!active()) return "";
            // The page can pull the launch link directly; taking it clears it, so it is delivered
            // only once.
            PendingLink queued = pendingLink.getAndSet(null);
            return queued == null ? "" : queued.section;
        }

        @JavascriptInterface public void billingCatalog() {
            runWhileActive(() -> store.catalog());
        }

        @JavascriptInterface public void billingCatalogFor(String markets) {
            runWhileActive(() -> store.catalog(markets));
        }

        @JavascriptInterface public void checkUpdate(
                int availableVersion,
                String note,
                boolean required
        ) {
            // A null or longer-than-500-character note drops the call.
            if (note == null || note.length() > 500) return;
            runWhileActive(() -> updates.inspect(availableVersion, note, required));
        }

        @JavascriptInterface public void billingBuy(
                String offer,
                String account,
                String attempt
        ) {
            runWhileActive(() -> {
                // A purchase starts only while the activity is in the foreground and api reports
                // an adult session.
                if (resumed && api.adult()) store.buy(offer, account, attempt);
            });
        }

        @JavascriptInterface public void billingRestore() {
            runWhileActive(() -> {
                if (api.adult()) store.restore(true);
            });
        }

        @JavascriptInterface public void billingManage() {
            runWhileActive(store::manage);
        }

        @JavascriptInterface public void reveal(boolean sound, boolean haptic) {
            runWhileActive(() -> {
                if (haptic && web != null) {
                    web.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if (sound) {
                    try {
                        // The generator is created lazily, kept for later reveals and released in
                        // onDestroy; volume 22 is on its 0 to 100 scale and each beep lasts 85 ms.
                        if (tone == null) {
                            tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 22);
                        }
                        tone.startTone(ToneGenerator.TONE_PROP_BEEP, 85);
                    } catch (RuntimeException ignored) {
                        // The interface does not depend on optional device audio.
                    }
                }
            });
        }

        @JavascriptInterface public boolean reminderEnabled() {
            return DailyReminder.enabled(MainActivity.this);
        }

        @JavascriptInterface public void setReminder(boolean enabled, String time) {
            runWhileActive(() -> {
                // Enabling on API 33+ without notification permission requests it first;
                // onRequestPermissionsResult then enables the reminder. Disabling never prompts.
                if (enabled
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    MainActivity.this.requestPermissions(
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            REQUEST_REMINDER
                    );
                } else {
                    DailyReminder.setEnabled(MainActivity.this, enabled);
                    notifyReminderState();
                }
            });
        }

        @JavascriptInterface public String preferredLanguage() {
            return languages.selected();
        }
    }
}
