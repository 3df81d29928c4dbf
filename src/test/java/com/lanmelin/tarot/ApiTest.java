/*
 * Checks the apiRequest bridge end to end. Each test launches the activity and usually sends a
 * sessionContext first. It then issues requests under ids it picks and waits for the "response"
 * store event carrying that id. call() is the shared path: it fires the bridge method and polls
 * the events. The tests cover a reading's round trip, session renewal after a rejected access
 * token or refresh token, and requests the test expects to be answered without reaching the
 * service.
 */
package com.lanmelin.tarot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;

public class ApiTest extends AppTest {
    /**
     * A made-up token written over a stored one, so the next request has to renew the session.
     */
    private static final String STALE = "stale-token-stale-token-stale-token-stale-token";

    /**
     * Matches on id instead of taking the newest event, because events() returns every response
     * seen so far in the test, earlier calls' included.
     */
    private JSONObject call(String id, String path, String method, String payload) throws Exception {
        bridge("apiRequest", id, path, method, payload, "");
        // events() waits by itself only while no response of any id has arrived, so this outer
        // loop keeps polling when older responses are already present; about ten seconds pass
        // before the AssertionError.
        for (int tries = 0; tries < 100; tries++) {
            for (JSONObject response : events("response")) if (id.equals(response.getString("id"))) return response;
            Thread.sleep(100);
        }
        throw new AssertionError("No response to " + id);
    }

    @Test public void aRequestFromThePageGetsItsResponse() throws Exception {
        launch();
        // The session context comes first; the last test shows that a POST to the same route
        // before it is answered 403.
        bridge("sessionContext", true, "es", "Europe/Madrid");
        JSONObject created = call("r1", "/readings", "POST", "{\"question\":\"What does the moon hold?\"}");
        assertEquals(201, created.getInt("status"));
        String id = created.getJSONObject("data").getString("id");
        JSONObject read = call("r2", "/readings/" + id, "GET", "");
        assertEquals(200, read.getInt("status"));
        assertEquals("What does the moon hold?", read.getJSONObject("data").getString("question"));
        // The acknowledgement uses the id taken from the 201 response's data, so all three calls
        // act on one reading.
        JSONObject acknowledged = call("r3", "/readings/" + id + "/delivery-ack", "POST", "");
        assertEquals("delivered", acknowledged.getJSONObject("data").getString("status"));
    }

    @Test public void aRejectedTokenOpensANewSessionAndRetriesOnce() throws Exception {
        launch();
        bridge("sessionContext", true, "en", "UTC");
        assertEquals(200, call("r1", "/monetization/access", "GET", "").getInt("status"));
        // Reflection reaches MainActivity's api field and ProtectedApi's accessToken to overwrite
        // the live token. The expected 200 and the changed token show one renewal and one retry.
        Field api = MainActivity.class.getDeclaredField("api");
        api.setAccessible(true);
        Field token = ProtectedApi.class.getDeclaredField("accessToken");
        token.setAccessible(true);
        token.set(api.get(activity), STALE);
        JSONObject orders = call("r2", "/monetization/orders", "GET", "");
        assertEquals(200, orders.getInt("status"));
        assertNotEquals(STALE, token.get(api.get(activity)));
    }

    @Test public void anUnknownRefreshTokenFallsBackToTheSignedChallenge() throws Exception {
        launch();
        idle(500);
        // The refresh token is overwritten before sessionContext, so the first session has to
        // start from it; afterwards the test expects a fresh token of 40 to 256 URL-safe
        // characters stored in its place.
        new LocalVault(activity).write("device", "refresh", STALE);
        bridge("sessionContext", true, "en", "UTC");
        assertEquals(200, call("r1", "/support/code", "POST", "").getInt("status"));
        String refresh = new LocalVault(activity).read("device", "refresh");
        assertNotEquals(STALE, refresh);
        assertTrue(refresh.matches("[A-Za-z0-9_-]{40,256}"));
    }

    @Test public void invalidRequestsAreAnsweredWithoutTheService() throws Exception {
        launch();
        // Without a session even a known route is refused with 403. After the session, the test
        // expects 422 for an unknown route, a listing GET, an unknown reading id, cut-off JSON and
        // a key with spaces.
        assertEquals(403, call("r1", "/readings", "POST", "{}").getInt("status"));
        bridge("sessionContext", true, "en", "UTC");
        JSONObject unknown = call("r2", "/admin", "POST", "{}");
        assertEquals(422, unknown.getInt("status"));
        assertEquals("invalid_input", unknown.getJSONObject("data").getString("code"));
        assertEquals(422, call("r3", "/readings", "GET", "").getInt("status"));
        assertEquals(422, call("r4", "/readings/0A1B2C3D-0000-4000-8000-00000000ABCD", "GET", "").getInt("status"));
        assertEquals(422, call("r5", "/readings", "POST", "{\"question\":").getInt("status"));
        // The sixth argument is the key. call() then re-sends r6 with an empty key and returns the
        // oldest r6 response, which is this spaced-key request's answer if it has arrived by then.
        bridge("apiRequest", "r6", "/readings", "POST", "{}", "key with spaces");
        assertEquals(422, call("r6", "/readings", "POST", "{}").getInt("status"));
    }
}
