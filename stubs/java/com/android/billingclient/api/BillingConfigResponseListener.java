/*
 * Stand-in for Google Play Billing, which is not served here: only the members PlayStore calls.
 */
package com.android.billingclient.api;

public interface BillingConfigResponseListener {
    void onBillingConfigResponse(BillingResult result, BillingConfig config);
}
