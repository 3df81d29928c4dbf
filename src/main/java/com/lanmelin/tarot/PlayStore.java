/*
 * Publishes a price catalog, launches purchases and recovers owned purchases through the billing
 * client, reporting everything as JSON events whose "event" is "status" or "catalog". Work that
 * needs the billing service goes through connected(), which queues callbacks until the first
 * successful setup. Client callbacks hop onto the UI thread and return early once close() has set
 * disposed. Catalog answers fill offers, which buy() reads only while fresh. Purchases from the
 * listener or from restore() are filtered by collect() and handed to verifiedByApi, and a
 * main-looper timer turns an unanswered purchase flow into an interactive restore.
 */
package com.lanmelin.tarot;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PlayStore {
  /**
   * Returns false when the attempt could not be recorded; buy() then refuses to launch the flow.
   */
  interface AttemptStore { boolean save(String product, String account, String attempt); }
  /**
   * Only these three product ids are ever queried or accepted from purchases; the last two
   * constants are the billing product types.
   */
  private static final String PLUS = "lanmelin_plus", TAROT = "lanmelin_tarot_single", NATAL = "lanmelin_natal_report", SUBS = "subs", INAPP = "inapp";
  /**
   * Details older than 60 s are refused by buy(); an open flow waits 120 s for its result, or 5 s
   * once the activity has resumed.
   */
  private static final long DETAILS_TTL_MS = 60_000, PURCHASE_LAUNCH_TIMEOUT_MS = 120_000, PURCHASE_RETURN_TIMEOUT_MS = 5_000;
  private final Activity activity;
  private final Consumer<JSONObject> events;
  private final BiConsumer<List<OwnedPurchase>, Boolean> verifiedByApi;
  private final AttemptStore attemptStore;
  private final BillingClient client;
  private final Handler callbacks = new Handler(Looper.getMainLooper());
  /**
   * A single shared instance, so removeCallbacks cancels exactly the timer that was posted.
   */
  private final Runnable purchaseTimeout = this::restoreMissingPurchase;
  /**
   * Keyed by offer id such as "plus-monthly"; insertion order decides the order of the catalog
   * JSON array.
   */
  private final Map<String, Offer> offers = new LinkedHashMap<>();
  /**
   * Callbacks queued while a connection attempt is running; drained once setup finishes.
   */
  private final List<Runnable> waiting = new ArrayList<>();
  /**
   * Comma-separated two-letter country codes last accepted; empty means no country check.
   */
  private String catalogMarkets = "";
  /**
   * purchasing spans launch until listener, timeout or failure; restoring allows one restore round
   * at a time; explicitRestore records whether any caller in the round asked interactively.
   */
  private boolean connecting, connectedOnce, explicitRestore, purchasing, disposed, restoring, restorePending, restoreFailed;
  private long refreshedAt;
  /**
   * Bumped by every catalog() call so answers to older requests are dropped.
   */
  private int catalogGeneration;
  /**
   * Purchase queries still outstanding in the current restore round, starting at 2.
   */
  private int restoreQueries;
  /**
   * Purchases gathered across both restore queries, keyed by product and token.
   */
  private final Map<String, OwnedPurchase> restored = new LinkedHashMap<>();

  /**
   * Builds a client with pending one-time purchases and automatic service reconnection enabled;
   * its listener receives purchase results and reports the outcome as a status, a restore or a
   * verifiedByApi call.
   */
  PlayStore(Activity activity, Consumer<JSONObject> events, BiConsumer<List<OwnedPurchase>, Boolean> verifiedByApi, AttemptStore attemptStore) {
    this.activity = activity;
    this.events = events;
    this.verifiedByApi = verifiedByApi;
    this.attemptStore = attemptStore;
    client = BillingClient.newBuilder(activity)
      .enableAutoServiceReconnection()
      .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
      .setListener((result, purchases) -> activity.runOnUiThread(() -> {
        if (disposed) return;
        // Captures, before it is cleared, whether this result answers a flow launched by buy()
        // that was still awaited.
        boolean ownFlow = purchasing;
        purchasing = false;
        // The flow has answered, so the fallback lookup is no longer needed.
        callbacks.removeCallbacks(purchaseTimeout);
        if (!ok(result)) {
          if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            status("already_owned");
            // The item is already owned, so an interactive restore delivers the existing purchase
            // instead.
            restore(true);
            return;
          }
          status(result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED ? "purchase_cancelled" : "play_unavailable");
          return;
        }
        Map<String, OwnedPurchase> verified = new LinkedHashMap<>();
        boolean pending = collect(purchases, verified);
        if (pending) status("purchase_pending");
        // An OK result for our own flow that yields no usable and no pending purchase falls back
        // to a restore.
        if (!verified.isEmpty()) verifiedByApi.accept(new ArrayList<>(verified.values()), ownFlow); else if (!pending && ownFlow) restore(true);
      }))
      .build();
  }

  private static boolean ok(BillingResult result) { return result.getResponseCode() == BillingClient.BillingResponseCode.OK; }
  /**
   * Null is stored as JSONObject.NULL so the key still appears; a JSONException is swallowed and
   * the key is left out.
   */
  private static void put(JSONObject object, String key, Object value) { try { object.put(key, value == null ? JSONObject.NULL : value); } catch (JSONException ignored) { } }
  private void emit(String event, String key, Object value) {
    if (disposed) return;
    JSONObject object = new JSONObject();
    put(object, "event", event);
    put(object, key, value);
    events.accept(object);
  }
  private void status(String code) { emit("status", "code", code); }

  private void connected(Runnable run) {
    if (disposed) return;
    // After one successful setup, work runs directly even when the client is not ready, leaving
    // reconnection to the client's automatic option.
    if (client.isReady() || connectedOnce) { run.run(); return; }
    waiting.add(run);
    // Only one startConnection runs at a time; later requests just wait in the queue.
    if (connecting) return;
    connecting = true;
    client.startConnection(new BillingClientStateListener() {
      @Override public void onBillingSetupFinished(BillingResult result) {
        activity.runOnUiThread(() -> {
          if (disposed) return;
          connecting = false;
          // Copied and cleared first, so a runnable that calls connected() again does not change
          // the list being iterated.
          List<Runnable> pending = new ArrayList<>(waiting); waiting.clear();
          if (ok(result)) { connectedOnce = true; pending.forEach(Runnable::run); }
          // A lone background restore fails silently; anything else reports the outage.
          else { boolean visible = explicitRestore || pending.size() > 1 || !restoring; restoring = false; explicitRestore = false; if (visible) status("play_unavailable"); }
        });
      }
      // Zeroing refreshedAt makes buy() refuse the cached offers until a later catalog succeeds.
      @Override public void onBillingServiceDisconnected() { activity.runOnUiThread(() -> { if (!client.isReady()) refreshedAt = 0; }); }
    });
  }

  void catalog() { catalog(catalogMarkets); }
  void catalog(String markets) {
    // "US,DE" passes, while "us" or "USA" is ignored; the empty string passes and means no country
    // restriction, up to 250 codes.
    if (markets == null || !markets.matches("(?:[A-Z]{2}(?:,[A-Z]{2}){0,249})?")) return;
    // A different market list invalidates the offers and their freshness.
    if (!catalogMarkets.equals(markets)) { offers.clear(); refreshedAt = 0; }
    catalogMarkets = markets;
    int generation = ++catalogGeneration;
    if (markets.isEmpty()) { catalogProducts(generation); return; }
    connected(() -> client.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build(), (result, config) ->
      activity.runOnUiThread(() -> {
        if (disposed || generation != catalogGeneration) return;
        // With markets "US,CA" and a billing country of "DE", an empty catalog and
        // "market_unavailable" are emitted; a failed call reports "play_unavailable" instead.
        if (!ok(result) || config == null || !java.util.Arrays.asList(markets.split(",")).contains(config.getCountryCode())) {
          offers.clear(); refreshedAt = 0; emit("catalog", "offers", new JSONArray());
          status(ok(result) && config != null ? "market_unavailable" : "play_unavailable");
          return;
        }
        catalogProducts(generation);
      })));
  }

  private void catalogProducts(int generation) {
    connected(() -> {
      // Checked again inside the deferred run, since the connection may finish after a newer
      // catalog() call.
      if (generation != catalogGeneration) return;
      List<QueryProductDetailsParams> queries = catalogQueries();
      CatalogRefresh refresh = new CatalogRefresh(generation, queries.size());
      for (QueryProductDetailsParams query : queries)
        client.queryProductDetailsAsync(query, (result, details) -> activity.runOnUiThread(() -> refresh.accept(result, details)));
    });
  }

  /**
   * One query per product type: the subscription alone, and the two one-time products together.
   */
  static List<QueryProductDetailsParams> catalogQueries() {
    return java.util.Arrays.asList(QueryProductDetailsParams.newBuilder()
        .setProductList(Collections.singletonList(product(PLUS, SUBS))).build(),
      QueryProductDetailsParams.newBuilder()
        .setProductList(java.util.Arrays.asList(product(TAROT, INAPP), product(NATAL, INAPP))).build());
  }
  private static QueryProductDetailsParams.Product product(String id, String type) {
    return QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(type).build();
  }
  // Collects the answers of all catalog queries of one generation before publishing offers.
  private final class CatalogRefresh {
    private final int generation; private int remaining; private final List<ProductDetails> products = new ArrayList<>(); private boolean failed;
    CatalogRefresh(int generation, int remaining) { this.generation = generation; this.remaining = remaining; }
    void accept(BillingResult result, QueryProductDetailsResult details) {
      if (disposed || generation != catalogGeneration) return;
      // A failed query still counts down, so whatever the other query returned is published.
      if (ok(result) && details != null) products.addAll(details.getProductDetailsList()); else failed = true;
      if (--remaining != 0) return;
      offers.clear();
      for (ProductDetails product : products) readOffers(product);
      // Freshness is stamped only when at least one offer exists, so an empty catalog keeps buy()
      // refusing.
      refreshedAt = offers.isEmpty() ? 0 : SystemClock.elapsedRealtime();
      JSONArray list = new JSONArray(); for (Offer offer : offers.values()) list.put(offer.json());
      emit("catalog", "offers", list);
      // Offers are emitted first, so a partial list is still shown alongside the outage.
      if (failed) status("play_unavailable");
    }
  }
  private void readOffers(ProductDetails product) {
    if (PLUS.equals(product.getProductId()) && product.getSubscriptionOfferDetails() != null) {
      for (ProductDetails.SubscriptionOfferDetails details : product.getSubscriptionOfferDetails()) {
        List<ProductDetails.PricingPhase> phases = details.getPricingPhases().getPricingPhaseList();
        // Only base plans (no offer id) with exactly one pricing phase qualify; offers with extra
        // phases are skipped.
        if (details.getOfferId() != null || phases.size() != 1) continue;
        String plan = details.getBasePlanId();
        String key = "monthly".equals(plan) ? "plus-monthly" : "yearly".equals(plan) ? "plus-yearly" : "";
        ProductDetails.PricingPhase phase = phases.get(0);
        String period = phase.getBillingPeriod();
        // The period must fit the plan and recur indefinitely, so a "monthly" base plan billed
        // P1Y, or a "weekly" plan with an empty key, is dropped.
        if (!key.isEmpty() && ("monthly".equals(plan) ? "P1M" : "P1Y").equals(period)
            && phase.getRecurrenceMode() == ProductDetails.RecurrenceMode.INFINITE_RECURRING)
          offers.put(key, new Offer(key, plan, period, product, phase.getFormattedPrice(), phase.getPriceCurrencyCode(), phase.getPriceAmountMicros(), details.getOfferToken()));
      }
    } else if (TAROT.equals(product.getProductId()) || NATAL.equals(product.getProductId())) {
      List<ProductDetails.OneTimePurchaseOfferDetails> values = product.getOneTimePurchaseOfferDetailsList();
      if (values == null) return;
      for (ProductDetails.OneTimePurchaseOfferDetails details : values) {
        // The first plain offer without an offer id, preorder or rental wins; the return stops
        // after it.
        if (details.getOfferId() != null || details.getPreorderDetails() != null || details.getRentalDetails() != null) continue;
        String key = TAROT.equals(product.getProductId()) ? "tarot" : "natal";
        offers.put(key, new Offer(key, null, null, product, details.getFormattedPrice(), details.getPriceCurrencyCode(), details.getPriceAmountMicros(), details.getOfferToken()));
        return;
      }
    }
  }

  private static final class Offer {
    final String key, plan, period, formatted, currency, token; final ProductDetails details; final long micros;
    Offer(String key, String plan, String period, ProductDetails details, String formatted, String currency, long micros, String token) {
      this.key = key; this.plan = plan; this.period = period; this.details = details; this.formatted = formatted;
      this.currency = currency; this.micros = micros; this.token = token;
    }
    /**
     * The offer token and product details stay out of the JSON, which carries display and price
     * data only.
     */
    JSONObject json() {
      JSONObject object = new JSONObject();
      put(object, "id", key); put(object, "product", details.getProductId());
      put(object, "plan", plan); put(object, "period", period); put(object, "price", formatted);
      put(object, "currency", currency); put(object, "micros", micros);
      return object;
    }
  }

  void buy(String offer, String account, String attempt) {
    // Ignored while a flow is already open, so only one purchase is in flight.
    if (disposed || purchasing) return;
    // The account must be 64 lowercase hex characters and the attempt a lowercase 8-4-4-4-12 hex
    // UUID.
    if (account == null || !account.matches("[a-f0-9]{64}") ||
        attempt == null || !attempt.matches("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}")) {
      status("session_required");
      return;
    }
    Offer selected = offers.get(offer);
    // If offers were refreshed at 10,000 ms and it is now 75,000 ms, 65,000 exceeds 60,000, so the
    // offer is refused and the catalog is reloaded.
    if (selected == null || !client.isReady() || refreshedAt == 0 || SystemClock.elapsedRealtime() - refreshedAt > DETAILS_TTL_MS) {
      status("offer_unavailable"); catalog(); return;
    }
    BillingFlowParams.ProductDetailsParams.Builder details = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(selected.details);
    if (selected.token != null && !selected.token.isEmpty()) details.setOfferToken(selected.token);
    BillingFlowParams params = BillingFlowParams.newBuilder()
      .setProductDetailsParamsList(Collections.singletonList(details.build()))
      .setObfuscatedAccountId(account).build();
    // The attempt is recorded before launching, so no purchase can complete without it.
    if (!attemptStore.save(selected.details.getProductId(), account, attempt)) { status("local_save_failed"); return; }
    purchasing = true;
    BillingResult result = client.launchBillingFlow(activity, params);
    if (!ok(result)) {
      purchasing = false;
      if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) { status("already_owned"); restore(true); return; }
      status("play_unavailable");
      return;
    }
    // The timer is armed only if the listener has not already answered and cleared purchasing.
    if (purchasing) callbacks.postDelayed(purchaseTimeout, PURCHASE_LAUNCH_TIMEOUT_MS);
  }

  /**
   * Returning during a flow swaps the 120 s timer for a 5 s one; otherwise a silent background
   * restore runs.
   */
  void resume(boolean verified) {
    if (!verified) return;
    if (purchasing) {
      callbacks.removeCallbacks(purchaseTimeout);
      callbacks.postDelayed(purchaseTimeout, PURCHASE_RETURN_TIMEOUT_MS);
      return;
    }
    restore(false);
  }
  /**
   * Cancels the fallback timer; resume() arms it again.
   */
  void pause() { callbacks.removeCallbacks(purchaseTimeout); }
  // The purchase flow never reported back; look the purchase up instead.
  private void restoreMissingPurchase() { if (purchasing && !disposed) { purchasing = false; restore(true); } }

  void restore(boolean interactive) {
    if (disposed) return;
    // "restore_in_progress" is announced once per round, on the first interactive request.
    if (interactive && !explicitRestore) status("restore_in_progress");
    explicitRestore |= interactive;
    // A second call during a round only upgrades it to interactive.
    if (restoring) return;
    // Resets the per-round state before querying both product types.
    restoring = true; restoreQueries = 2; restoreFailed = false; restorePending = false; restored.clear();
    connected(() -> { restoreType(SUBS); restoreType(INAPP); });
  }
  private void restoreType(String type) {
    client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build(), (result, purchases) ->
      activity.runOnUiThread(() -> {
        if (disposed) return;
        // A pending purchase in either query is remembered across both answers.
        if (ok(result)) restorePending |= collect(purchases, restored); else restoreFailed = true;
        // Only the last of the two answers reports the round's outcome.
        if (--restoreQueries != 0) return;
        boolean interactiveRequest = explicitRestore;
        restoring = false;
        explicitRestore = false;
        if (restorePending) status("purchase_pending");
        // Found purchases are delivered; if all failed, or nothing was found and nothing is
        // pending, a status is shown only for interactive rounds.
        if (!restored.isEmpty()) verifiedByApi.accept(new ArrayList<>(restored.values()), interactiveRequest);
        else if (restoreFailed) { if (interactiveRequest) status("play_unavailable"); }
        else if (interactiveRequest && !restorePending) status("purchase_not_found");
        restored.clear();
      }));
  }

  static final class OwnedPurchase {
    final String product; final String token; final String type; final String account;
    OwnedPurchase(String product, Purchase purchase) {
      // The billing type is derived from the product id: the subscription maps to "subs", the rest
      // to "inapp".
      this.product = product; token = purchase.getPurchaseToken(); type = PLUS.equals(product) ? SUBS : INAPP;
      account = purchase.getAccountIdentifiers() == null ? null : purchase.getAccountIdentifiers().getObfuscatedAccountId();
    }
    /**
     * Product plus token dedupes the same purchase across the listener and queries; a
     * multi-product purchase gives one entry per tracked product.
     */
    String key() { return product + ":" + token; }
  }

  /**
   * Only tracked products count; pending ones set the return flag, purchased ones are collected,
   * and other states are ignored. A null list yields false.
   */
  private static boolean collect(List<Purchase> purchases, Map<String, OwnedPurchase> verified) {
    boolean pending = false;
    if (purchases == null) return false;
    for (Purchase purchase : purchases) for (String id : purchase.getProducts()) {
      if (!PLUS.equals(id) && !TAROT.equals(id) && !NATAL.equals(id)) continue;
      if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) pending = true;
      else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
        OwnedPurchase owned = new OwnedPurchase(id, purchase);
        verified.put(owned.key(), owned);
      }
    }
    return pending;
  }

  /**
   * Opens the subscription management page for the subscription product of this package; with no
   * handler it reports "play_unavailable".
   */
  void manage() {
    Uri uri = Uri.parse("https://play.google.com/store/account/subscriptions").buildUpon()
      .appendQueryParameter("sku", PLUS).appendQueryParameter("package", activity.getPackageName()).build();
    try { activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (ActivityNotFoundException ignored) { status("play_unavailable"); }
  }

  void close() {
    // disposed is set first so callbacks still in flight return early; pause() cancels the timer
    // before the connection ends.
    disposed = true; pause(); waiting.clear(); offers.clear(); restored.clear(); client.endConnection();
  }
}
