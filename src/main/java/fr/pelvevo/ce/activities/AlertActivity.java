/*
 * Displays an Alert that arrives as a JSON string in the "alert" extra. For DISPLAY_URL the
 * WebView loads the alert value as a URL; for DISPLAY_TEXT it renders the value as HTML. Any
 * parsing failure is logged and closes the screen. Back only works when the alert allows dismissal
 * or no alert was parsed.
 */
package fr.pelvevo.ce.activities;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import fr.pelvevo.ce.R;
import fr.pelvevo.ce.models.Alert;

import org.json.JSONObject;

public class AlertActivity extends AppCompatActivity {
    private Alert alert;

    private WebView uiWebview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alert);

        this.initializeFields();

        WebSettings webSettings = uiWebview.getSettings();
        // JavaScript and zoom are enabled for any content the alert points to or contains.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        uiWebview.getSettings().setBuiltInZoomControls(true);
        uiWebview.getSettings().setSupportZoom(true);
        try {
            // The catch covers a missing extras bundle, missing or invalid JSON, and errors thrown
            // by the Alert constructor.
            String alertStringJson = getIntent().getExtras().getString("alert");

            JSONObject object = new JSONObject(alertStringJson);

            this.alert = new Alert(object);
            // Actions other than the two handled here leave the WebView blank while the screen
            // stays open.
            if (Alert.Action.DISPLAY_URL == this.alert.action) {
                uiWebview.loadUrl(this.alert.value);
            }
            if (Alert.Action.DISPLAY_TEXT == this.alert.action) {
                // With a null base URL the HTML loads as about:blank, so relative links in it do
                // not resolve.
                uiWebview.loadDataWithBaseURL(null, this.alert.value, "text/html", "utf-8", null);
            }
        } catch (Exception e) {
            Log.e("#CE", e.toString());
            this.finish();
        }
    }

    public void initializeFields() {
        uiWebview = findViewById(R.id.alert_webview);
    }

    @Override
    public void onBackPressed() {
        // A null alert means parsing failed; a non-dismissable alert turns back into a no-op.
        if (null == alert || alert.canDismiss) {
            super.onBackPressed();
        }
    }
}
