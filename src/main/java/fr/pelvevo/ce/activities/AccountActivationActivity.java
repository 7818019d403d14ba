/*
 * Screen that takes an account activation code for the email passed in its launch intent and
 * submits both through User.activateAccountAsync. Submitting swaps the form for a loader. On
 * success the screen sets RESULT_OK and closes. On failure it opens OupsActivity with the server
 * message, and when that screen returns, onActivityResult shows the form again so the user can
 * retry. The close button in the action bar finishes without setting a result, so the caller sees
 * the default cancelled result.
 */
package fr.pelvevo.ce.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import fr.pelvevo.ce.R;
import fr.pelvevo.ce.core.Utils;
import fr.pelvevo.ce.extras.TypefaceSpan;
import fr.pelvevo.ce.models.User;

public class AccountActivationActivity extends AppCompatActivity {
    // Keys for intents
    public static String EXTRA_KEY_EMAIL = "email";
    /**
     * Request code for the OupsActivity error screen; onActivityResult does not check it, so any
     * returning activity restores the form.
     */
    public static int OUPS_ACTIVITY_REQUEST = 100;

    // Fields
    private String email;

    // UI
    @BindView(R.id.form)
    RelativeLayout uiForm;
    @BindView(R.id.loader)
    ProgressBar uiLoader;
    @BindView(R.id.code)
    EditText uiCode;

    /**
     * The launching intent must carry extras containing EXTRA_KEY_EMAIL; that email is read once
     * here and reused by every submit.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_activation);

        ButterKnife.bind(this);

        SpannableString s = new SpannableString(getString(R.string.account_confirmation_activity_title));

        if (!Utils.isPelvevo()) {
            // The span runs from 0 to the full length, so the custom font covers the whole title,
            // and only when Utils.isPelvevo() is false.
            s.setSpan(new TypefaceSpan(this, "din_condensed_bold.otf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Title and close button
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is only non-null when the activity theme supplies an action bar,
        // which this code requires.
        actionBar.setTitle(s);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.picto_close);

        this.email = getIntent().getExtras().getString(EXTRA_KEY_EMAIL);
    }

    /**
     * Every returning result, whatever its request or result code, brings the form back, undoing
     * the hideForm done in submit.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        showForm();
    }

    /**
     * The up button is drawn as a close picto; finishing here sends back the default cancelled
     * result because setResult is never called on this path.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();

        return true;
    }

    /**
     * Surrounding whitespace is removed, so an entry of " 1234 " is sent as "1234".
     */
    private String getCode() {
        return this.uiCode.getText().toString().trim();
    }

    /**
     * The form is hidden before the request starts and stays hidden until OupsActivity returns or
     * the screen finishes.
     */
    @OnClick(R.id.submit_button) public void submit() {
        this.hideForm();

        User.AccountActivationCallback callback = new User.AccountActivationCallback() {
            @Override
            public void callback(boolean result, String message) {
                // On success the caller receives RESULT_OK and this screen closes; the form is
                // never shown again.
                if (result) {
                    setResult(Activity.RESULT_OK);
                    finish();                }
                else {
                    Intent oupsIntent = new Intent(AccountActivationActivity.this, OupsActivity.class);
                    oupsIntent.putExtra(OupsActivity.EXTRA_KEY_STYLE, OupsActivity.OupsActivityStyle.ERROR);
                    oupsIntent.putExtra(OupsActivity.EXTRA_KEY_TITLE, getString(R.string.account_confirmation_error_title));
                    oupsIntent.putExtra(OupsActivity.EXTRA_KEY_CONTENT, message);

                    // Started for a result so that closing the error screen triggers
                    // onActivityResult and the form reappears.
                    startActivityForResult(oupsIntent, OUPS_ACTIVITY_REQUEST);
                }
            }
        };

        // Start activation
        User.activateAccountAsync(this, this.email, this.getCode(), callback);
    }

    /**
     * runOnUiThread lets showForm and hideForm be called from any thread; on the main thread the
     * runnable runs immediately.
     */
    private void showForm() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                uiForm.setVisibility(View.VISIBLE);
                uiLoader.setVisibility(View.GONE);
            }
        });
    }

    private void hideForm() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                uiForm.setVisibility(View.GONE);
                uiLoader.setVisibility(View.VISIBLE);
            }
        });
    }
}
