/*
 * Bridges a JSON event front end to an HTTPS API. request() and restore() check their input on the
 * caller's thread and queue the work on one worker thread; that worker loads the installation
 * identity, gets a session token, makes the call and posts a result event back on the main thread.
 * An epoch counter ties each task to the state it started in: clearDevice() and close() increment
 * it, so running work stops at its next requireCurrent check and stale results are dropped in
 * deliver. The token, identity and restore-cache fields are touched only from worker tasks, and
 * vault changes synchronize on the vault so they cannot interleave with clearDevice.
 */
package com.lanmelin.tarot;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android adapter for the protected API.
 *
 * Every operation executes on a single background worker. Responses are
 * delivered only while the adapter is open and the epoch they were started
 * in is still current.
 */
final class ProtectedApi {
    private static final String BASE = System.getProperty("lanmelin.api.base", "https://api.example/api/v1");
    /**
     * Measured in UTF-16 chars of the raw payload string before it is parsed; a longer payload
     * gets a 422 without being queued.
     */
    private static final int MAX_REQUEST_CHARS = 140_000;
    /**
     * roundTrip throws once the buffered body would pass this many bytes, and request reports that
     * as 503.
     */
    private static final int MAX_RESPONSE_BYTES = 2_000_000;
    /**
     * Once this many tasks are waiting, execute throws RejectedExecutionException and submit
     * returns false.
     */
    private static final int MAX_QUEUED_REQUESTS = 24;
    /**
     * restore sends purchases in slices of this size; for example, 30 purchases become three POSTs
     * of 12, 12 and 6 items.
     */
    private static final int RESTORE_BATCH_LIMIT = 12;
    /**
     * Five minutes in elapsedRealtime milliseconds, during which an automatic restore of an
     * unchanged purchase set is skipped.
     */
    private static final long RESTORE_CACHE_MS = 5 * 60_000L;
    /**
     * Lowercase hex only, so a path with an uppercase UUID is not allowed.
     */
    private static final String UUID = "[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}";
    /**
     * Used with matches(), so the whole path must be exactly one reading with no suffix.
     */
    private static final Pattern READING = Pattern.compile("/readings/" + UUID);
    private static final Pattern READING_ACTION = Pattern.compile("/readings/" + UUID + "/(?:delivery-ack|cancel|clarification)");

