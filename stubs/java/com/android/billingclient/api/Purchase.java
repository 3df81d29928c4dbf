/*
 * Stand-in for Google Play Billing, which is not served here: only the members PlayStore calls.
 */
package com.android.billingclient.api;

import java.util.List;

/**
 * The stand-in holds no purchases, so it makes none of these.
 */
public abstract class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public abstract List<String> getProducts();

    public abstract int getPurchaseState();

    public abstract String getPurchaseToken();

    public abstract AccountIdentifiers getAccountIdentifiers();

    public abstract static class AccountIdentifiers {
        public abstract String getObfuscatedAccountId();
    }
}
