/*
 * Collects first name, last name, email and password, checks them locally, then calls
 * User.signupAsync. Local errors or a sign-up failure open OupsActivity with the messages; success
 * opens AccountActivationActivity for a result. When that returns RESULT_OK, the normalized email
 * and password are handed back to this activity's caller as its result and the activity finishes.
 * The form is swapped for a loader while the request runs and is shown again whenever a screen
 * started for a result returns.
 */
package fr.pelvevo.ce.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;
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

import java.util.ArrayList;

public class SignupActivity extends AppCompatActivity {

    /**
     * These views are filled by ButterKnife.bind in onCreate, and the signup button is wired to
     * submit there.
     */
    @BindView(R.id.form)
    RelativeLayout uiForm;
    @BindView(R.id.loader)
    ProgressBar uiLoader;
    @BindView(R.id.firstname_edit_text)
    EditText uiFirstname;
    @BindView(R.id.lastname_edit_text)
    EditText uiLastname;
    @BindView(R.id.email_edit_text)
    EditText uiEmail;
    @BindView(R.id.password_edit_text)
    EditText uiPassword;

    /**
     * Request codes for startActivityForResult; onActivityResult only acts on the confirmation
     * one, but any returning request re-shows the form.
     */
    public static int OUPS_ACTIVITY_REQUEST = 100;
    public static int ACCOUNT_CONFIRMATION_ACTIVITY_REQUEST = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        ButterKnife.bind(this);

        SpannableString spannableString = new SpannableString(getString(R.string.signup_activity_title));
        // The custom title font is applied only when Utils.isPelvevo() is false.
        if (!Utils.isPelvevo()) {
            spannableString.setSpan(new TypefaceSpan(this, "din_condensed_bold.otf"), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(spannableString);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The close pictogram replaces the up arrow, and onSupportNavigateUp closes the screen.
        actionBar.setHomeAsUpIndicator(R.drawable.picto_close);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (SignupActivity.ACCOUNT_CONFIRMATION_ACTIVITY_REQUEST == requestCode) {
            // The email and password are normalized exactly as in submit, so the caller gets the
            // same values that were sent at sign-up.
            if (RESULT_OK == resultCode) {
                Intent intentResult = new Intent();

                String email = uiEmail.getText().toString().trim().toLowerCase();
                String password = uiPassword.getText().toString().trim().toLowerCase();

                intentResult.putExtra("email", email);
                intentResult.putExtra("password", password);

                setResult(RESULT_OK, intentResult);
                finish();
            }
        }

        // Reached for every returning request, including the Oups screen after a failed sign-up
        // and a cancelled confirmation, so the form hidden by submit comes back.
        showForm();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @OnClick(R.id.signup_button)
    public void submit() {
        ArrayList<String> errors = checkForm();

        if (errors.size() > 0) {
            // Local errors are shown without a request code, since the form was never hidden and
            // needs no restoring.
            Intent intent = new Intent(this, OupsActivity.class);
            intent.putExtra(OupsActivity.EXTRA_KEY_STYLE, OupsActivity.OupsActivityStyle.ERROR);
            intent.putExtra(OupsActivity.EXTRA_KEY_TITLE, getString(R.string.signup_activity_form_error_title));
            String joinedErrors = TextUtils.join("\n", errors);
            intent.putExtra(OupsActivity.EXTRA_KEY_CONTENT, joinedErrors);
            startActivity(intent);
        } else {
            // hide
            hideForm();

            // prepare
            String firstname = uiFirstname.getText().toString().trim().toLowerCase();
            String lastname = uiLastname.getText().toString().trim().toLowerCase();
            // All four values are trimmed and lowercased, the password included, so "Secret1 " is
            // sent as "secret1".
            final String email = uiEmail.getText().toString().trim().toLowerCase();
            String password = uiPassword.getText().toString().trim().toLowerCase();

            // request
            User.signupAsync(this, firstname, lastname, email, password, new User.SignupCallback() {
                @Override
                public void callback(boolean success, final String error) {
                    // The screen change is moved onto the UI thread before any activity is
                    // started.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                Intent intent = new Intent(SignupActivity.this, AccountActivationActivity.class);
                                intent.putExtra(AccountActivationActivity.EXTRA_KEY_EMAIL, email);
                                // Started for a result so that onActivityResult can return the
                                // credentials once the account is confirmed.
                                startActivityForResult(intent, ACCOUNT_CONFIRMATION_ACTIVITY_REQUEST);
                            } else {
                                Intent intent = new Intent(SignupActivity.this, OupsActivity.class);
                                intent.putExtra(OupsActivity.EXTRA_KEY_STYLE, OupsActivity.OupsActivityStyle.ERROR);
                                intent.putExtra(OupsActivity.EXTRA_KEY_TITLE, getString(R.string.signup_activity_failure));
                                intent.putExtra(OupsActivity.EXTRA_KEY_CONTENT, error);
                                // Started for a result so that returning from the error screen
                                // re-shows the form.
                                startActivityForResult(intent, OUPS_ACTIVITY_REQUEST);
                            }
                        }
                    });
                }
            });
        }
    }

    private ArrayList<String> checkForm() {
        ArrayList<String> errorsArrayList = new ArrayList<>();

        // Names only need to be non-blank after trimming.
        if (uiFirstname.getText().toString().trim().length() == 0) {
            errorsArrayList.add("Le prénom est vide");
        }

        if (uiLastname.getText().toString().trim().length() == 0) {
            errorsArrayList.add("Le nom est vide");
        }

        // The email is trimmed before matching, so surrounding spaces alone do not fail it.
        if (!SignupActivity.isValidEmail(uiEmail.getText().toString().trim())) {
            errorsArrayList.add("L'email n'est pas valide");
        }

        // The length is counted after trimming, so "  abcd  " fails with 4 characters.
        if (uiPassword.getText().toString().trim().length() < 5) {
            errorsArrayList.add("Le mot de passe doit contenir au moins 5 caractères");
        }

        return errorsArrayList;
    }

    public final static boolean isValidEmail(CharSequence target) {
        // Null or empty input is rejected before the pattern is tried.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    private void showForm() {
        // Posted through runOnUiThread so either method can be called from a callback thread; on
        // the UI thread it runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                uiForm.setVisibility(View.VISIBLE);
                uiLoader.setVisibility(View.GONE);
            }
        });
    }

    private void hideForm() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                uiForm.setVisibility(View.GONE);
                uiLoader.setVisibility(View.VISIBLE);
            }
        });
    }
}
