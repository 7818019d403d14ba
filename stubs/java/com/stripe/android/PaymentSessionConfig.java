/*
 * Stand-in for the Stripe Android SDK (card payments: a billing service that needs Stripe's
 * servers). It never supplies a card by itself: a card is chosen through the selection screen's
 * result ("selected_payment" extra), and the charge is left to the app's own server.
 */
package com.stripe.android;

public class PaymentSessionConfig {
    private final boolean shippingInfoRequired;
    private final boolean shippingMethodsRequired;

    private PaymentSessionConfig(Builder builder) {
        shippingInfoRequired = builder.shippingInfoRequired;
        shippingMethodsRequired = builder.shippingMethodsRequired;
    }

    public static class Builder {
        private boolean shippingInfoRequired = true;
        private boolean shippingMethodsRequired = true;

        public Builder setShippingInfoRequired(boolean required) {
            shippingInfoRequired = required;
            return this;
        }

        public Builder setShippingMethodsRequired(boolean required) {
            shippingMethodsRequired = required;
            return this;
        }

        public PaymentSessionConfig build() {
            return new PaymentSessionConfig(this);
        }
    }
}
