/*
 * Signs a user in with email and password and, on success, opens MenuActivity. connectUser hides
 * the form behind a loader and calls User.loginAsync. Its callback does one of three things: it
 * opens MenuActivity and resets the form, sends a not-yet-activated account to
 * AccountActivationActivity, or shows the form again with an error toast. Signup and account
 * activation are started for a result. onActivityResult then retries the login with the
 * credentials returned by signup, or with the ones still typed in the form. A long press on the
 * logo opens a dialog that reads and changes the current instance stored by User.
 */
package fr.pelvevo.ce.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import fr.pelvevo.ce.R;
import fr.pelvevo.ce.core.Utils;
import fr.pelvevo.ce.models.AccountNotActivatedException;
import fr.pelvevo.ce.models.User;

public class LoginActivity extends AppCompatActivity {

    // Variables
    // =========================================================================
    public static int SIGNUP_ACTIVITY_REQUEST = 100;
    public static int ACCOUNT_CONFIRMATION_ACTIVITY_REQUEST = 101;
    private Context context;

    // View
    // =========================================================================
    private Button login_connection_button;
    private Button signup_button;
    private EditText uiLogin, uiPassword;
    private View uiForm, uiLoader;
    private ImageView uiLogo;

    // Lifecycle
    // =========================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is resolved by its "type/name" string within this package at runtime; a name
        // that does not exist yields 0.
        setContentView(getResources().getIdentifier(
                "layout/activity_login_pelvevo",
                null,
                getPackageName()));

        context = this;
        initializeFields();
        // The screen starts with the form visible and the loader gone.
        showForm();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Example: SignupActivity returns RESULT_OK with "email" and "password" extras, which go
        // straight to connectUser. A cancelled signup does nothing, and the form stays visible
        // because no login was started.
        if (SIGNUP_ACTIVITY_REQUEST == requestCode) {
            if (RESULT_OK == resultCode) {
                connectUser(data.getStringExtra("email"), data.getStringExtra("password"));
            }
        } else if (ACCOUNT_CONFIRMATION_ACTIVITY_REQUEST == requestCode) {
            if (RESULT_OK == resultCode) {
                // hideForm does not clear the fields, so after activation the same typed
                // credentials are tried again.
                connectUser(uiLogin.getText().toString(), uiPassword.getText().toString());
            } else {
                showForm();
            }
        } else {
            // Any other request code just restores the form.
            showForm();
        }
    }

    // Initialization
    // =========================================================================
    private void initializeFields() {
        login_connection_button = findViewById(R.id.login_connection_button);
        signup_button = findViewById(R.id.login_signup_button);
        uiLogin = findViewById(R.id.login_username_edit_text);
        uiPassword = findViewById(R.id.login_password_edit_text);
        uiForm = findViewById(R.id.login_form);
        uiLoader = findViewById(R.id.login_loader);
        uiLogo = findViewById(R.id.login_logo);

        login_connection_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String login = uiLogin.getText().toString();
                String password = uiPassword.getText().toString();

                // Only emptiness is checked, so a whitespace-only value passes. Example: login "a"
                // with password "" fails, while both non-empty go through.
                if (isFormCompliant()) {
                    connectUser(login, password);
                } else {
                    Toast.makeText(context, "Identifiants incorrects", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The inflated layout may have no signup button, so it is only wired when found.
        if (signup_button != null) {
            signup_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(LoginActivity.this, SignupActivity.class);
                    startActivityForResult(intent, SIGNUP_ACTIVITY_REQUEST);
                }
            });
        }

        uiLogo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showInstancePopup();
                // Returning false reports the long press as not consumed.
                return false;
            }
        });
    }

    // Authentication
    // =========================================================================
    private void connectUser(final String email, final String password) {

        // The loader stays up for the whole request; every callback path either shows the form or
        // leaves the screen.
        hideForm();

        User.loginAsync(this, email, password, new User.LoginCallback() {
            @Override
            public void callback(boolean success, final User user, final Exception e) {

                // A failed call and a success without a user are both handled as a failure.
                if (!success || (user == null)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("#CE", "login echec");
                            // instanceof is false for a null exception, so that case takes the
                            // else branch, with the message used when the server gives none.
                            if (e instanceof AccountNotActivatedException) {
                                Intent intent = new Intent(LoginActivity.this, AccountActivationActivity.class);
                                intent.putExtra(AccountActivationActivity.EXTRA_KEY_EMAIL, email);
                                startActivityForResult(intent, ACCOUNT_CONFIRMATION_ACTIVITY_REQUEST);
                            } else {
                                showForm();
                                Toast.makeText(context, e != null ? e.toString() : "Erreur serveur", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    return;
                }

                Log.i("#CE", "login success, user.objectId = " + user.objectId);
                // The push id is updated off the UI thread, before switching to it for navigation.
                Utils.updateOneSignalId(LoginActivity.this);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(context, MenuActivity.class);
                        startActivity(intent);
                        // LoginActivity is not finished, so backing out of MenuActivity returns to
                        // an empty, visible form.
                        clearForm();
                        showForm();
                        Toast.makeText(getApplicationContext(), getString(R.string.login_success), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    // Internal
    // =========================================================================
    private boolean isFormCompliant() {

        // Each empty field sets the flag to false. Example: login "a" with password "" returns
        // false.
        boolean isCompliant = true;

        if (uiLogin.getText().length() == 0) isCompliant = false;
        if (uiPassword.getText().length() == 0) isCompliant = false;

        return isCompliant;
    }

    private void hideForm() {
        uiForm.setVisibility(View.GONE);
        uiLoader.setVisibility(View.VISIBLE);
    }

    private void showForm() {
        uiForm.setVisibility(View.VISIBLE);
        uiLoader.setVisibility(View.GONE);
    }

    private void clearForm() {
        uiLogin.setText("");
        uiPassword.setText("");
    }

    private void showInstancePopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Instance");

        // Set up the input
        final EditText input = new EditText(this);
        // Plain text input
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // The field is prefilled with the current instance so it can be edited rather than
        // retyped.
        input.setText(User.getCurrentInstance(context));
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String instance = input.getText().toString();
                // OK stores the text exactly as typed, even when empty; Cancel keeps the previous
                // instance.
                User.setCurrentInstance(LoginActivity.this, instance);
            }
        });
        builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();

    }
}
