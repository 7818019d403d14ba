/*
 * Stand-in for the Stripe Android SDK (card payments: a billing service that needs Stripe's
 * servers). It never supplies a card by itself: a card is chosen through the selection screen's
 * result ("selected_payment" extra), and the charge is left to the app's own server.
 */
package com.stripe.android;

import com.stripe.android.model.Customer;
import com.stripe.android.model.CustomerSource;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the app's EphemeralKeyProvider for a key at init, as the real SDK does, and reads the
 * customer id from it. The customer's sources are the cards chosen during this session.
 */
public class CustomerSession {
    public static final String API_VERSION = "2019-05-16";

    public interface CustomerRetrievalListener {
        void onCustomerRetrieved(Customer customer);

        void onError(int errorCode, String errorMessage);
    }

    private static CustomerSession instance;

    private String customerId;
    private String keyError = "Aucune clé éphémère reçue";
    private final List<CustomerSource> sources = new ArrayList<>();

    public static void initCustomerSession(EphemeralKeyProvider provider) {
        final CustomerSession session = new CustomerSession();
        instance = session;
        provider.createEphemeralKey(API_VERSION, new EphemeralKeyUpdateListener() {
            @Override
            public void onKeyUpdate(String stripeResponseJson) {
                session.readKey(stripeResponseJson);
            }

            @Override
            public void onKeyUpdateFailure(int responseCode, String message) {
                session.keyError = message;
            }
        });
    }

    public static CustomerSession getInstance() {
        if (instance == null) {
            throw new IllegalStateException("initCustomerSession must be called first");
        }
        return instance;
    }

    private synchronized void readKey(String json) {
        try {
            JSONArray objects = new JSONObject(json).getJSONArray("associated_objects");
            for (int i = 0; i < objects.length(); i++) {
                JSONObject object = objects.getJSONObject(i);
                if ("customer".equals(object.optString("type"))) {
                    customerId = object.getString("id");
                }
            }
        } catch (Exception e) {
            keyError = "Clé éphémère invalide : " + json;
        }
    }

    synchronized void addSource(CustomerSource source) {
        sources.add(source);
    }

    public synchronized void retrieveCurrentCustomer(CustomerRetrievalListener listener) {
        if (customerId == null) {
            listener.onError(401, keyError);
        } else {
            listener.onCustomerRetrieved(new Customer(customerId, new ArrayList<>(sources)));
        }
    }
}
