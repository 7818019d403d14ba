/*
 * Connects Stripe's ephemeral key request to the app's Payment backend call. When Stripe asks for
 * a key, the JSON returned by that call is handed to Stripe and then passed to a progress
 * listener.
 */
package fr.pelvevo.ce.models;

import android.content.Context;

import com.stripe.android.EphemeralKeyProvider;
import com.stripe.android.EphemeralKeyUpdateListener;

public class StripeEphemeralKeyProvider implements EphemeralKeyProvider {
    Context context;

    private ProgressListener progressListener;

    public StripeEphemeralKeyProvider(Context context, ProgressListener listener) {
        this.context = context;
        this.progressListener = listener;
    }

    @Override
    public void createEphemeralKey(String apiVersion, EphemeralKeyUpdateListener keyUpdateListener) {
        Payment.createStripeCustomerKey(context, apiVersion, new Payment.PaymentCreateEphemeralKeyCallback() {
            @Override
            public void callback(String json) {
                // Stripe is updated first, and the listener then receives the same raw JSON
                // string.
                keyUpdateListener.onKeyUpdate(json);

                progressListener.onStringResponse(json);
            }
        });
    }

    public interface ProgressListener {
        void onStringResponse(String string);
    }
}
