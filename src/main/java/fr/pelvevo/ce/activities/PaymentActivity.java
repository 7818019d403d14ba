package fr.pelvevo.ce.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import fr.pelvevo.ce.R;
import fr.pelvevo.ce.models.Order;
import fr.pelvevo.ce.models.OrderHistoryItem;
import fr.pelvevo.ce.models.User;

import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;

public class PaymentActivity extends AppCompatActivity {
    private Context context;
    private Order order;
    @BindView(R.id.toolbar)
    Toolbar uiToolbar;
    private ProgressBar uiProgressBar;
    private WebView uiWebview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        ButterKnife.bind(this);
        setSupportActionBar(uiToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        context = this;
        // The "order" extra is required, because objectId is read on the next lines.
        order = (Order) getIntent().getSerializableExtra("order");

        Log.i("#CE", "Payment: order #"+order.objectId);

        uiProgressBar = findViewById(R.id.payment_progress_bar);
        uiWebview = findViewById(R.id.payment_webview);
        // JavaScript is enabled so the payment form page can run its scripts.
        uiWebview.getSettings().setJavaScriptEnabled(true);

        uiWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showSpinner();
                // This URL prefix signals that the form flow has ended. The load itself is not
                // stopped; only the history check is started.
                if (url.startsWith("http://payment_completed")) {
                    checkTransaction();
                }
            }

            public void onPageFinished(WebView view, String url) {
                Log.d("#CE", "onPageFinished url = "+url);
                hideSpinner();
            }
        });

        // getBaseUrl() hands back a builder. addPathSegments splits on slashes, so an objectId of
        // 42 adds the three segments payments, form and 42.
        HttpUrl.Builder host = User.getCurrentConfig(context).getService().getBaseUrl();
        HttpUrl url = host.addPathSegments("payments/form/" + order.objectId).build();
        Log.i("#CE", "url = " + url.toString());

        uiWebview.loadUrl(url.toString());
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showSpinner() {
        // runOnUiThread runs at once when already on the UI thread and posts otherwise, so both
        // helpers may be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                uiProgressBar.setVisibility(View.VISIBLE);
                uiWebview.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void hideSpinner() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                uiProgressBar.setVisibility(View.INVISIBLE);
                uiWebview.setVisibility(View.VISIBLE);
            }
        });
    }

    private void checkTransaction() {
        order.fetchHistory(context, new Order.FetchHistoryCallback() {
            @Override
            public void callback(boolean success, ArrayList<String> error, List<OrderHistoryItem> historyList) {
                // When the fetch fails, nothing is opened and the user stays on the WebView.
                if (success) {
                    // Paiement validé
                    int lastState = historyList.size() > 0 ? historyList.get(historyList.size() - 1).state : -1;
                    // Example: a history whose last entry has state OrderStatePaid or
                    // OrderStateDelivered opens the success screen; any earlier or other final
                    // state opens the failure screen.
                    if (historyList.size() > 0 && (Order.OrderStatePaid == lastState || Order.OrderStateDelivered == lastState)) {

                        Log.d("#CE", "Payment: Paiement validé");

                        Log.d("#CE", "Paiement validé");
                        Intent intent = new Intent(PaymentActivity.this.getApplicationContext(), SuccessPaymentActivity.class);
                        intent.putExtra("title", "Félicitations !");
                        intent.putExtra("subtitle", "Paiement validé");
                        intent.putExtra("content", "Votre CSE vous communiquera votre article rapidement.\n\nVous pouvez suivre vos achats depuis l\u2019application dans la section \u00ab\u00a0Mes commandes\u00a0\u00bb.");
                        intent.putExtra("order", order);
                        startActivity(intent);
                        // Finishing here means back from the success screen does not return to the
                        // payment form.
                        finish();
                    }
                    // Paiement refusé
                    else {
                        Log.d("#CE", "Payment: Paiement échoué");

                        Intent intent = new Intent(PaymentActivity.this.getApplicationContext(), FailPaymentActivity.class);
                        intent.putExtra("title", "Oups !");
                        intent.putExtra("subtitle", "Le paiement a échoué");
                        intent.putExtra("content", "Veuillez ré-essayer");
                        // This activity is not finished here, so closing the failure screen
                        // returns to the WebView.
                        startActivity(intent);
                    }
                }
            }
        });
    }
}
