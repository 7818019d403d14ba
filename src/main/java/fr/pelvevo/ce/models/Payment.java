/*
 * Holds payment settings read from a JSON object, and sends the two Stripe requests the app makes
 * to its own server: creating an ephemeral key and charging an order. Both requests POST JSON
 * under the Service base URL with the current user's stripeId. They report through their own
 * callbacks on an OkHttp worker thread. The settings fall back to defaults when the object is null
 * or lacks a key, and shouldPayWithStripe uses the type to decide whether the Stripe path applies.
 */
package fr.pelvevo.ce.models;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.pelvevo.ce.core.Constants;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Payment
{
    private static final String TAG = "#CE";

    /**
     * Defaults kept when the constructor gets null or the key is absent; with the default type
     * web, shouldPayWithStripe returns false.
     */
    private String type = "web";
    private String stripe_api_key = "No Stripe API Key";

    /**
     * optString returns the given fallback when a key is missing, so an object without type keeps
     * web; any logged exception still leaves the defaults in place.
     */
    public Payment(JSONObject payment)
    {
        if (payment != null) {
            try {
                type = payment.optString("type", "web");
                stripe_api_key = payment.optString("stripe_api_key", "No Stripe API Key");
            } catch (Exception e) {
                Log.e(TAG, "Error Payment init : " + e.toString());
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    public String getStripeAPIKey()
    {
        return stripe_api_key;
    }

    /**
     * Compares ignoring case, so Stripe_Native also selects Stripe; any other type, including the
     * default web, gives false.
     */
    public boolean shouldPayWithStripe()
    {
        return type.equalsIgnoreCase("stripe_native");
    }

    public interface PaymentCreateEphemeralKeyCallback {
        /**
         * Receives one string: the raw response body on success or an error message on failure,
         * with no flag to tell them apart.
         */
        void callback(String stripeEphemeralKeyJSON);
    }

    /**
     * Asks the server for an ephemeral key for the current user's Stripe customer, sending
     * stripe_customer_id and the given stripe_api_version. The reply body is passed to the
     * callback without parsing.
     */
    public static void createStripeCustomerKey(Context context,
                                               String stripeApiVersion,
                                               PaymentCreateEphemeralKeyCallback callback)
    {
        try {
            Service service = User.getCurrentConfig(context).getService();
            HttpUrl url = service.getBaseUrl().addPathSegments("payments")
                                              .addPathSegments("stripe")
                                              .addPathSegments("make_ephemeral_key")
                                              .build();

            Log.i(TAG, "url = " + url.toString());

            JSONObject jsonData = new JSONObject();
            jsonData.put("stripe_customer_id", User.getCurrentUser(context).stripeId);
            jsonData.put("stripe_api_version", stripeApiVersion);

            String jsonStr = jsonData.toString();

            Log.d(TAG, "createStripeCustomerKey json : " + jsonStr);

            RequestBody body = RequestBody.create(Constants.MEDIA_TYPE_JSON, jsonStr);

            Request request = service.buildRequestBuilder(context, url)
                                    .post(body)
                                    .build();

            OkHttpClient client = new OkHttpClient();
            Call call = client.newCall(request);

            call.enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    callback.callback(e.getLocalizedMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A non-2xx status gives the fixed text Erreur serveur in place of a body, and
                    // the code goes only to the log.
                    if (!response.isSuccessful()) {
                        response.close();
                        Log.d(TAG, "erreur serveur " + response.code());
                        callback.callback("Erreur serveur");
                    } else {
                        Log.d(TAG, "tout va bien code " + response.code());
                        Log.d(TAG, response.toString());

                        try {
                            // The response holds the ephemeral key secret, so it is not logged
                            String responseStr = response.body().string();

                            callback.callback(responseStr);
                        } catch (Exception e) {
                            Log.e(TAG, e.toString(), e);
                            callback.callback(e.getLocalizedMessage());
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
            callback.callback(e.getLocalizedMessage());
        }
    }

    public interface PaymentChargeCallback {
        /**
         * success mirrors the server's success field; json carries the reply body, or an error
         * text when no usable reply was read.
         */
        void callback(boolean success, String json);
    }

    /**
     * Charges the order through payments/stripe/pay with the current user's stripeId, the token as
     * stripe_source_id and order.objectId, so the order must already hold the server id set by
     * createAsync.
     */
    public static void payByStripe(Context context,
                                   Order order,
                                   String token,
                                   PaymentChargeCallback callback)
    {
        try {
            Service service = User.getCurrentConfig(context).getService();
            HttpUrl url = service.getBaseUrl().addPathSegments("payments")
                    .addPathSegments("stripe")
                    .addPathSegments("pay")
                    .build();

            Log.i(TAG, "url = " + url.toString());

            JSONObject jsonData = new JSONObject();
            jsonData.put("stripe_customer_id", User.getCurrentUser(context).stripeId);
            jsonData.put("stripe_source_id", token);
            jsonData.put("order_id", order.objectId);

            String jsonStr = jsonData.toString();

            Log.d(TAG, "createStripeCustomerKey json : " + jsonStr);

            RequestBody body = RequestBody.create(Constants.MEDIA_TYPE_JSON, jsonStr);

            Request request = service.buildRequestBuilder(context, url)
                                    .post(body)
                                    .build();

            OkHttpClient client = new OkHttpClient();
            Call call = client.newCall(request);

            call.enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    callback.callback(false, e.getLocalizedMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        response.close();
                        Log.d(TAG, "erreur serveur " + response.code());
                        callback.callback(false, "Erreur serveur");
                    } else {
                        Log.d(TAG, "tout va bien code " + response.code());
                        Log.d(TAG, response.toString());

                        try {
                            String responseStr = response.body().string();

                            // The inner try separates two cases. A body that was read but is not
                            // JSON, or lacks a boolean success, returns the body joined with the
                            // parse error. A failure to read the body returns only the exception
                            // message.
                            try {
                                JSONObject json = new JSONObject(responseStr);

                                Log.i(TAG, "json = " + responseStr);

                                // A 2xx reply with success false is still passed on with the whole
                                // body, not turned into a generic error.
                                callback.callback(json.getBoolean("success"), responseStr);
                            } catch (JSONException e) {
                                callback.callback(false, responseStr + " --- " + e.toString());
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.toString(), e);
                            callback.callback(false, e.getLocalizedMessage());
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
            callback.callback(false, e.getLocalizedMessage());
        }
    }
}
