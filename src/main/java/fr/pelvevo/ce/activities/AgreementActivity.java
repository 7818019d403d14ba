/*
 * Shows the terms agreement page from the configured service in a WebView and records acceptance
 * on the current user. A loader hides the page and the accept button until the page finishes
 * loading. Accepting saves optin_agreement=true and closes the screen when the save callback
 * arrives, whatever its result, or at once if building the JSON fails. Back is disabled, so
 * accepting is the only way out. Links in the page never navigate inside the WebView: mailto links
 * go to ACTION_SENDTO and everything else goes to ACTION_VIEW.
 */
package fr.pelvevo.ce.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import fr.pelvevo.ce.R;
import fr.pelvevo.ce.core.Utils;
import fr.pelvevo.ce.extras.TypefaceSpan;
import fr.pelvevo.ce.models.User;

import java.util.ArrayList;

import okhttp3.HttpUrl;

import org.json.JSONException;
import org.json.JSONObject;

public class AgreementActivity extends AppCompatActivity {
    @BindView(R.id.agreement_webview)
    WebView uiWebview;
    @BindView(R.id.agreement_loader)
    View uiLoader;
    @BindView(R.id.agreement_submit)
    Button uiSubmit;
    @BindView(R.id.toolbar)
    Toolbar uiToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_agreement);

        ButterKnife.bind(this);

        setNavTitle();

        loadAgreement();
    }

    private void setNavTitle() {
        SpannableString s = new SpannableString(getString(R.string.title_activity_agreement));

        if (!Utils.isPelvevo()) {
            s.setSpan(new TypefaceSpan(this, "din_condensed_bold.otf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // The toolbar must be installed as the action bar before getSupportActionBar is used, or
        // that call returns null.
        setSupportActionBar(uiToolbar);
        getSupportActionBar().setTitle(s);
    }

    private void loadAgreement() {
        // The accept button stays hidden until onPageFinished, so it cannot be tapped before the
        // agreement text is visible.
        this.showLoader();

        this.uiWebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is handed to another app and true is returned, so the agreement page
                // itself is never replaced.
                if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));

                    startActivity(intent);
                }
                else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }

                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Reveals both the page and the accept button.
                AgreementActivity.this.hideLoader();
            }
        });

        // Get the URL
        HttpUrl url = User.getCurrentConfig(this)
                .getService()
                .getBaseUrl()
                .addPathSegments("ce")
                .addPathSegments("agreement")
                .build();

        // The URL is the service base URL with the path segments ce and agreement appended.
        Log.i("#CE", "url = " + url.toString());
        this.uiWebview.loadUrl(url.toString());
    }

    private void showLoader() {
        this.uiLoader.setVisibility(View.VISIBLE);
        this.uiWebview.setVisibility(View.GONE);
        this.uiSubmit.setVisibility(View.GONE);
    }

    private void hideLoader() {
        this.uiLoader.setVisibility(View.GONE);
        this.uiWebview.setVisibility(View.VISIBLE);
        this.uiSubmit.setVisibility(View.VISIBLE);
    }

    /**
     * Back presses are swallowed entirely, including system back, so the user must accept to
     * leave.
     */
    @Override
    public void onBackPressed() {
        return;
    }

    @OnClick(R.id.agreement_submit) public void submit() {
        // Showing the loader hides the accept button again, which prevents a second submission
        // while the save is pending.
        this.showLoader();

        try {
            JSONObject o = new JSONObject();

            o.put("optin_agreement", true);

            // Send the new cgu state to the server
            User.getCurrentUser(this).saveAsync(this, o, new User.saveAsyncCallback() {
                @Override
                public void callback(boolean result, ArrayList<String> errorMessages) {
                    // The result and errorMessages are not inspected; the screen closes after any
                    // response.
                    AgreementActivity.this.finish();
                }
            });
        }
        catch (JSONException e) {
            // If the JSON cannot be built, the screen closes without saving anything.
            this.finish();
        }
    }
}
