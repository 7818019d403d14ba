/*
 * A contact form that sends the typed text as a Message and then opens OupsActivity to report the
 * outcome. submit ignores empty input, swaps the form for a loader and starts an asynchronous
 * create. Its callback fills the intent's style, title and content from the result, clears the
 * input on success, starts the activity for a result with OUPS_ACTIVITY_REQUEST, and restores the
 * form. Every view change is posted through the hosting activity's runOnUiThread, because it may
 * be called from that callback. The search and logout menu items are hidden.
 */
package fr.pelvevo.ce.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import fr.pelvevo.ce.R;
import fr.pelvevo.ce.activities.OupsActivity;
import fr.pelvevo.ce.models.Message;

public class ContactFragment extends Fragment {

    /**
     * Because the activity, not the fragment, starts OupsActivity, the result comes back to the
     * host activity's onActivityResult with this code.
     */
    public static int OUPS_ACTIVITY_REQUEST = 100;

    View rootView;
    /**
     * The hosting activity, captured in onCreateView and cast to Activity for runOnUiThread and
     * startActivityForResult.
     */
    Context context;
    EditText uiInput;
    Button uiSubmit;
    ProgressBar uiProgressBar;
    RelativeLayout uiContainer;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        context = getActivity();

        rootView = inflater.inflate(R.layout.fragment_contact, container, false);

        initializeFields();

        return rootView;
    }

    private void initializeFields() {

        // Lets onPrepareOptionsMenu run for this fragment so it can hide the two menu items.
        setHasOptionsMenu(true);

        uiProgressBar = rootView.findViewById(R.id.loader);
        uiContainer = rootView.findViewById(R.id.container);
        uiInput = rootView.findViewById(R.id.contact_message_input);
        uiSubmit = rootView.findViewById(R.id.contact_submit_button);
        uiSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_logout).setVisible(false);
    }

    public void submit() {
        // Only an exactly empty string is rejected; text made only of spaces is still sent.
        if (uiInput.getText().toString().isEmpty()) {
            return;
        }

        showLoader();

        new Message(uiInput.getText().toString()).createAsync(context, new Message.MessageCreateCallback() {
            @Override
            public void callback(final boolean success, final String errorReason) {
                final Intent intent = new Intent(context, OupsActivity.class);

                if (success) {
                    intent.putExtra(OupsActivity.EXTRA_KEY_STYLE, OupsActivity.OupsActivityStyle.SUCCESS);
                    intent.putExtra(OupsActivity.EXTRA_KEY_TITLE, getString(R.string.contact_message_sent_title));
                    intent.putExtra(OupsActivity.EXTRA_KEY_CONTENT, getString(R.string.contact_message_sent_content));

                    // Le message a bien été envoyé, on vide le formulaire
                    resetForm();
                } else {
                    intent.putExtra(OupsActivity.EXTRA_KEY_STYLE, OupsActivity.OupsActivityStyle.ERROR);
                    intent.putExtra(OupsActivity.EXTRA_KEY_TITLE, getString(R.string.contact_error_title));
                    // A null reason falls back to the default error string, so the error screen
                    // still gets text.
                    String reason = errorReason != null ? errorReason : getString(R.string.contact_error_default_reason);
                    intent.putExtra(OupsActivity.EXTRA_KEY_CONTENT, reason);
                }

                ((Activity)context).startActivityForResult(intent, OUPS_ACTIVITY_REQUEST);
                // Called on both outcomes, after the result screen is started, so the form is
                // shown again when the user comes back.
                hideLoader();
            }
        });
    }

    /**
     *  Vide le formulaire. Posted to the UI thread because it is called from the send callback.
     */
    private void resetForm() {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                uiInput.setText("");
            }
        });
    }

    /**
     * INVISIBLE rather than GONE keeps the form's space in the layout, so nothing shifts while the
     * loader shows.
     */
    private void showLoader() {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                uiProgressBar.setVisibility(View.VISIBLE);
                uiContainer.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Reverses showLoader, hiding the progress bar and showing the form again with its space
     * unchanged.
     */
    private void hideLoader() {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                uiProgressBar.setVisibility(View.INVISIBLE);
                uiContainer.setVisibility(View.VISIBLE);
            }
        });
    }
}
