/*
 * Routes at launch to MenuActivity when User.isLoggedIn reports a session and otherwise to
 * LoginActivity, then finishes so back never returns to the splash screen.
 */
package fr.pelvevo.ce.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import fr.pelvevo.ce.R;
import fr.pelvevo.ce.models.User;

public class SplashScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        Intent intent;

        if (User.isLoggedIn(this)) {
            intent = new Intent(this, MenuActivity.class);
        } else {
            intent = new Intent(this, LoginActivity.class);
        }

        startActivity(intent);
        finish();
    }
}
