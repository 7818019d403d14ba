/*
 * Lets the user choose quantities for each item of an event received under the "event" extra,
 * shows the running total on the submit button, and places an order. onCreate builds one OrderItem
 * per EventItem, gives the list to PricePickerAdapter, and registers this activity as listener so
 * each quantity change reaches onQuantityChanged, which redraws the list and the button label. On
 * submit, an Order is built from the current user, the event, the comment text and the same items
 * list, with its amount taken from calculateAmount, and created asynchronously behind a
 * non-cancelable progress dialog. The callback picks the next screen from the event's action, or
 * opens a failure screen listing the returned errors.
 */
package fr.pelvevo.ce.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import fr.pelvevo.ce.R;
import fr.pelvevo.ce.adapters.PricePickerAdapter;
import fr.pelvevo.ce.extras.ExtandedListView;
import fr.pelvevo.ce.models.Event;
import fr.pelvevo.ce.models.EventAction;
import fr.pelvevo.ce.models.EventItem;
import fr.pelvevo.ce.models.Order;
import fr.pelvevo.ce.models.OrderItem;
import fr.pelvevo.ce.models.User;

import java.util.ArrayList;

public class PricePickerActivity extends AppCompatActivity implements OrderItem.OrderItemListener {

    /**
     * Only this field is filled by ButterKnife.bind through the generated binding; the other views
     * are looked up by hand in initializeFields.
     */
    @BindView(R.id.toolbar)
    Toolbar uiToolbar;
    Button uiSubmit;
    ExtandedListView uiItems;
    EditText uiComment;
    TextView uiCommentTitle;
    TextView uiCommentSubtitle;
    PricePickerAdapter uiItemsAdapter;

