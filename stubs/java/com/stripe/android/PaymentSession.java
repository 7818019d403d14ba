/*
 * Stand-in for the Stripe Android SDK (card payments: a billing service that needs Stripe's
 * servers). It never supplies a card by itself: a card is chosen through the selection screen's
 * result ("selected_payment" extra), and the charge is left to the app's own server.
 */
package com.stripe.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.CustomerSource;

import org.json.JSONObject;

public class PaymentSession {
    public static final int PAYMENT_METHOD_REQUEST = 3003;
    public static final String ACTION_SELECT_PAYMENT_METHOD = "com.stripe.android.SELECT_PAYMENT_METHOD";
    public static final String EXTRA_SELECTED_PAYMENT = "selected_payment";

    public interface PaymentSessionListener {
        void onCommunicatingStateChanged(boolean isCommunicating);

        void onError(int errorCode, String errorMessage);

        void onPaymentSessionDataChanged(PaymentSessionData data);
    }

    private final Activity activity;
    private final PaymentSessionData data = new PaymentSessionData();
    private PaymentSessionListener listener;

    public PaymentSession(Activity activity) {
        this.activity = activity;
    }

    /** Listener callbacks arrive on the main thread, whatever thread init is called on. */
    public boolean init(PaymentSessionListener listener, PaymentSessionConfig config) {
        this.listener = listener;
        notifyDataChanged();
        return true;
    }

    /** Opens the card selection screen; the choice comes back through handlePaymentData. */
    public void presentPaymentMethodSelection() {
        activity.startActivityForResult(new Intent(ACTION_SELECT_PAYMENT_METHOD), PAYMENT_METHOD_REQUEST);
    }

    public boolean handlePaymentData(int requestCode, int resultCode, Intent intent) {
        if (requestCode != PAYMENT_METHOD_REQUEST || resultCode != Activity.RESULT_OK
                || intent == null || !intent.hasExtra(EXTRA_SELECTED_PAYMENT)) {
            return false;
        }
        try {
            CustomerSource source = CustomerSource.fromJson(new JSONObject(intent.getStringExtra(EXTRA_SELECTED_PAYMENT)));
            CustomerSession.getInstance().addSource(source);
            data.selectedPaymentMethodId = source.getId();
            notifyDataChanged();
            return true;
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(0, e.getMessage());
            }
            return false;
        }
    }

    public PaymentSessionData getPaymentSessionData() {
        return data;
    }

    /** Hands the charge to the app; its result only updates the session data. */
    public void completePayment(PaymentCompletionProvider provider) {
        provider.completePayment(data, new PaymentResultListener() {
            @Override
            public void onPaymentResult(String paymentResult) {
                data.paymentResult = paymentResult;
            }
        });
    }

    public void onDestroy() {
        listener = null;
    }

    private void notifyDataChanged() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPaymentSessionDataChanged(data);
                }
            }
        });
    }
}
