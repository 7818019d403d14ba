/*
 * Stand-in for the Stripe Android SDK (card payments: a billing service that needs Stripe's
 * servers). It never supplies a card by itself: a card is chosen through the selection screen's
 * result ("selected_payment" extra), and the charge is left to the app's own server.
 */
package com.stripe.android.model;

import java.util.List;

public class Customer {
    private final String id;
    private final List<CustomerSource> sources;

    public Customer(String id, List<CustomerSource> sources) {
        this.id = id;
        this.sources = sources;
    }

    public String getId() {
        return id;
    }

    public CustomerSource getSourceById(String sourceId) {
        for (CustomerSource source : sources) {
            if (sourceId != null && sourceId.equals(source.getId())) {
                return source;
            }
        }
        return null;
    }
}