    Context context;
    Event event;
    /**
     * The one list shared by the adapter, calculateAmount and the Order built on submit, so the
     * quantities edited in the rows are the ones totalled and sent.
     */
    ArrayList<OrderItem> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_price_picker);

        this.context = this;
        // Read without a null check while the rest of onCreate dereferences event, so the
        // launching intent must carry a Serializable Event under "event".
        event = (Event) getIntent().getSerializableExtra("event");

        // Must run before any view field is used below, since it assigns them.
        initializeFields();

        // One OrderItem per EventItem, in the event's order. This activity is each item's
        // listener, so quantity changes come back to onQuantityChanged. An event without items
        // gets an empty list.
        if (event.items != null) for (EventItem item : event.items) {
            items.add(new OrderItem(item, this));
        }

        uiItemsAdapter = new PricePickerAdapter(this.context, items, this);
        uiItems.setAdapter(uiItemsAdapter);

        // With no placeholder the comment gets the plain title and the subtitle is hidden; with
        // one, the mandatory title is used and the placeholder becomes the subtitle. The field
        // starts empty in both cases.
        if (event.commentPlaceholder == null) {
            uiCommentTitle.setText(this.getString(R.string.tarif_comment_title));
            uiCommentSubtitle.setVisibility(View.GONE);
            uiComment.setText("");
        } else {
            uiCommentTitle.setText(this.getString(R.string.tarif_comment_mandatory_title));
            uiCommentSubtitle.setText(event.commentPlaceholder);
            uiComment.setText("");
        }

        // Sets the label for the initial quantities, before any onQuantityChanged call.
        refreshSubmitLabel();

        uiSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The total is taken at click time, so it matches the quantities shown when the
                // button is pressed.
                double amount = calculateAmount();

                final ProgressDialog progress = new ProgressDialog(context, R.style.DialogMinimalist);
                // Not cancelable, so the dialog stays up until the callback dismisses it at the
                // end of either branch.
                progress.setCancelable(false);
                progress.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                progress.show();

                // The comment is sent as typed, untrimmed, and the order references the live items
                // list.
                final Order order = new Order(User.getCurrentUser(context), event, uiComment.getText().toString(), items);
                order.amount = amount;
                order.createAsync(context, new Order.OrderCreateCallback() {
                    @Override
                    public void callback(boolean success, ArrayList<String> errors) {
                        if (success) {
                            Log.d("#CE", "order creation callback, new id = " + order.objectId);

                            // DRAW, BOOK and NONE all open the success screen with the same title
                            // and subtitle, differing only in the content text, and finish so
                            // going back does not return to the picker.
                            if (event.action == EventAction.DRAW) {
                                Intent intent = new Intent(getApplicationContext(), SuccessPaymentActivity.class);
                                intent.putExtra("title", "Félicitations !");
                                intent.putExtra("subtitle", "Réservation effectuée");
                                intent.putExtra("content", "Vous serez averti du résultat lorsque le tirage au sort aura été effectué.\n\nVous pouvez suivre vos achats depuis l’application dans la section «\u00a0Mes commandes\u00a0».");

                                intent.putExtra("order", order);

                                startActivity(intent);
                                finish();
                            } else if (event.action == EventAction.BOOK) {
                                Intent intent = new Intent(getApplicationContext(), SuccessPaymentActivity.class);
                                intent.putExtra("title", "Félicitations !");
                                intent.putExtra("subtitle", "Réservation effectuée");
                                intent.putExtra("content", "Vous pouvez suivre le statut de votre réservation depuis l’application dans la section «\u00a0Mes commandes\u00a0».");

                                intent.putExtra("order", order);

                                startActivity(intent);
                                finish();
                            } else if (event.action == EventAction.NONE) {
                                Intent intent = new Intent(getApplicationContext(), SuccessPaymentActivity.class);
                                intent.putExtra("title", "Félicitations !");
                                intent.putExtra("subtitle", "Réservation effectuée");
                                intent.putExtra("content", "Votre CE vous communiquera votre article rapidement.\n\nVous pouvez suivre vos achats depuis l’application dans la section «\u00a0Mes commandes\u00a0».");

                                intent.putExtra("order", order);

                                startActivity(intent);
                                finish();

                            } else if (event.action == EventAction.PAY) {
                                // For PAY the payment screen is chosen by
                                // User.shouldPayWithStripe, and this activity is left on the back
                                // stack.
                                if (User.shouldPayWithStripe(context)) {
                                    Intent intent = new Intent(getApplicationContext(), StripePaymentActivity.class);
                                    intent.putExtra("order", order);
                                    startActivity(intent);

                                } else {
                                    Intent intent = new Intent(getApplicationContext(), PaymentActivity.class);
                                    intent.putExtra("order", order);
                                    startActivity(intent);
                                }
                            }
                        } else {
                            // failure
                            Intent intent = new Intent(getApplicationContext(), FailPaymentActivity.class);
                            intent.putExtra("title", "Oups !");
                            intent.putExtra("subtitle", "Commande non créée");
                            // Each server error goes on its own line of the failure screen; the
                            // picker stays open under it.
                            intent.putExtra("content", TextUtils.join("\n", errors));
                            startActivity(intent);
                        }

                        // Runs after every branch, including failure.
                        progress.dismiss();
                    }
                });
            }
        });
    }

    /**
     * setContentView must already have run; ButterKnife.bind comes before setSupportActionBar
     * because it is what fills uiToolbar.
     */
    private void initializeFields() {
        uiSubmit = findViewById(R.id.price_picker_button_submit);
        uiItems = findViewById(R.id.price_picker_list);
        uiComment = findViewById(R.id.price_picker_comment);
        uiCommentTitle = findViewById(R.id.tarif_comment_title);
        uiCommentSubtitle = findViewById(R.id.tarif_comment_subtitle);

        ButterKnife.bind(this);
        setSupportActionBar(uiToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow enabled in initializeFields simply closes the picker.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // OrderItemListener Implementation

    @Override
    public void onQuantityChanged(OrderItem item) {
        // Redraws the rows first so the new quantity shows, then updates the total on the button.
        uiItemsAdapter.notifyDataSetChanged();
        refreshSubmitLabel();
    }

    // Utils

    private double calculateAmount() {
        // Sums quantity × price over all items, e.g. 2 × 12.5 + 1 × 5 gives 30.0; an empty list
        // gives 0.
        double amount = 0;
        for (OrderItem item : items) {
            amount += item.getQuantity() * item.price;
        }
        return amount;
    }

    private void refreshSubmitLabel() {
        String ctaTextWithoutAmount = event.ctaLabel;
        double amount = calculateAmount();
        String ctaTextWithAmount;
        // A free event or a zero total shows the bare label; otherwise the total is appended with
        // two decimals in the default locale, e.g. "Payer" and 30.0 become "Payer (30.00 €)", with
        // a comma under a French locale.
        if (event.isFree() || amount <= 0) {
            ctaTextWithAmount = ctaTextWithoutAmount;
        } else {
            ctaTextWithAmount = String.format("%s (%.2f €)", event.ctaLabel, amount);
        }
        uiSubmit.setText(ctaTextWithAmount);
    }
}
