/*
 * Shows the payment outcome texts passed in the intent extras "title", "subtitle" and "content",
 * and offers two ways on. One button opens the menu with a successPayment flag. The other creates
 * a calendar entry for the order's event through Utils.createCalendarEvent. The Order comes from
 * the "order" extra, and only the calendar button reads it. Back also leads to the menu.
 */
package fr.pelvevo.ce.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import fr.pelvevo.ce.R;
import fr.pelvevo.ce.core.Utils;
import fr.pelvevo.ce.models.Order;

import java.util.Date;

public class SuccessPaymentActivity extends AppCompatActivity{

    Button uiButtonOrders;
    TextView uiButtonCalendar, uiTitle, uiSubtitle, uiContent;
    Order order;
    Activity activity;
    Context context;

    /*••••••••••••••••••••••
    Lifecycle •• ••••••••••••••••••••••••••••••••••••••••••*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_success_payment);

        // Views must be bound before the intent texts are set below.
        initializeFields();

        this.context = this;
        this.activity = this;
        // Needed by the calendar button, which reads order.event, so the intent must carry an
        // order whenever that button can be tapped.
        this.order = (Order) getIntent().getSerializableExtra("order");

        uiTitle.setText(getIntent().getStringExtra("title"));
        uiSubtitle.setText(getIntent().getStringExtra("subtitle"));
        uiContent.setText(getIntent().getStringExtra("content"));

        // redirection to the menu
        uiButtonOrders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SuccessPaymentActivity.this, MenuActivity.class);
                // The menu receives the successPayment flag, and finish drops this screen so back
                // from the menu does not come here.
                intent.putExtra("successPayment", true);
                startActivity(intent);
                finish();
            }
        });
        uiButtonCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fall back to the start date when no start date-time is available
                Date eventDate = order.event.getStartDateTime();
                if(eventDate == null){
                    eventDate = order.event.startDate;
                }
                Utils.createCalendarEvent(context, order.event.titleEvent, order.event.location, eventDate, order.event.description);
            }
        });
    }

    /**
     * This method retrieves all the different view from the layout
     */
    public void initializeFields(){
        uiButtonOrders = findViewById(R.id.success_payment_button_see_commands);
        uiButtonCalendar = findViewById(R.id.success_payment_go_to_agenda_button);
        uiTitle = findViewById(R.id.success_payment_title);
        uiSubtitle = findViewById(R.id.success_payment_subtitle);
        uiContent = findViewById(R.id.success_payment_content);
    }

    // Going back returns to the menu
    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity; a new menu screen is then started, so back
        // always leads to the menu.
        super.onBackPressed();
        Intent intent = new Intent(SuccessPaymentActivity.this, MenuActivity.class);
        startActivity(intent);
        finish();
    }
}