    private final LocalVault vault;
    private final Consumer<JSONObject> output;
    /**
     * Bound to the main looper, so output is always invoked on the UI thread.
     */
    private final Handler callbacks = new Handler(Looper.getMainLooper());
    /**
     * One thread and a bounded queue run tasks strictly one at a time in submission order, which
     * lets the plain session fields below pass from task to task without locks.
     */
    private final ThreadPoolExecutor queue = new ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(MAX_QUEUED_REQUESTS));
    /**
     * Starts at 0 and only increases, in clearDevice and close; tasks capture it when queued and
     * compare it later.
     */
    private final AtomicLong epoch = new AtomicLong();
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Replaced as a whole immutable snapshot, so a reader never sees adult, locale and zone from
     * different updates.
     */
    private volatile Context context = NO_CONTEXT;
    private String accessToken;
    private InstallationIdentity identity;
    /**
     * The epoch the identity was loaded for; -1 never equals a real epoch, so the first device
     * call always loads.
     */
    private long identityEpoch = -1L;
    /**
     * Fingerprint and elapsedRealtime of the last restore that reported no unavailable purchase.
     */
    private String restoredFingerprint;
    private long lastRestored;
    /**
     * Static, so it is set at class load before the instance initializer of context reads it, even
     * though it is declared later.
     */
    private static final Context NO_CONTEXT = new Context(false, "en", "UTC");

    ProtectedApi(LocalVault vault, Consumer<JSONObject> output) {
        this.vault = vault;
        this.output = output;
    }

    /**
     * Preloads the identity for the current epoch; failures are ignored because every later
     * operation calls device again.
     */
    void initialize() {
        long startEpoch = epoch.get();
        submit(() -> {
            try {
                device(startEpoch);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Returns false after close or when the queue is full; callers turn false into a 503 response
     * or a status event.
     */
    private boolean submit(Runnable task) {
        if (closed.get()) return false;
        try {
            queue.execute(task);
            return true;
        } catch (RejectedExecutionException ignored) {
            return false;
        }
    }

    /**
     * The closed and epoch checks run on the main thread when the callback executes, not when it
     * is posted, so a result posted just before clearDevice or close is still dropped.
     */
    private void deliver(long startEpoch, JSONObject outbound) {
        callbacks.post(() -> {
            if (!closed.get() && startEpoch == epoch.get()) output.accept(outbound);
        });
    }

    /**
     * A null, unknown or over-80-char zone falls back to "UTC"; the locale is stored as given.
     */
    synchronized void context(boolean adult, String locale, String zone) {
        String safeZone = "UTC";
        if (zone != null && zone.length() <= 80) {
            try {
                safeZone = ZoneId.of(zone).getId();
            } catch (RuntimeException ignored) {
            }
        }
        context = new Context(adult, locale, safeZone);
    }

    /**
     * Keeps adult and zone and swaps only the locale; synchronized with context() so this copy is
     * not built from a triple being replaced at the same time.
     */
    synchronized void language(String locale) {
        context = new Context(context.adult, locale, context.zone);
    }

    boolean adult() {
        return context.adult;
    }

    /**
     * Loads the identity once per epoch. A new epoch also drops the access token and the restore
     * cache, so nothing obtained before a clear carries over. open() runs under the vault lock
     * after a second epoch check, so clearDevice cannot run between that check and the open.
     */
    private void device(long expected) throws Exception {
        requireCurrent(expected);
        if (identityEpoch == expected) return;
        accessToken = null;
        restoredFingerprint = null;
        lastRestored = 0L;
        InstallationIdentity loaded = new InstallationIdentity(vault);
        synchronized (vault) {
            requireCurrent(expected);
            loaded.open();
        }
        identity = loaded;
        identityEpoch = expected;
    }

    /**
     * The 409 "session_required" failure aborts the task; request reports it as a response and
     * restore as a status event.
     */
    private void requireCurrent(long expected) throws ApiFailure {
        if (closed.get() || expected != epoch.get()) throw new ApiFailure(error(409, "session_required"));
    }

    /**
     * Clearing and the epoch bump happen under the vault lock, the same lock other methods hold
     * while rechecking the epoch before vault writes. If clearAll throws, the epoch and context
     * stay unchanged and false is returned.
     */
    boolean clearDevice() {
        synchronized (vault) {
            if (closed.get()) return false;
            try {
                vault.clearAll();
                epoch.incrementAndGet();
                context = NO_CONTEXT;
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }
    }

    /**
     * GET is allowed only for two monetization paths and a single reading; POST only for the fixed
     * endpoints and reading actions. Any other method, including null, returns false, and null
     * paths were rejected above so the switch never sees one.
     */
    private static boolean allowed(String method, String path) {
        if (path == null) return false;
        if ("GET".equals(method)) {
            return "/monetization/access".equals(path)
                    || "/monetization/orders".equals(path)
                    || READING.matcher(path).matches();
        }
        if (!"POST".equals(method)) return false;
        switch (path) {
            case "/reports/ai":
            case "/privacy/requests":
            case "/support/requests":
            case "/support/code":
            case "/monetization/purchase-attempts":
            case "/readings":
                return true;
            default:
                return READING_ACTION.matcher(path).matches();
        }
    }

    void request(
            String requestId,
            String path,
            String method,
            String payload,
            String idempotencyKey) {
        // An invalid id is dropped without a reply, since there would be no id to address the
        // response to.
        if (requestId == null || !requestId.matches("[A-Za-z0-9._-]{1,80}")) return;
        // Captured before queuing, so a clearDevice between now and execution makes the task fail
        // its epoch check.
        long startEpoch = epoch.get();
        // An empty idempotency key passes (0 to 80 chars); roundTrip then sends no header.
        if (!allowed(method, path)
                || (payload != null && payload.length() > MAX_REQUEST_CHARS)
                || (idempotencyKey != null && !idempotencyKey.matches("[A-Za-z0-9_-]{0,80}"))) {
            emitResponse(startEpoch, requestId, error(422, "invalid_input"));
            return;
        }
        boolean accepted = submit(() -> {
            Reply reply;
            try {
                // A null or empty payload means no JSON body; roundTrip still sends "{}" for POST.
                JSONObject outbound = payload == null || payload.isEmpty() ? null : new JSONObject(payload);
                reply = protectedRequest(path, method, outbound, idempotencyKey, startEpoch);
            } catch (JSONException invalid) {
                reply = error(422, "invalid_input");
            } catch (ApiFailure failure) {
                reply = failure.reply;
            } catch (Exception network) {
                reply = error(503, "network_unavailable");
            }
            emitResponse(startEpoch, requestId, reply);
        });
        // Rejection means closed or a full queue; when closed, deliver drops this reply anyway.
        if (!accepted) emitResponse(startEpoch, requestId, error(503, "network_unavailable"));
    }

    /**
     * Produces {"event":"response","id":…,"status":…,"data":…}; a null data becomes JSON null
     * through put.
     */
    private void emitResponse(long startEpoch, String requestId, Reply reply) {
        JSONObject outbound = object("event", "response");
        put(outbound, "id", requestId);
        put(outbound, "status", reply.status);
        put(outbound, "data", reply.data);
        deliver(startEpoch, outbound);
    }

    /**
     * Stores the attempt id per product together with the account, so restoreItem reuses it only
     * for that account. Runs on the caller's thread under the vault lock and is refused when
     * closed or not adult.
     */
    boolean rememberAttempt(String productId, String account, String attemptId) {
        synchronized (vault) {
            if (closed.get() || !context.adult) return false;
            JSONObject value = object("id", attemptId);
            put(value, "account", account);
            try {
                vault.write(LocalVault.DEVICE, "attempt." + productId, value.toString());
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }
    }

    void restore(List<PlayStore.OwnedPurchase> purchases, boolean manual) {
        // Checked on the caller's thread: a non-adult context or empty list emits nothing, even
        // for a manual restore.
        if (!context.adult || purchases.isEmpty()) return;
        long startEpoch = epoch.get();
        boolean accepted = submit(() -> {
            try {
                device(startEpoch);
                String fingerprint = fingerprint(purchases);
                // Only automatic restores use the cache; a manual restore always contacts the
                // server.
                if (!manual
                        && fingerprint.equals(restoredFingerprint)
                        && SystemClock.elapsedRealtime() - lastRestored < RESTORE_CACHE_MS) return;
                JSONObject latest = new JSONObject();
                JSONArray aggregate = new JSONArray();
                boolean playUnavailable = false;
                for (int offset = 0; offset < purchases.size(); offset += RESTORE_BATCH_LIMIT) {
                    // Rechecked per batch, so a clear during a long restore stops the remaining
                    // batches.
                    requireCurrent(startEpoch);
                    JSONArray batch = new JSONArray();
                    for (int item = offset;
                            item < Math.min(offset + RESTORE_BATCH_LIMIT, purchases.size());
                            item++) {
                        batch.put(restoreItem(purchases.get(item)));
                    }
                    Reply reply = protectedRequest(
                            "/monetization/restore",
                            "POST",
                            object("purchases", batch),
                            null,
                            startEpoch);
                    // A non-2xx batch aborts the whole restore and discards earlier batches'
                    // results; the status event carries the reply's code, or "play_unavailable"
                    // when it has none.
                    if (!reply.ok()) throw new ApiFailure(reply);
                    JSONArray array = reply.data.optJSONArray("purchases");
                    if (array != null) {
                        for (int item = 0; item < array.length(); item++) {
                            JSONObject purchase = array.optJSONObject(item);
                            if (purchase == null) continue;
                            String code = purchase.optString("code");
                            // Any of these codes prevents caching below, so the next automatic
                            // restore retries.
                            if ("play_unavailable".equals(code)
                                    || "network_unavailable".equals(code)
                                    || "unavailable".equals(code)) playUnavailable = true;
                            // Purchase tokens are removed from every entry before the results
                            // reach output.
                            purchase.remove("token");
                            purchase.remove("purchase_token");
                            aggregate.put(purchase);
                        }
                    }
                    // Each batch that returns "access" overwrites the earlier value, so the last
                    // one wins.
                    if (reply.data.has("access")) put(latest, "access", reply.data.opt("access"));
                }
                // A final epoch check before caching and delivering, since the last batch may have
                // finished after a clear.
                requireCurrent(startEpoch);
                if (!playUnavailable) {
                    restoredFingerprint = fingerprint;
                    lastRestored = SystemClock.elapsedRealtime();
                }
                put(latest, "purchases", aggregate);
                JSONObject outbound = object("event", "purchase-update");
                put(outbound, "data", latest);
                deliver(startEpoch, outbound);
            } catch (ApiFailure failure) {
                emitStatus(startEpoch, failure.reply.data.optString("code", "play_unavailable"));
            } catch (Exception ignored) {
                emitStatus(startEpoch, "network_unavailable");
            }
        });
        // A queue rejection is reported only for manual restores; automatic ones stay silent.
        if (!accepted && manual) emitStatus(startEpoch, "network_unavailable");
    }

    /**
     * Adds "attempt_id" only when a stored record exists and its account equals the purchase's
     * account. A stored value that is not valid JSON throws JSONException, which restore reports
     * as "network_unavailable".
     */
    private JSONObject restoreItem(PlayStore.OwnedPurchase purchase) throws Exception {
        JSONObject item = object("token", purchase.token);
        put(item, "type", purchase.type);
        put(item, "product", purchase.product);
        String encoded = vault.read(LocalVault.DEVICE, "attempt." + purchase.product);
        if (encoded != null && purchase.account != null) {
            JSONObject value = new JSONObject(encoded);
            if (purchase.account.equals(value.optString("account"))) {
                put(item, "attempt_id", value.optString("id"));
            }
        }
        return item;
    }

    /**
     * Independent of list order: "product:token" strings are sorted, each followed by a zero byte
     * so "ab","c" and "a","bc" hash differently, then SHA-256 and Base64 with no line breaks.
     */
    private static String fingerprint(List<PlayStore.OwnedPurchase> purchases) throws Exception {
        List<String> values = new ArrayList<>();
        for (PlayStore.OwnedPurchase purchase : purchases) {
            values.add(purchase.product + ":" + purchase.token);
        }
        Collections.sort(values);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (String value : values) {
            digest.update(value.getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
        }
        return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
    }

    /**
     * Ensures identity, adult context and a token, then calls once; on 401 it drops the token,
     * opens a new session and retries exactly once, returning the second reply as-is even if that
     * is 401 too.
     */
    private Reply protectedRequest(
            String path,
            String method,
            JSONObject payload,
            String idempotencyKey,
            long expected) throws Exception {
        device(expected);
        if (!context.adult) return error(403, "adult_required");
        if (accessToken == null) session(expected);
        requireCurrent(expected);
        Reply reply = roundTrip(path, method, payload, idempotencyKey, accessToken);
        if (reply.status != 401) return reply;
        accessToken = null;
        session(expected);
        requireCurrent(expected);
        return roundTrip(path, method, payload, idempotencyKey, accessToken);
    }

    /**
     * Tries the stored refresh token first. A 401 or 409 means it is no longer usable, so it is
     * removed and the challenge/bootstrap path runs; any other failure status aborts. The context
     * is read once so the bootstrap sends one consistent locale and zone.
     */
    private void session(long expected) throws Exception {
        requireCurrent(expected);
        Context current = context;
        if (!current.adult) throw new ApiFailure(error(403, "adult_required"));
        String refreshToken = vault.read(LocalVault.DEVICE, "refresh");
        if (refreshToken != null) {
            Reply reply = roundTrip(
                    "/session/refresh",
                    "POST",
                    object("refresh_token", refreshToken),
                    null,
                    null);
            if (reply.ok()) {
                acceptSession(reply, expected);
                return;
            }
            if (reply.status != 401 && reply.status != 409) throw new ApiFailure(reply);
            synchronized (vault) {
                requireCurrent(expected);
                vault.remove(LocalVault.DEVICE, "refresh");
            }
        }

        JSONObject challenge = object("installation_id", identity.id());
        put(challenge, "public_key", identity.encodedPublicKey());
        Reply reply = roundTrip("/session/challenge", "POST", challenge, null, null);
        if (!reply.ok()) throw new ApiFailure(reply);
        // getString throws JSONException when the field is missing, which request reports as 503.
        String payload = reply.data.getString("signing_payload");
        if (payload.isEmpty() || payload.length() > 4096) throw new IOException("Invalid installation challenge");
        JSONObject bootstrap = object("installation_id", identity.id());
        put(bootstrap, "challenge_id", reply.data.getString("challenge_id"));
        put(bootstrap, "signature", identity.sign(payload));
        // Always true here, because a non-adult context was rejected above.
        put(bootstrap, "adult", true);
        put(bootstrap, "locale", current.locale);
        put(bootstrap, "zone", current.zone);
        // Rechecked because signing and the challenge round trip may span a clear.
        requireCurrent(expected);
        reply = roundTrip("/session/bootstrap", "POST", bootstrap, null, null);
        if (!reply.ok()) throw new ApiFailure(reply);
        acceptSession(reply, expected);
    }

    /**
     * Both tokens must match their formats before anything is kept. The refresh token is written
     * and the access token set under the vault lock after an epoch check, so tokens from an old
     * epoch are never stored after a clear.
     */
    private void acceptSession(Reply reply, long expected) throws Exception {
        String newAccess = reply.data.getString("access_token");
        String newRefresh = reply.data.getString("refresh_token");
        if (!newAccess.matches("[A-Za-z0-9_.-]{40,4096}")
                || !newRefresh.matches("[A-Za-z0-9_-]{40,256}")) {
            throw new IOException("Invalid protected session");
        }
        synchronized (vault) {
            requireCurrent(expected);
            vault.write(LocalVault.DEVICE, "refresh", newRefresh);
            accessToken = newAccess;
        }
    }

    /**
     * One HTTPS exchange with no retries; redirects are not followed and any 3xx becomes 503.
     */
    private Reply roundTrip(
            String path,
            String method,
            JSONObject payload,
            String idempotencyKey,
            String bearer) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(BASE + path).openConnection();
        try {
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(24_000);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Language", context.locale);
            if (bearer != null) connection.setRequestProperty("Authorization", "Bearer " + bearer);
            if (idempotencyKey != null && !idempotencyKey.isEmpty()) {
                connection.setRequestProperty("Idempotency-Key", idempotencyKey);
            }
            if ("POST".equals(method)) {
                // POST always sends a body, "{}" when there is no payload, with a fixed length so
                // it is not chunked.
                byte[] body = (payload == null ? "{}" : payload.toString())
                        .getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
            }
            int status = connection.getResponseCode();
            if (status >= 300 && status < 400) return error(503, "network_unavailable");
            // A 204 yields an empty object, so callers can read data without null checks.
            if (status == 204) return new Reply(status, new JSONObject());
            InputStream input = status >= 400
                    ? connection.getErrorStream()
                    : connection.getInputStream();
            // An error response may have no body; the real status is kept with a generic code.
            if (input == null) return error(status, "network_unavailable");
            try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192];
                while (true) {
                    int read = input.read(chunk);
                    if (read == -1) break;
                    // Checked before writing, so the buffer never exceeds the limit; with
                    // 1,995,000 bytes buffered, a full 8192-byte read throws.
                    if (buffer.size() + read > MAX_RESPONSE_BYTES) {
                        throw new IOException("Protected response exceeds limits");
                    }
                    buffer.write(chunk, 0, read);
                }
                try {
                    return new Reply(status, new JSONObject(new String(
                            buffer.toByteArray(),
                            StandardCharsets.UTF_8)));
                } catch (JSONException invalid) {
                    // A non-JSON success body becomes 503, while a non-JSON error body keeps its
                    // own status.
                    return error(status < 400 ? 503 : status, "network_unavailable");
                }
            } finally {
                input.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    void close() {
        // Only the first call acts. The epoch bump fails the running task at its next check,
        // pending callbacks are removed and waiting tasks dropped, so the vault close queued next
        // runs after at most the current task.
        if (!closed.compareAndSet(false, true)) return;
        epoch.incrementAndGet();
        callbacks.removeCallbacksAndMessages(null);
        queue.getQueue().clear();
        queue.execute(vault::close); // Let an accepted write finish, then seal the vault once.
        queue.shutdown();
    }

    private void emitStatus(long startEpoch, String code) {
        JSONObject outbound = object("event", "status");
        put(outbound, "code", code);
        deliver(startEpoch, outbound);
    }

    /**
     * Builds a reply whose body is {"code": code}.
     */
    private static Reply error(int status, String code) {
        return new Reply(status, object("code", code));
    }

    private static JSONObject object(String key, Object value) {
        JSONObject object = new JSONObject();
        put(object, key, value);
        return object;
    }

    /**
     * A null value becomes JSONObject.NULL, so the key is still present in the output.
     */
    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException impossible) {
            throw new IllegalArgumentException("Invalid protected request value", impossible);
        }
    }

    /**
     * Pairs an HTTP or synthetic status with a JSON body; ok() accepts 200 through 299.
     */
    private static final class Reply {
        final int status;
        final JSONObject data;

        Reply(int status, JSONObject data) {
            this.status = status;
            this.data = data;
        }

        boolean ok() {
            return status >= 200 && status < 300;
        }
    }

    /**
     * Carries the reply to report, so callers can emit its status and code instead of a generic
     * network error.
     */
    private static final class ApiFailure extends Exception {
        final Reply reply;

        ApiFailure(Reply reply) {
            this.reply = reply;
        }
    }

    /**
     * Immutable snapshot of adult flag, locale and zone.
     */
    private static final class Context {
        final boolean adult;
        final String locale;
        final String zone;

        Context(boolean adult, String locale, String zone) {
            this.adult = adult;
            this.locale = locale;
            this.zone = zone;
        }
    }
}
