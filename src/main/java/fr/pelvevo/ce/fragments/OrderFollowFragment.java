/*
 * Shows one order's status history, its product lines, a contact button and, when payment applies,
 * a pay button. The public order field must be set before onCreateView, which reads it directly.
 * The history is fetched asynchronously into historyItems and the adapter is notified on the UI
 * thread, while the detail list binds order.items directly. Contact opens an email prefilled with
 * the order and event references, and pay starts PaymentActivity with the order.
 */
package fr.pelvevo.ce.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.pelvevo.ce.R;
import fr.pelvevo.ce.activities.PaymentActivity;
import fr.pelvevo.ce.adapters.OrderDetailAdapter;
import fr.pelvevo.ce.adapters.OrderHistoryAdapter;
import fr.pelvevo.ce.core.Utils;
import fr.pelvevo.ce.extras.ExtandedListView;
import fr.pelvevo.ce.models.Company;
import fr.pelvevo.ce.models.EventAction;
import fr.pelvevo.ce.models.Order;
import fr.pelvevo.ce.models.OrderHistoryItem;
import fr.pelvevo.ce.models.User;

import java.util.ArrayList;
import java.util.List;

public class OrderFollowFragment extends Fragment {

    public Order order;

    private View view;

    private OrderHistoryAdapter orderHistoryAdapter;

    private OrderDetailAdapter orderDetailAdapter;

    /**
     * Backing list of orderHistoryAdapter, refilled in place when the history arrives.
     */
    private ArrayList<OrderHistoryItem> historyItems = new ArrayList<>();

    private ExtandedListView uiHistory;

    private ExtandedListView uiDetail;

    private TextView uiButtonContact;

    private Button uiButtonPay;

    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        context = getActivity();

        view = inflater.inflate(R.layout.order_follow_fragment, container, false);

        initializeFields(view);

        orderHistoryAdapter = new OrderHistoryAdapter(context, historyItems,getActivity());
        uiHistory.setAdapter(orderHistoryAdapter);

        // fetch history
        order.fetchHistory( context, new Order.FetchHistoryCallback() {

            @Override
            public void callback(boolean result, ArrayList<String> errors, List<OrderHistoryItem> fetchedHistory ) {
                // On failure the errors are ignored and the history list keeps its current
                // content, which is empty on first load.
                if ( result ) {

                    historyItems.clear();
                    historyItems.addAll( fetchedHistory );

                    // The fragment may be detached by now, so the activity it was created in is used.
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            orderHistoryAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });


        // load product list
        orderDetailAdapter = new OrderDetailAdapter(context, order.items,getActivity());
        uiDetail.setAdapter(orderDetailAdapter);

        // connect contact CE
        uiButtonContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // contact ce email
                String ref = "\n\n\n" + "Références:" + "\n" + String.format( "Commande n°%d", order.objectId ) + "\n" + String.format( "Evénement: #%d", order.event.objectId )  + " " + order.event.titleEvent;
                // The company is looked up at click time; the body starts with three blank lines,
                // then for order 42 of event 7 "Gala" reads "Commande n°42" and "Evénement: #7
                // Gala".
                Company company = User.getCurrentConfig( getActivity() ).getCompany();
                Utils.sendEmail( context, "Contacter le CE", company.getContactEmail(), "Contact CE", ref );
            }
        });

        // action FOLLOW or PAY
        // hide 'pay' button if not available (an amount, a won draw or a booked order, and no BOOK action)
        if ( order.amount > 0 && ( Order.OrderStateDrawWon == order.state || Order.OrderStateBooked == order.state ) && order.event.action != EventAction.BOOK ) {
            uiButtonPay.setVisibility(View.VISIBLE);
        } else {
            uiButtonPay.setVisibility(View.GONE);
        }
        uiButtonPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent payIntent = new Intent(context, PaymentActivity.class);

                // Passing the Order object as an extra requires Order to be Serializable or
                // Parcelable.
                payIntent.putExtra("order", order);

                startActivity(payIntent);
            }
        });


        return view;
    }

    private void initializeFields(View view)
    {
        uiHistory = view.findViewById(R.id.my_command_follow_fragment_list);
        uiDetail = view.findViewById(R.id.order_follow_detail);
        uiButtonContact = view.findViewById(R.id.order_button_contact);
        uiButtonPay = view.findViewById(R.id.order_button_pay);
    }
}
