/*
 * Launches the app up to the login screen through launchToLogin and prints its visible texts. When
 * the email property is set, it also submits the credentials and waits for the form to show again.
 * It then prints either the toast, if no activity was started, or the next screen once the
 * catalogue request has been seen. Printing walks the view tree recursively.
 */
package fr.pelvevo.ce;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import fr.pelvevo.ce.activities.LoginActivity;

import org.junit.Test;

/**
 * The app's start, as its host runs it here (kept out of the test run): the stand-in CE server,
 * then MainApplication and SplashScreenActivity from the manifest; prints the screen reached.
 * mvn -q test -Dtest=Start [-Demail=... -Dpassword=...] also logs in from that screen.
 */
public class Start extends JobTestBase {

    @Test
    public void start() {
        LoginActivity login = launchToLogin();
        print(login);
        String email = System.getProperty("email");
        if (email != null) {
            type(login, R.id.login_username_edit_text, email);
            type(login, R.id.login_password_edit_text, System.getProperty("password", ""));
            click(login, R.id.login_connection_button);
            // The form becoming visible again is the sign that the login answer has been handled.
            waitUntil("the login answer", () -> login.findViewById(R.id.login_form).getVisibility() == View.VISIBLE);
            // A failed login starts no activity and shows a toast instead.
            Activity reached = shadowNext();
            if (reached == null) {
                System.out.println("Toast: " + toast());
            } else {
                // Waiting for the catalogue request lets the first tab load before its screen is
                // printed.
                waitUntil("the first tab", () -> server.calls.contains("GET /v1/events/catalogue"));
                print(reached);
            }
        }
    }

    /**
     * Robolectric only records started intents, so the activity named in the next intent is built
     * here with that intent; this returns null if nothing was started.
     */
    private Activity shadowNext() {
        android.content.Intent intent = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
        if (intent == null) return null;
        try {
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static void print(Activity activity) {
        System.out.println("==== Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "");
        System.out.println("====");
    }

    /**
     * Invisible views are skipped together with their children. An empty EditText shows its hint
     * in brackets, and newlines become " / " so each view prints on one line. The indent is passed
     * on unchanged, so the output stays flat.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : view instanceof EditText && text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (!shown.isEmpty()) System.out.println(indent + view.getClass().getSimpleName() + ": " + shown.replace("\n", " / "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
