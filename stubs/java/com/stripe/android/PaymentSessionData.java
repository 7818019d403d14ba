/*
 * Stand-in for the Stripe Android SDK (card payments: a billing service that needs Stripe's
 * servers). It never supplies a card by itself: a card is chosen through the selection screen's
 * result ("selected_payment" extra), and the charge is left to the app's own server.
 */
package com.stripe.android;

public class PaymentSessionData {
    String selectedPaymentMethodId;
    String paymentResult = PaymentResultListener.INCOMPLETE;

    public String getSelectedPaymentMethodId() {
        return selectedPaymentMethodId;
    }

    /** Ready once a payment method is selected (no shipping is asked for here). */
    public boolean isPaymentReadyToCharge() {
        return selectedPaymentMethodId != null;
    }

    public String getPaymentResult() {
        return paymentResult;
    }
}
