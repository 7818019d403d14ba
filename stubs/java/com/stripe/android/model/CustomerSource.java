/*
 * Stand-in for the Stripe Android SDK (card payments: a billing service that needs Stripe's
 * servers). It never supplies a card by itself: a card is chosen through the selection screen's
 * result ("selected_payment" extra), and the charge is left to the app's own server.
 */
package com.stripe.android.model;

import org.json.JSONObject;

/** A payment source of the customer, kept as the JSON it was given as. */
public class CustomerSource {
    private final JSONObject json;

    private CustomerSource(JSONObject json) {
        this.json = json;
    }

    public static CustomerSource fromJson(JSONObject json) {
        return new CustomerSource(json);
    }

    public String getId() {
        return json.optString("id", null);
    }

    public JSONObject toJson() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
