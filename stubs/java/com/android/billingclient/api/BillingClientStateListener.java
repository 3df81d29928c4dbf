/*
 * Stand-in for Google Play Billing, which is not served here: only the members PlayStore calls.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}
