/*
 * Displays a payment failure screen whose title, subtitle and content come from the "title",
 * "subtitle" and "content" string extras. The back button acts like the system back. A missing
 * extra yields null, which setText shows as empty text.
 */
package fr.pelvevo.ce.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import fr.pelvevo.ce.R;

public class FailPaymentActivity extends AppCompatActivity {

    Button fail_payment_back_button;
    TextView uiTitle, uiSubtitle, uiContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fail_payment);
        // Must run before the listener and the setText calls, because it assigns the views they
        // use.
        initializeFields();
        fail_payment_back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        uiTitle.setText(getIntent().getStringExtra("title"));
        uiSubtitle.setText(getIntent().getStringExtra("subtitle"));
        uiContent.setText(getIntent().getStringExtra("content"));
    }

    private void initializeFields() {

        fail_payment_back_button = findViewById(R.id.fail_payment_back_button);
        uiTitle = findViewById(R.id.fail_payment_title);
        uiSubtitle = findViewById(R.id.fail_payment_subtitle);
        uiContent = findViewById(R.id.fail_payment_content);

    }
}
