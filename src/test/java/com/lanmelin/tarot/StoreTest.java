/*
 * Exercises the billing bridge: the catalog, market filtering, purchase, restore and subscription
 * management. Results reach the page as store events, read with events(). codes() collects the
 * code of every "status" event so far, oldest first. The tests expect a purchase to need a
 * sessionContext, a valid account and attempt, and a catalog fetched in the last minute.
 */
package com.lanmelin.tarot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class StoreTest extends AppTest {
    private static final String ACCOUNT = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    private static final String ATTEMPT = "0a1b2c3d-0000-4000-8000-00000000abcd";

    private static List<String> codes() throws Exception {
        List<String> codes = new ArrayList<>();
        for (JSONObject status : events("status")) codes.add(status.getString("code"));
        return codes;
    }

    @Test public void theCatalogListsTheOffersOfTheProductList() throws Exception {
        launch();
        bridge("billingCatalog");
        idle(0);
        JSONArray offers = last(events("catalog")).getJSONArray("offers");
        // Four offers are expected in order: the monthly and yearly plus plans, then tarot and
        // natal. The monthly price is 4,990,000 micros, that is 4.99 in the store's currency, and
        // natal has no plan.
        assertEquals(4, offers.length());
        JSONObject monthly = offers.getJSONObject(0);
        assertEquals("plus-monthly", monthly.getString("id"));
        assertEquals("lanmelin_plus", monthly.getString("product"));
        assertEquals("P1M", monthly.getString("period"));
        assertEquals(4_990_000L, monthly.getLong("micros"));
        assertEquals("plus-yearly", offers.getJSONObject(1).getString("id"));
        assertEquals("tarot", offers.getJSONObject(2).getString("id"));
        assertEquals("natal", offers.getJSONObject(3).getString("id"));
        assertTrue(offers.getJSONObject(3).isNull("plan"));
    }

    @Test public void theCatalogIsEmptyOutsideTheGivenMarkets() throws Exception {
        launch();
        // The argument lists the allowed country codes. With no match the catalog is empty and a
        // market_unavailable status follows. "us" in lower case and a list that includes US are
        // expected to bring back all four offers.
        bridge("billingCatalogFor", "DE,FR");
        idle(0);
        assertEquals(0, last(events("catalog")).getJSONArray("offers").length());
        assertEquals(List.of("market_unavailable"), codes());
        bridge("billingCatalogFor", "us");
        bridge("billingCatalogFor", "FR,US");
        idle(0);
        assertEquals(4, last(events("catalog")).getJSONArray("offers").length());
    }

    @Test public void anUnpaidPurchaseIsRecordedThenCancelled() throws Exception {
        launch();
        bridge("sessionContext", true, "en", "UTC");
        bridge("billingCatalog");
        idle(0);
        // The purchase is expected to end as cancelled, yet the attempt id and account stay in the
        // vault under the product's key.
        bridge("billingBuy", "tarot", ACCOUNT, ATTEMPT);
        idle(0);
        assertEquals(List.of("purchase_cancelled"), codes());
        JSONObject attempt = new JSONObject(new LocalVault(activity).read("device", "attempt.lanmelin_tarot_single"));
        assertEquals(ATTEMPT, attempt.getString("id"));
        assertEquals(ACCOUNT, attempt.getString("account"));
    }

    @Test public void aPurchaseNeedsAnAdultSessionAValidAttemptAndAFreshOffer() throws Exception {
        launch();
        bridge("interfaceReady");
        bridge("billingCatalog");
        idle(0);
        // Before any sessionContext, a purchase sends no status event at all.
        bridge("billingBuy", "tarot", ACCOUNT, ATTEMPT);
        idle(0);
        assertTrue(scripts("window.lanmelinStoreEvent?.({\"event\":\"status\"").isEmpty());
        bridge("sessionContext", true, "en", "UTC");
        // With a session, the upper-cased account is refused with session_required. After 61
        // seconds without a new catalog, a natal purchase is expected to report offer_unavailable.
        bridge("billingBuy", "tarot", ACCOUNT.toUpperCase(), ATTEMPT);
        assertEquals(List.of("session_required"), codes());
        bridge("billingBuy", "tarot", ACCOUNT, ATTEMPT);
        idle(61_000);
        bridge("billingBuy", "natal", ACCOUNT, ATTEMPT);
        assertTrue(codes().contains("offer_unavailable"));
    }

    @Test public void restoreFindsNoPurchaseOnlyForAnAdult() throws Exception {
        launch();
        // Restore without a session sends no store event. With a session it reports
        // restore_in_progress, then purchase_not_found.
        bridge("billingRestore");
        idle(0);
        assertTrue(scripts("window.lanmelinStoreEvent?.(").isEmpty());
        bridge("sessionContext", true, "en", "UTC");
        bridge("billingRestore");
        idle(0);
        assertEquals(List.of("restore_in_progress", "purchase_not_found"), codes());
    }

    @Test public void manageOpensTheSubscriptionPage() throws Exception {
        launch();
        // Manage opens the store's subscription page as an ACTION_VIEW intent that names the
        // product and the package.
        bridge("billingManage");
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions?sku=lanmelin_plus&package=com.lanmelin.tarot",
                page.getDataString());
    }
}
