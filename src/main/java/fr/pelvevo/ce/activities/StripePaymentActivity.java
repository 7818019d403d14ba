/*
 * Runs the card payment screen for one order passed in the launching intent. It shows the amount,
 * lets the user pick or add a card through a Stripe PaymentSession, and charges the selected card
 * through Payment.payByStripe. onCreate sets the publishable key and starts a customer session,
 * and the ephemeral-key callback of that session creates the PaymentSession. The session then
 * reports through the PaymentSessionListener methods, which fetch the customer to label the chosen
 * card and may enable the pay button. Tapping pay goes to completePayment on this activity, which
 * acts as the PaymentCompletionProvider and opens the success or failure screen.
 */
package fr.pelvevo.ce.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;

import com.stripe.android.CustomerSession;
import com.stripe.android.PaymentCompletionProvider;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.PaymentResultListener;
import com.stripe.android.PaymentSession;
import com.stripe.android.PaymentSessionConfig;
import com.stripe.android.PaymentSessionData;
import com.stripe.android.model.Card;
import com.stripe.android.model.Customer;
import com.stripe.android.model.CustomerSource;

import fr.pelvevo.ce.R;
import fr.pelvevo.ce.extras.ContentTextView;
import fr.pelvevo.ce.extras.TitleTextView;
import fr.pelvevo.ce.models.Order;
import fr.pelvevo.ce.models.Payment;
import fr.pelvevo.ce.models.StripeEphemeralKeyProvider;
import fr.pelvevo.ce.models.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StripePaymentActivity extends AppCompatActivity implements PaymentSession.PaymentSessionListener,
        PaymentCompletionProvider  {
    public static final String TAG = "StripePaymentActivity";

    /**
     * Same object as this; set in onCreate so the anonymous callbacks can reach a Context.
     */
    private Context context;

    Button uiSubmit;
    TitleTextView uiAmountLabel;
    ContentTextView uiCardInfoLabel;
    AppCompatImageView uiCardImage;
    RelativeLayout uiCardView;
    private RelativeLayout uiContainer;
    private ProgressBar uiProgressBar;

    /**
     * Read from the "order" intent extra; its amount is displayed, and it is passed to the charge
     * call and then to the success screen.
     */
    private Order order;

    /**
     * Stays null until the ephemeral key request returns a response that does not start with
     * "Error: ", so handlers that can run earlier check it first.
     */
    PaymentSession paymentSession;
    PaymentSessionConfig paymentSessionConfig;
    /**
     * Last customer fetched in onPaymentSessionDataChanged; used to turn the selected payment
     * method id into a CustomerSource for display.
     */
    Customer customer;

    /**
     * Lets the card selection screen open on its own at most once when no card is selected; it is
     * cleared the first time it is used.
     */
    boolean shouldSuggestCardCreation = true;


    /*•••••••••••••••••••••••••••••••••••
    Lifecycle •• ••••••••••••••••••••••••••••••••••••••••••••••••••*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stripe_payment);

        this.context = this;
        // The launching intent must carry an Order under "order"; the log line below reads its
        // objectId straight away.
        this.order = (Order) getIntent().getSerializableExtra("order");
        Log.i(TAG, "Payment: order #"+this.order.objectId);

        initializeFields();

        uiCardInfoLabel.setText("Récupération en cours...");
        // Two decimals with the euro sign, e.g. an amount of 12.5 becomes "12.50 €"; String.format
        // uses the default locale, so the separator can be a comma.
        uiAmountLabel.setText(String.format("%.2f €", this.order.amount));


        // The publishable key has to be set before the customer session and payment session below
        // are created.
        PaymentConfiguration.init(User.getCurrentConfig(this.context).getPayment().getStripeAPIKey());

        // Neither shipping details nor shipping methods are collected; this config is applied when
        // the session is initialized in the key callback.
        paymentSessionConfig = new PaymentSessionConfig.Builder()
                .setShippingInfoRequired(false)
                .setShippingMethodsRequired(false)
                .build();

        // The key provider reports the server response as a string, and a leading "Error: " marks
        // failure. In that case no PaymentSession is created, so paymentSession stays null and the
        // card view ignores taps.
        CustomerSession.initCustomerSession(new StripeEphemeralKeyProvider(this.context, new StripeEphemeralKeyProvider.ProgressListener() {
            @Override
            public void onStringResponse(String string) {
                Log.d(TAG, "initCustomerSession.onStringResponse: "+string);
                if (!string.startsWith("Error: ")) {
                    paymentSession = new PaymentSession(StripePaymentActivity.this);
                    // Initialization registers this activity as the session listener.
                    paymentSession.init(StripePaymentActivity.this, paymentSessionConfig);
                }
            }
        }));

        // Taps before the payment session exists are ignored.
        uiCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (paymentSession != null) presentPaymentMethodSelection();
            }
        });

        uiSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Submit to pay");
                // Hides the form while the charge runs; it is restored only on failure, because
                // success finishes the activity.
                StripePaymentActivity.this.showSpinner();
                // The session hands the actual charge back to this activity's completePayment,
                // since the activity is passed as the completion provider.
                StripePaymentActivity.this.paymentSession.completePayment(StripePaymentActivity.this);
            }
        });


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult "+requestCode+" "+resultCode);

        // The session gets the result first so it can update its own data from the card selection
        // screen.
        paymentSession.handlePaymentData(requestCode, resultCode, data);

        // When the result also carries a "selected_payment" JSON extra, the card label is
        // refreshed from it right away; invalid JSON is only logged and the label stays unchanged.
        if (resultCode == RESULT_OK && data.hasExtra("selected_payment")) {
            Log.d(TAG, "has extra EXTRA_SELECTED_PAYMENT");
            try {
                String selectedPaymentMethodJson = data.getStringExtra("selected_payment");
                CustomerSource selectedPaymentMethod = CustomerSource.fromJson(new JSONObject(selectedPaymentMethodJson));
                displayCardInfo(selectedPaymentMethod);
            } catch (JSONException e) {
                Log.d(TAG, "EXTRA_SELECTED_PAYMENT is not a valid CustomerSource JSON representation");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The session is only created once the customer session has been initialized
        if (paymentSession != null) {
            paymentSession.onDestroy();
        }
    }


    /*•••••••••••••••••••••
    View •• •••••••••••••••••••••*/
    
    private void initializeFields() {

        // add back arrow to toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        uiSubmit = findViewById(R.id.payment_activity_pay_button);
        uiCardInfoLabel = findViewById(R.id.cardInfoLabel);
        uiAmountLabel = findViewById(R.id.amountLabel);
        uiCardView = findViewById(R.id.cardView);
        uiContainer = findViewById(R.id.container);
        uiProgressBar = findViewById(R.id.payment_progress_bar);
        uiCardImage = findViewById(R.id.cardImage);
    }

    /**
     * Shows spinner to indicate loading state
     */
    private void showSpinner() {
        // The container becomes INVISIBLE rather than GONE, so the layout keeps its size while the
        // spinner shows.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                uiProgressBar.setVisibility(View.VISIBLE);
                uiContainer.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Hides spinner. Return to normal state.
     */
    private void hideSpinner() {
        // Called from the payByStripe callback, so the view changes are posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                uiProgressBar.setVisibility(View.INVISIBLE);
                uiContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    // Handle the toolbar back arrow
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow enabled in initializeFields behaves like the back button; other items go
        // to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /*••••••••••••••••••••••••••••••••••••
    PaymentSessionListener •• ••••••••••••••••••••••••••••••••••••••••••••*/

    @Override
    public void onCommunicatingStateChanged(boolean isCommunicating) {
        // Only logged; the spinner is driven by showSpinner and hideSpinner instead.
        Log.d(TAG, "PaymentSessionListener.onCommunicatingStateChanged isCommunicating = "+isCommunicating);
    }

    @Override
    public void onError(int errorCode, @Nullable String errorMessage) {
        Log.d(TAG, "PaymentSessionListener.onError = "+errorMessage);
        // Shows the session's error message as a long toast; no other state is reset.
        Toast.makeText(this.context, errorMessage, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPaymentSessionDataChanged(@NonNull PaymentSessionData paymentSessionData) {
        Log.d(TAG, "PaymentSessionListener.onPaymentSessionDataChanged");

        // The session data holds only the selected method id, so the customer is fetched to
        // resolve that id into a card source for the label.
        CustomerSession.getInstance().retrieveCurrentCustomer(new CustomerSession.CustomerRetrievalListener() {

            @Override
            public void onCustomerRetrieved(@NonNull Customer retrievedCustomer) {
                StripePaymentActivity.this.customer = retrievedCustomer;
                // With no selected method, the label asks for a card, and on the first pass only
                // the selection screen opens on its own. After that, the user has to tap the card
                // view.
                if (StripePaymentActivity.this.paymentSession.getPaymentSessionData().getSelectedPaymentMethodId() == null || StripePaymentActivity.this.customer == null) {
                    StripePaymentActivity.this.uiCardInfoLabel.setText("Veuillez ajouter une carte pour continuer");
                    if (StripePaymentActivity.this.shouldSuggestCardCreation) {
                        StripePaymentActivity.this.shouldSuggestCardCreation = false;
                        StripePaymentActivity.this.presentPaymentMethodSelection();
                    }

                } else {
                    // Update UI to reflect selected payment
                    CustomerSource customerSource = StripePaymentActivity.this.customer.getSourceById(StripePaymentActivity.this.paymentSession.getPaymentSessionData().getSelectedPaymentMethodId());
                    StripePaymentActivity.this.displayCardInfo(customerSource);
                }
            }
            @Override
            public void onError(int errorCode, @Nullable String errorMessage) {
                Log.d(TAG, "onCustomerRetrieved error = "+errorMessage);
                // A failed customer fetch leaves the label as it was and only shows the error.
                Toast.makeText(StripePaymentActivity.this.context, errorMessage, Toast.LENGTH_LONG).show();

            }

        });

        // Enable the submit button once the payment is ready to charge
        if (paymentSessionData.isPaymentReadyToCharge() && paymentSessionData.getPaymentResult() == "incomplete") {
            Log.d(TAG, "on y est !");
            uiSubmit.setEnabled(true);
        }

    }

    /**
     * Builds a label from the source JSON. A nested "card" object supplies brand and last4, e.g.
     * brand "Visa" and last4 "4242" give "Visa 4242". Otherwise the source itself is used if its
     * "object" field equals "card" (case-insensitive). Anything else shows a fixed no-description
     * text. A missing field becomes an empty string, so only last4 gives " 4242". The brand also
     * selects the icon from the brand-to-drawable map.
     */
    private void displayCardInfo(CustomerSource source) {
        Log.d(TAG, "displayCardInfo: "+source.toString());
        JSONObject sourceJson = source.toJson();
        String text;
        if (sourceJson.has("card")) {
            JSONObject card = sourceJson.optJSONObject("card");
            text = card.optString("brand", "")+" "+card.optString("last4", "");
            Integer icon = Card.BRAND_RESOURCE_MAP.get(card.optString("brand", ""));
            Drawable myDrawable = getResources().getDrawable(icon);
            uiCardImage.setImageDrawable(myDrawable);
        } else {
            if (sourceJson.has("object") && sourceJson.optString("object").equalsIgnoreCase("card")) {
                text = sourceJson.optString("brand", "")+" "+sourceJson.optString("last4", "");
                Integer icon = Card.BRAND_RESOURCE_MAP.get(sourceJson.optString("brand", ""));
                Drawable myDrawable = getResources().getDrawable(icon);
                uiCardImage.setImageDrawable(myDrawable);
            } else {
                text = "Pas de description";
            }
        }
        uiCardInfoLabel.setText(text);
    }

    /**
     * paymentSession must already exist; the call is posted to the UI thread because it is also
     * reached from the customer retrieval callback.
     */
    private void presentPaymentMethodSelection() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                StripePaymentActivity.this.paymentSession.presentPaymentMethodSelection();
            }
        });

    }

    /*••••••••••••••••••••••••••••••••••
    PaymentCompletionProvider •• ••••••••••••••••••••••••••••••••••••••••••
    •••••••••••••••••••••••••••••••••••••••••••••*/

    @Override
    public void completePayment(@NonNull PaymentSessionData paymentSessionData, @NonNull PaymentResultListener listener) {
        // The charge uses this order and the selected method id; the callback's boolean picks
        // success or failure, and value holds the server's reply.
        Log.d(TAG, "PaymentCompletionProvider.completePayment "+paymentSessionData.getSelectedPaymentMethodId());
        Payment.payByStripe(this.context, this.order, paymentSessionData.getSelectedPaymentMethodId(), new Payment.PaymentChargeCallback() {
            @Override
            public void callback(boolean response, String value) {
                Log.d(TAG, "payByStripe callback"+value);
                if (response) {
                    Log.d(TAG, "Payment: Paiement validé");

                    Log.d(TAG, "Paiement validé");
                    // The session learns the outcome before the success screen opens, and finish
                    // removes this screen from the back stack.
                    listener.onPaymentResult(PaymentResultListener.SUCCESS);
                    Intent intent = new Intent(getApplicationContext(), SuccessPaymentActivity.class);
                    intent.putExtra("title", "Félicitations !");
                    intent.putExtra("subtitle", "Paiement validé");
                    intent.putExtra("content", "Votre CSE vous communiquera votre article rapidement.\n\n" +
                            "Vous pouvez suivre vos achats depuis l’application dans la section «\u00a0Mes commandes\u00a0».");
                    // The success screen reads the order's event for its calendar button.
                    intent.putExtra("order", StripePaymentActivity.this.order);
                    startActivity(intent);
                    StripePaymentActivity.this.finish();
                } else {
                    Log.d(TAG, "Payment: Paiement échoué");
                    String messageContent;
                    // Lecture des erreurs si elles sont disponibles
                    try {
                        // Expects value to be JSON with an "errors" array of strings, which are
                        // joined one per line, e.g. {"errors":["a","b"]} gives "a\nb". Any other
                        // shape falls back to the retry message.
                        JSONArray errors = new JSONObject(value).getJSONArray("errors");
                        ArrayList<String> lines = new ArrayList<>();
                        for (int i = 0; i < errors.length(); i++) {
                            lines.add(errors.getString(i));
                        }
                        messageContent = TextUtils.join("\n", lines);
                    } catch (JSONException e) {
                        Log.e(TAG, "Payment: Paiement échoué: impossible de parser la value");
                        messageContent = "Veuillez ré-essayer";
                    }
                    // Unlike on success, this activity stays open behind the failure screen, so
                    // the form is shown again before that screen opens.
                    hideSpinner();
                    listener.onPaymentResult(PaymentResultListener.ERROR);
                    Intent intent = new Intent(getApplicationContext(), FailPaymentActivity.class);
                    intent.putExtra("title", "Oups !");
                    intent.putExtra("subtitle", "Le paiement a échoué");
                    intent.putExtra("content", messageContent);
                    startActivity(intent);
                }
            }
        });

    }


}
