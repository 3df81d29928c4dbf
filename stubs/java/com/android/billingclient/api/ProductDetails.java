/*
 * Stand-in for Google Play Billing, which is not served here: only the members PlayStore calls.
 */
package com.android.billingclient.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Built from the lines of billing-products.tsv: one base plan per subscription line and one plain
 * offer per one-time line, each with a single pricing phase.
 */
public final class ProductDetails {
    public static final class RecurrenceMode {
        public static final int INFINITE_RECURRING = 1;
    }

    private final String productId;
    private final List<SubscriptionOfferDetails> subscriptionOffers = new ArrayList<>();
    private final List<OneTimePurchaseOfferDetails> oneTimeOffers = new ArrayList<>();

    private ProductDetails(String productId) {
        this.productId = productId;
    }

    /**
     * Null when the list holds no line for this id and type.
     */
    static ProductDetails listed(String id, String type) {
        ProductDetails details = new ProductDetails(id);
        try (BufferedReader lines = new BufferedReader(new InputStreamReader(
                ProductDetails.class.getResourceAsStream("/billing-products.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = lines.readLine()) != null; ) {
                String[] field = line.split("\t");
                if (line.startsWith("#") || !field[0].equals(id) || !field[1].equals(type)) continue;
                PricingPhase price = new PricingPhase(field[3], Long.parseLong(field[4]), field[5]);
                // Offer tokens are built as id and plan joined by a colon. For example, id gold
                // and plan monthly give gold:monthly. Play hands out opaque tokens instead.
                String token = id + ":" + field[2];
                if ("subs".equals(type)) details.subscriptionOffers.add(new SubscriptionOfferDetails(field[2], token, price));
                else details.oneTimeOffers.add(new OneTimePurchaseOfferDetails(token, price));
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        return details.subscriptionOffers.isEmpty() && details.oneTimeOffers.isEmpty() ? null : details;
    }

    public String getProductId() {
        return productId;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOffers.isEmpty() ? null : subscriptionOffers;
    }

    public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() {
        return oneTimeOffers.isEmpty() ? null : oneTimeOffers;
    }

    public static final class PricingPhase {
        private final String billingPeriod;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        PricingPhase(String billingPeriod, long priceAmountMicros, String priceCurrencyCode) {
            this.billingPeriod = billingPeriod;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String getBillingPeriod() {
            return billingPeriod;
        }

        public int getRecurrenceMode() {
            // Fixed value. Every phase, one-time prices included, reports infinite recurrence.
            // Play also reports finite and non-recurring phases.
            return RecurrenceMode.INFINITE_RECURRING;
        }

        public String getFormattedPrice() {
            // Play formats the price for the user's locale with a currency sign. Here it is always
            // two decimals and the currency code. For example, 4990000 micros in EUR gives "4.99
            // EUR".
            return String.format(Locale.ROOT, "%.2f %s", priceAmountMicros / 1_000_000.0, priceCurrencyCode);
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String basePlanId;
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String basePlanId, String offerToken, PricingPhase price) {
            this.basePlanId = basePlanId;
            this.offerToken = offerToken;
            this.pricingPhases = new PricingPhases(Collections.singletonList(price));
        }

        /**
         * Only base plans are listed, and a base plan has no offer id.
         */
        public String getOfferId() {
            return null;
        }

        public String getBasePlanId() {
            return basePlanId;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    /**
     * A plain offer: no offer id, preorder or rental.
     */
    public static final class OneTimePurchaseOfferDetails {
        private final String offerToken;
        private final PricingPhase price;

        OneTimePurchaseOfferDetails(String offerToken, PricingPhase price) {
            this.offerToken = offerToken;
            this.price = price;
        }

        public String getOfferId() {
            return null;
        }

        public Object getPreorderDetails() {
            return null;
        }

        public Object getRentalDetails() {
            return null;
        }

        public String getFormattedPrice() {
            return price.getFormattedPrice();
        }

        public String getPriceCurrencyCode() {
            return price.getPriceCurrencyCode();
        }

        public long getPriceAmountMicros() {
            return price.getPriceAmountMicros();
        }

        public String getOfferToken() {
            return offerToken;
        }
    }
}
