/*
 * Stand-in for the Stripe Android SDK (card payments: a billing service that needs Stripe's
 * servers). It never supplies a card by itself: a card is chosen through the selection screen's
 * result ("selected_payment" extra), and the charge is left to the app's own server.
 */
package com.stripe.android;

public class PaymentConfiguration {
    private static String publishableKey;

    public static void init(String key) {
        publishableKey = key;
    }

    public static String getPublishableKey() {
        return publishableKey;
    }
}
