/*
 * Lets the user type a free-text message, send it, and see the outcome in OupsActivity. submit()
 * shows the loader, builds a Message from the input and calls createAsync. Its callback opens
 * OupsActivity for a result, with a success or error style, a title and content. onActivityResult
 * closes this screen when OupsActivity returns RESULT_OK for OUPS_ACTIVITY_REQUEST. For any other
 * result it brings the form back, with the typed text kept, so the user can retry. The annotated
 * view fields are only set after ButterKnife.bind in onCreate.
 */
package fr.pelvevo.ce.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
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
import fr.pelvevo.ce.models.Message;

public class ContactActivity extends AppCompatActivity {

    /**
     * showLoader and hideLoader always give this loader and the container opposite visibility.
     */
    @BindView(R.id.loader) ProgressBar uiProgressBar;
    @BindView(R.id.container) RelativeLayout uiContainer;
    @BindView(R.id.contact_message_input) EditText uiInput;

    /**
     * Request code shared between startActivityForResult in the submit callback and the check in
     * onActivityResult.
     */
    public static int OUPS_ACTIVITY_REQUEST = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        ButterKnife.bind(this);

        // Navigation
        SpannableString s = new SpannableString(getString(R.string.contact_activity_title));
        // The span covers the whole title, from 0 to its length, and is only applied when
        // Utils.isPelvevo() returns false.
        if (!Utils.isPelvevo()) {
            // Utilisation d'une typeface propre pour le titre de la navigation
            // si l'application n'est pas pour Pelvevo.
            s.setSpan(new TypefaceSpan(this, "din_condensed_bold.otf"), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        ActionBar ab = getSupportActionBar();
        ab.setTitle(s);
        ab.setDisplayHomeAsUpEnabled(true);
        // The up button is drawn as a close icon, and onSupportNavigateUp finishes the screen
        // rather than opening a parent.
        ab.setHomeAsUpIndicator(R.drawable.picto_close);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Example: a successful send opens OupsActivity, and RESULT_OK from it finishes this
        // screen too. A back press from OupsActivity normally returns RESULT_CANCELED, so
        // hideLoader shows the form again.
        if (requestCode == OUPS_ACTIVITY_REQUEST && RESULT_OK == resultCode) {
            finish();
        } else {
            hideLoader();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @OnClick(R.id.contact_submit_button)
    public void submit() {
        showLoader();
        Message message = new Message(uiInput.getText().toString());
        // The loader stays visible after the callback starts OupsActivity; only onActivityResult
        // hides it or ends the screen.
        message.createAsync(this, new Message.MessageCreateCallback() {
            @Override
            public void callback(boolean success, String errorMessage) {
                Intent intent = new Intent(ContactActivity.this, OupsActivity.class);
                if (success) {
                    intent.putExtra(OupsActivity.EXTRA_KEY_STYLE, OupsActivity.OupsActivityStyle.SUCCESS);
                    intent.putExtra(OupsActivity.EXTRA_KEY_TITLE, getString(R.string.contact_message_sent_title));
                    intent.putExtra(OupsActivity.EXTRA_KEY_CONTENT, getString(R.string.contact_message_sent_content));
                } else {
                    intent.putExtra(OupsActivity.EXTRA_KEY_STYLE, OupsActivity.OupsActivityStyle.ERROR);
                    intent.putExtra(OupsActivity.EXTRA_KEY_TITLE, getString(R.string.contact_error_title));
                    // A null errorMessage falls back to the default reason string, so the error
                    // screen always has some content.
                    String reason = errorMessage == null ? getString(R.string.contact_error_default_reason) : errorMessage;
                    intent.putExtra(OupsActivity.EXTRA_KEY_CONTENT, reason);
                }
                startActivityForResult(intent, OUPS_ACTIVITY_REQUEST);
            }
        });
    }

    /**
     * Posting through runOnUiThread lets this be called from any thread; on the UI thread it runs
     * at once.
     */
    private void showLoader() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ContactActivity.this.uiProgressBar.setVisibility(View.VISIBLE);
                ContactActivity.this.uiContainer.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void hideLoader() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ContactActivity.this.uiProgressBar.setVisibility(View.INVISIBLE);
                ContactActivity.this.uiContainer.setVisibility(View.VISIBLE);
            }
        });
    }

}
