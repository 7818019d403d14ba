/*
 * Robolectric tests that drive the account screens end to end: launch and app check, login,
 * instance choice, sign-up, activation, terms and the main menu. Each test acts on real activities
 * through JobTestBase helpers. It edits the fake server's records in server.data to choose the
 * answers and reads server.calls to see which requests went out. Asynchronous work is awaited with
 * waitUntil or idle before the test asserts on started intents, toasts, dialogs, preferences or
 * server records.
 */
package fr.pelvevo.ce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.onesignal.OneSignal;

import fr.pelvevo.ce.activities.AccountActivationActivity;
import fr.pelvevo.ce.activities.AgreementActivity;
import fr.pelvevo.ce.activities.AlertActivity;
import fr.pelvevo.ce.activities.LoginActivity;
import fr.pelvevo.ce.activities.MenuActivity;
import fr.pelvevo.ce.activities.OupsActivity;
import fr.pelvevo.ce.activities.SignupActivity;
import fr.pelvevo.ce.activities.SplashScreenActivity;
import fr.pelvevo.ce.fragments.ArticlesFragment;
import fr.pelvevo.ce.fragments.ContactFragment;
import fr.pelvevo.ce.fragments.EventsFragment;
import fr.pelvevo.ce.fragments.OrderListController;
import fr.pelvevo.ce.fragments.SettingsFragment;
import fr.pelvevo.ce.models.User;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 9: launch, app check, user status, log in, instance, sign up, activation, terms, menu. */
public class AccountJobsTest extends JobTestBase {

    /** Plays the app going to background and coming back on the given activity. */
    private void backgroundAndReturn(android.app.Activity activity) {
        // TRIM_MEMORY_UI_HIDDEN is the platform's signal that all of the app's UI went to
        // background. Pausing and resuming the activity's controller then plays the return to the
        // foreground.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        controllers.get(activity).pause().resume();
    }

    /**
     * Sets what the next GET /v1/app/check answers: the action, its value and whether it may be
     * dismissed, with latest_version fixed at "3.0".
     */
    private void appCheckRule(String action, String value, boolean canDismiss) throws Exception {
        server.data.getJSONObject("app_check").put("latest_version", "3.0").put("action", action)
                .put("value", value).put("can_dismiss", canDismiss);
    }

    /**
     * A stored session survives a relaunch: starting the splash screen again goes straight to the
     * menu without a new login.
     */
    @Test
    public void job1_launchRoutesToLoginThenToMenuOnceLoggedIn() {
        LoginActivity login = submitLogin(ALICE, "alice123");
        assertNotNull(login.findViewById(R.id.login_connection_button));
        next(MenuActivity.class);

        start(SplashScreenActivity.class, null);
        next(MenuActivity.class);
    }

