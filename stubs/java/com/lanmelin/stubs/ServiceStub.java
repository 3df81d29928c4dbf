/*
 * Stand-in for the app's own service at /api/v1, which cannot be reached here: a small HTTPS
 * server on this machine's loopback. It makes a self-signed certificate for localhost with the
 * JDK's keytool at first start; the run and the tests trust that keystore. State lives in memory.
 * Usage: ServiceStub <port> <keystore>
 */
package com.lanmelin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves JSON over HTTPS on the loopback address: main makes a PKCS12 keystore with keytool if the
 * file is absent, loads it with the fixed password, and routes every path under the base to
 * handle. Session calls run challenge, then bootstrap, where an ECDSA signature over the issued
 * payload, checked against the public key sent with the challenge, earns an access and refresh
 * token pair; refresh trades a refresh token, which is removed, for a new pair. Other calls need a
 * Bearer access token and act on in-memory records keyed by UUID, each tied to its installation,
 * so a reading is found only by the installation that made it. Restore answers each purchase as
 * unverified, access reports no plus and no products, and any exception becomes a 400
 * invalid_input reply.
 */
public final class ServiceStub {
    public static final String PASSWORD = "lanmelin";
    private static final String BASE = "/api/v1";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * challenge id -> {installation_id, public_key, signing_payload}, used once.
     */
    private final Map<String, JSONObject> challenges = new ConcurrentHashMap<>();
    /**
     * Access and refresh tokens -> installation id.
     */
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    /**
     * Readings, reports and requests by id; each records its installation.
     */
    private final Map<String, JSONObject> records = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        File keystore = new File(args[1]);
        if (!keystore.isFile()) {
            keystore.getParentFile().mkdirs();
            int made = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "service", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", PASSWORD)
                    .inheritIO().start().waitFor();
            if (made != 0) throw new IllegalStateException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keystore)) {
            keys.load(input, PASSWORD.toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        ServiceStub service = new ServiceStub();
        server.createContext(BASE + "/", service::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("Service stand-in on https://localhost:" + port + BASE);
    }

    private void handle(HttpExchange exchange) {
        try (exchange) {
            String path = exchange.getRequestURI().getPath().substring(BASE.length());
            String method = exchange.getRequestMethod();
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            Object[] reply;
            if (path.startsWith("/session/") && "POST".equals(method)) {
                reply = session(path, body);
            } else {
                String header = exchange.getRequestHeaders().getFirst("Authorization");
                String installation = header == null || !header.startsWith("Bearer ")
                        ? null : accessTokens.get(header.substring("Bearer ".length()));
                reply = installation == null
                        ? error(401, "unauthorized")
                        : resource(path, method, body, installation);
            }
            send(exchange, (Integer) reply[0], reply[1].toString());
        } catch (Exception failure) {
            try {
                send(exchange, 400, new JSONObject().put("code", "invalid_input").toString());
            } catch (Exception ignored) {
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws Exception {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static Object[] reply(int status, JSONObject data) {
        return new Object[] {status, data};
    }

    private static Object[] error(int status, String code) throws Exception {
        return reply(status, new JSONObject().put("code", code));
    }

    private static String token() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private Object[] session(String path, JSONObject body) throws Exception {
        String installation;
        switch (path) {
            case "/session/challenge": {
                String id = UUID.randomUUID().toString();
                JSONObject challenge = new JSONObject()
                        .put("installation_id", body.getString("installation_id"))
                        .put("public_key", body.getString("public_key"))
                        .put("signing_payload", "lanmelin-session/" + id + "/" + token());
                challenges.put(id, challenge);
                return reply(200, new JSONObject().put("challenge_id", id)
                        .put("signing_payload", challenge.getString("signing_payload")));
            }
            case "/session/bootstrap": {
                JSONObject challenge = challenges.remove(body.getString("challenge_id"));
                if (challenge == null
                        || !challenge.getString("installation_id").equals(body.getString("installation_id"))) {
                    return error(409, "challenge_unknown");
                }
                Signature verifier = Signature.getInstance("SHA256withECDSA");
                verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(
                        Base64.getUrlDecoder().decode(challenge.getString("public_key")))));
                verifier.update(challenge.getString("signing_payload").getBytes(StandardCharsets.UTF_8));
                if (!verifier.verify(Base64.getUrlDecoder().decode(body.getString("signature")))) {
                    return error(401, "signature_invalid");
                }
                installation = challenge.getString("installation_id");
                break;
            }
            case "/session/refresh":
                // Refresh tokens are used once: the new session replaces the old one.
                installation = refreshTokens.remove(body.getString("refresh_token"));
                if (installation == null) return error(401, "session_expired");
                break;
            default:
                return error(404, "not_found");
        }
        String access = token();
        String refresh = token();
        accessTokens.put(access, installation);
        refreshTokens.put(refresh, installation);
        return reply(200, new JSONObject().put("access_token", access).put("refresh_token", refresh));
    }

    /**
     * A record of kind, id and installation, stored under its id.
     */
    private JSONObject record(String kind, String installation, JSONObject body) throws Exception {
        String id = UUID.randomUUID().toString();
        JSONObject record = new JSONObject(body.toString())
                .put("id", id).put("kind", kind).put("installation", installation).put("status", "received");
        records.put(id, record);
        return record;
    }

    private JSONObject owned(String id, String kind, String installation) {
        JSONObject record = records.get(id);
        return record != null && kind.equals(record.optString("kind"))
                && installation.equals(record.optString("installation")) ? record : null;
    }

    private static String account(String installation) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(installation.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", value));
        }
        return hex.toString();
    }

    /**
     * Access comes only from verified purchases, and this stand-in can verify none.
     */
    private static JSONObject access() throws Exception {
        return new JSONObject().put("plus", false).put("products", new JSONArray());
    }

    private Object[] resource(String path, String method, JSONObject body, String installation) throws Exception {
        String[] parts = path.split("/");
        if ("POST".equals(method)) {
            switch (path) {
                case "/readings":
                    return reply(201, record("reading", installation, body));
                case "/reports/ai":
                    return reply(202, record("report", installation, body));
                case "/privacy/requests":
                    return reply(202, record("privacy", installation, body));
                case "/support/requests":
                    return reply(202, record("support", installation, body));
                case "/support/code":
                    return reply(200, new JSONObject().put("support_code", account(installation).substring(0, 8).toUpperCase()));
                case "/monetization/purchase-attempts":
                    JSONObject attempt = record("attempt", installation, body);
                    return reply(201, new JSONObject().put("attempt_id", attempt.getString("id"))
                            .put("account", account(installation)));
                case "/monetization/restore":
                    JSONArray answers = new JSONArray();
                    JSONArray purchases = body.getJSONArray("purchases");
                    for (int i = 0; i < purchases.length(); i++) {
                        answers.put(new JSONObject().put("product", purchases.getJSONObject(i).getString("product"))
                                .put("code", "unverified"));
                    }
                    return reply(200, new JSONObject().put("purchases", answers).put("access", access()));
            }
            if (parts.length == 4 && "readings".equals(parts[1])) {
                JSONObject reading = owned(parts[2], "reading", installation);
                if (reading == null) return error(404, "not_found");
                switch (parts[3]) {
                    case "delivery-ack":
                        reading.put("status", "delivered");
                        return reply(200, reading);
                    case "cancel":
                        reading.put("status", "cancelled");
                        return reply(200, reading);
                    case "clarification":
                        reading.append("clarifications", body);
                        return reply(200, reading);
                }
            }
        } else if ("GET".equals(method)) {
            if ("/monetization/access".equals(path)) return reply(200, access());
            if ("/monetization/orders".equals(path)) {
                JSONArray orders = new JSONArray();
                for (JSONObject record : records.values()) {
                    if ("attempt".equals(record.optString("kind")) && installation.equals(record.optString("installation"))) {
                        orders.put(record);
                    }
                }
                return reply(200, new JSONObject().put("orders", orders));
            }
            if (parts.length == 3 && "readings".equals(parts[1])) {
                JSONObject reading = owned(parts[2], "reading", installation);
                return reading == null ? error(404, "not_found") : reply(200, reading);
            }
        }
        return error(404, "not_found");
    }
}