    @Test
    public void job2_appCheckAtLaunchAndOnReturnFromBackground() throws Exception {
        LoginActivity login = launchToLogin();
        waitUntil("the launch check", () -> server.calls.contains("GET /v1/app/check"));
        // idle lets the answer be handled on the main thread. The rule in place answers NONE, so
        // no activity is started.
        idle();
        assertNull("NONE starts nothing", shadowOf(app).getNextStartedActivity());

        appCheckRule("OPEN_URL", "https://store.example/ce", true);
        backgroundAndReturn(login);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://store.example/ce", view.getDataString());

        // The '%' and '#' in the text check that the HTML reaches the WebView unchanged through
        // loadDataWithBaseURL.
        appCheckRule("DISPLAY_TEXT", "<p>Mise à jour obligatoire à 100 % : version #3</p>", false);
        backgroundAndReturn(login);
        AlertActivity alert = next(AlertActivity.class);
        WebView web = alert.findViewById(R.id.alert_webview);
        assertEquals("<p>Mise à jour obligatoire à 100 % : version #3</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        // With can_dismiss false, back must leave the alert open.
        alert.onBackPressed();
        assertFalse("back is blocked when the alert cannot be dismissed", alert.isFinishing());
    }

    @Test
    public void job2_displayUrlCanBeDismissedAndExitEndsTheProcess() throws Exception {
        appCheckRule("DISPLAY_URL", "https://ce.example/nouveautes", true);
        LoginActivity login = launchToLogin();
        AlertActivity alert = next(AlertActivity.class);
        assertEquals("https://ce.example/nouveautes", shadowOf((WebView) alert.findViewById(R.id.alert_webview)).getLastLoadedUrl());
        alert.onBackPressed();
        assertTrue(alert.isFinishing());

        appCheckRule("EXIT", "", false);
        // The dismissed alert is paused and stopped first, so it is no longer on screen when the
        // login screen returns and meets the EXIT rule.
        controllers.get(alert).pause().stop();
        backgroundAndReturn(login);
        // ShadowProcess records the kill instead of performing it, so the test can poll for it.
        waitUntil("the process to be killed", () -> ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void job3_userStatusOpensTheTermsOrForcesLogout() throws Exception {
        // Bruno's record makes the terms screen open once the login screen stops, after the menu
        // has started.
        LoginActivity login = submitLogin(BRUNO, "bruno123");
        MenuActivity menu = next(MenuActivity.class);
        stop(login);
        AgreementActivity agreement = next(AgreementActivity.class);

        // With optin_agreement set to "1", force_logout "1" is the rule left to act on the next
        // return.
        serverUser(2).put("optin_agreement", "1").put("force_logout", "1");
        stop(agreement);
        backgroundAndReturn(menu);
        Intent splash = nextStarted();
        assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK drops the menu and the rest of the task, so back cannot lead to
        // a screen of the logged-out session.
        assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(User.isLoggedIn(app));
    }

    /** Only "1" counts as a set flag; an unreadable status is reported as a failure. */
    @Test
    public void userStatusParsing() throws Exception {
        loginAs(ALICE, "alice123");
        AtomicReference<String> result = new AtomicReference<>();
        // The result reads as "success logout state agreed".
        User.StatusCallback callback = (success, logout, state, agreed) -> result.set(success + " " + logout + " " + state + " " + agreed);

        serverUser(1).put("force_logout", "true").put("state", "0").put("optin_agreement", "1");
        User.getStatusAsync(app, callback);
        waitUntil("the status", () -> result.get() != null);
        // force_logout "true" is not "1", so logout is false. state "0" gives 0, and
        // optin_agreement "1" gives true.
        assertEquals("true false 0 true", result.get());

        result.set(null);
        serverUser(1).put("force_logout", "1").put("state", "en attente");
        User.getStatusAsync(app, callback);
        waitUntil("the status", () -> result.get() != null);
        // state "en attente" cannot be read, so success is false and every other field stays at
        // its default, even though force_logout is now "1".
        assertEquals("false false 0 false", result.get());
    }

    @Test
    public void job4_logInStoresTheSessionAndSavesThePushId() throws Exception {
        loginAs(ALICE, "alice123");
        assertEquals(app.getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
        SharedPreferences prefs = app.getSharedPreferences("User", Context.MODE_PRIVATE);
        assertEquals(1, new JSONObject(prefs.getString("user", "{}")).getInt("object_id"));
        assertTrue(prefs.getString("config", "").contains("CE Pelvevo"));
        String pushId = OneSignal.getDeviceState().getUserId();
        // The push id reaches the server in the background after login, so the test polls the
        // record. getString throws until onesignal_id exists, which is why the exception is
        // caught.
        waitUntil("the push id on the server", () -> {
            try {
                return pushId.equals(serverUser(1).getString("onesignal_id"));
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void loginErrorBranches() {
        LoginActivity login = launchToLogin();
        type(login, R.id.login_username_edit_text, ALICE);
        // With the password left empty, the form is refused on the device: a toast appears and no
        // login request is sent.
        click(login, R.id.login_connection_button);
        assertEquals("Identifiants incorrects", ShadowToast.getTextOfLatestToast());
        assertFalse(server.calls.contains("POST /v1/users/login"));

        type(login, R.id.login_password_edit_text, "mauvais");
        click(login, R.id.login_connection_button);
        // A wrong password is refused by the server. Its message appears in the toast and the form
        // stays visible for another try.
        waitUntil("the refusal", () -> toast().contains("Email ou mot de passe incorrect"));
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());

        type(login, R.id.login_username_edit_text, CHLOE);
        type(login, R.id.login_password_edit_text, "chloe123");
        click(login, R.id.login_connection_button);
        // Chloe's account is not activated, so login leads to the activation screen, which
        // receives her email as an extra.
        assertEquals(CHLOE, next(AccountActivationActivity.class).getIntent().getStringExtra(AccountActivationActivity.EXTRA_KEY_EMAIL));
    }

    /**
     * Depth-first search for the first EditText in a view tree, returning null when there is none.
     * It reaches the instance dialog's input by type, since the test has no id for it.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void job5_instancePopupStoresTheInstanceSentAtLogin() {
        LoginActivity login = launchToLogin();
        // A long press on the logo opens the instance dialog, prefilled here with "fr.pelvevo.ce".
        login.findViewById(R.id.login_logo).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = findEditText(dialog.getWindow().getDecorView());
        assertEquals("fr.pelvevo.ce", input.getText().toString());
        input.setText("autre.ce");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle lets the button's handler finish before the stored instance is read.
        idle();
        assertEquals("autre.ce", User.getCurrentInstance(app));

        type(login, R.id.login_username_edit_text, ALICE);
        type(login, R.id.login_password_edit_text, "alice123");
        click(login, R.id.login_connection_button);
        // The login request now carries "autre.ce", which the fake server does not know, so it
        // refuses with that name.
        waitUntil("the refusal", () -> toast().contains("Instance inconnue : autre.ce"));
    }

    /**
     * Fills the four sign-up fields from the login screen and submits them. It returns the sign-up
     * activity so its result can be handed back later.
     */
    private SignupActivity openSignup(LoginActivity login, String first, String last, String email, String password) {
        click(login, R.id.login_signup_button);
        SignupActivity signup = next(SignupActivity.class);
        type(signup, R.id.firstname_edit_text, first);
        type(signup, R.id.lastname_edit_text, last);
        type(signup, R.id.email_edit_text, email);
        type(signup, R.id.password_edit_text, password);
        click(signup, R.id.signup_button);
        return signup;
    }

    @Test
    public void job6_signUpThenActivateThenLoggedIn() throws Exception {
        LoginActivity login = launchToLogin();
        SignupActivity signup = openSignup(login, "Dora", "Roux", "Dora@CE-pelvevo.example", "dora1");
        AccountActivationActivity activation = next(AccountActivationActivity.class);
        // The new account is read as the fourth entry of the users array.
        JSONObject dora = server.data.getJSONArray("users").getJSONObject(3);
        // The mixed-case email is stored in lower case, and the account starts out not activated.
        assertEquals("dora@ce-pelvevo.example", dora.getString("email"));
        assertFalse(dora.getBoolean("activated"));

        // Types the code the server generated, as a user would copy it from the mail.
        type(activation, R.id.code, dora.getString("activation_code"));
        click(activation, R.id.submit_button);
        waitUntil("the activation", activation::isFinishing);
        // Results are handed back one by one: activation to sign-up, which then finishes, and
        // sign-up to login, which goes on to the menu.
        returnResult(signup, activation);
        assertTrue(signup.isFinishing());
        returnResult(login, signup);
        next(MenuActivity.class);
    }

    @Test
    public void signUpFormRulesAndRefusal() {
        LoginActivity login = launchToLogin();
        // Every field fails at once. A blank first name counts as empty, and " abcd " has six
        // characters yet is refused as shorter than five, so it is measured after trimming to
        // four.
        openSignup(login, " ", "", "pas-un-email", " abcd ");
        OupsActivity oups = next(OupsActivity.class);
        // The messages are joined with line breaks in field order.
        assertEquals("Le prénom est vide\nLe nom est vide\nL'email n'est pas valide\n"
                + "Le mot de passe doit contenir au moins 5 caractères", ((android.widget.TextView) oups.findViewById(R.id.oups_content)).getText().toString());
        assertFalse(server.calls.contains("POST /v1/users/signup"));

        // A valid form for an existing email passes the checks on the device, and the server's
        // refusal appears on the error screen.
        openSignup(login, "Alice", "Martin", ALICE, "alice123");
        oups = next(OupsActivity.class);
        assertEquals(app.getString(R.string.signup_activity_failure), ((android.widget.TextView) oups.findViewById(R.id.oups_title)).getText().toString());
        assertEquals("Un compte existe déjà pour " + ALICE, ((android.widget.TextView) oups.findViewById(R.id.oups_content)).getText().toString());
    }

    @Test
    public void job7_activationRefusesABadCodeAndAcceptsTheMailedOne() {
        LoginActivity login = submitLogin(CHLOE, "chloe123");
        AccountActivationActivity closed = next(AccountActivationActivity.class);
        // The toolbar's home button closes activation without a code and brings back the login
        // form.
        assertTrue(shadowOf(closed).clickMenuItem(android.R.id.home));
        returnResult(login, closed);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());

        click(login, R.id.login_connection_button);
        AccountActivationActivity activation = next(AccountActivationActivity.class);
        // A wrong code is refused and shown on the error screen, while the activation screen stays
        // open for another try.
        type(activation, R.id.code, "000000");
        click(activation, R.id.submit_button);
        OupsActivity oups = next(OupsActivity.class);
        assertEquals("Code d'activation invalide", ((android.widget.TextView) oups.findViewById(R.id.oups_content)).getText().toString());

        type(activation, R.id.code, "246810");
        click(activation, R.id.submit_button);
        // The accepted code finishes activation with RESULT_OK, and handing that result back lets
        // login open the menu.
        waitUntil("the activation", activation::isFinishing);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(activation).getResultCode());
        returnResult(login, activation);
        next(MenuActivity.class);
    }

    @Test
    public void job8_acceptingTheTermsSavesThemOnTheUser() throws Exception {
        LoginActivity login = submitLogin(BRUNO, "bruno123");
        next(MenuActivity.class);
        stop(login);
        AgreementActivity agreement = next(AgreementActivity.class);
        WebView web = agreement.findViewById(R.id.agreement_webview);
        assertEquals("http://localhost:8080/v1/ce/agreement", shadowOf(web).getLastLoadedUrl());
        // Robolectric's WebView loads nothing, so the test fires onPageFinished by hand, after
        // which the accept button must be visible.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, agreement.findViewById(R.id.agreement_submit).getVisibility());

        click(agreement, R.id.agreement_submit);
        waitUntil("the agreement to close", agreement::isFinishing);
        // Accepting stores optin_agreement "1" on Bruno's server record.
        assertEquals("1", serverUser(2).getString("optin_agreement"));
    }

    /**
     * idle first, so pending fragment transactions are committed before the container is queried.
     */
    private Fragment shownFragment(MenuActivity menu) {
        idle();
        return menu.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void job9_menuTitleTabsSearchAndLogout() {
        MenuActivity menu = loginAs(ALICE, "alice123");
        // The toolbar title comes from the stored config, which job4 found to contain "CE
        // Pelvevo".
        assertEquals("CE Pelvevo", ((Toolbar) menu.findViewById(R.id.toolbar)).getTitle().toString());
        BottomNavigationView tabs = menu.findViewById(R.id.bottomNavigationView);
        assertTrue(shownFragment(menu) instanceof EventsFragment);

        // The search action swaps the categories list for the search bar, and a second press
        // brings the list back.
        shadowOf(menu).clickMenuItem(R.id.action_search);
        View fragmentView = shownFragment(menu).getView();
        assertEquals(View.VISIBLE, fragmentView.findViewById(R.id.fragment_event_search_view_linear).getVisibility());
        assertEquals(View.INVISIBLE, fragmentView.findViewById(R.id.list_view_categories).getVisibility());
        shadowOf(menu).clickMenuItem(R.id.action_search);
        assertEquals(View.VISIBLE, fragmentView.findViewById(R.id.list_view_categories).getVisibility());

        tabs.setSelectedItemId(R.id.tab_orders);
        assertTrue(shownFragment(menu) instanceof OrderListController);
        tabs.setSelectedItemId(R.id.tab_articles);
        assertTrue(shownFragment(menu) instanceof ArticlesFragment);
        tabs.setSelectedItemId(R.id.tab_contact);
        assertTrue(shownFragment(menu) instanceof ContactFragment);
        tabs.setSelectedItemId(R.id.tab_settings);
        assertTrue(shownFragment(menu) instanceof SettingsFragment);

        // Logout asks for confirmation first. The session lasts until the positive button is
        // pressed, then the menu finishes and the app goes through the splash screen to login.
        shadowOf(menu).clickMenuItem(R.id.action_logout);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(User.isLoggedIn(app));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(User.isLoggedIn(app));
        assertTrue(menu.isFinishing());
        next(SplashScreenActivity.class);
        next(LoginActivity.class);
    }
}
