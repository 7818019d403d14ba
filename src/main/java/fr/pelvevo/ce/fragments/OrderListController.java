/*
 * Lists the user's orders in a pull-to-refresh list. onCreateView binds an adapter to the orders
 * list, then posts an initial load that turns the spinner on and calls fetchDataAsync; pulling
 * down calls it again. On success the callback replaces orders in place on the UI thread; on
 * failure it logs and toasts the joined errors, and in both cases it stops the spinner. Both
 * action bar items are hidden while this fragment shows.
 */
package fr.pelvevo.ce.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.pelvevo.ce.R;
import fr.pelvevo.ce.adapters.OrderListAdapter;
import fr.pelvevo.ce.models.Order;

import java.util.ArrayList;
import java.util.List;

public class OrderListController extends Fragment {

    View rootView;

    ListView uiList;

    /**
     * Host activity, set in onCreateView; fetchDataAsync casts it to Activity, so it must not run
     * before then.
     */
    Context context;

    private SwipeRefreshLayout uiSwipeContainer;

    OrderListAdapter orderListAdapter;

    /**
     * Shared with orderListAdapter by reference, so it is cleared and refilled rather than
     * reassigned.
     */
    ArrayList<Order> orders = new ArrayList<Order>();

    public OrderListController() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        context = this.getActivity();

        rootView = inflater.inflate(R.layout.fragment_order_list, container, false);
        initializeFields();

        orderListAdapter = new OrderListAdapter(getActivity(), orders, getActivity() );
        uiList.setAdapter(orderListAdapter);

        uiSwipeContainer.setColorSchemeResources(
                R.color.blue_action_bar,
                R.color.yellow,
                R.color.red_connection);

        uiSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchDataAsync();
            }
        });

        // trigger async download
        uiSwipeContainer.post(new Runnable() {
            @Override
            public void run() {
                // set init loading message
                uiSwipeContainer.setRefreshing(true);
                // Called after setRefreshing(true) so the spinner is on during the first load; the
                // callback turns it off.
                fetchDataAsync();
            }
        });

        // Without this, onPrepareOptionsMenu is not called for this fragment and the search and
        // logout items keep their previous visibility.
        setHasOptionsMenu(true); // needed to show menu

        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        //Hide all menu item
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_logout).setVisible(false);
    }

    private void initializeFields() {
        uiList = rootView.findViewById(R.id.order_list_listview);
        uiSwipeContainer = rootView.findViewById(R.id.fragment_orders_swipe_container);
    }

    // MARK: fetch data

    public void fetchDataAsync() {
        // The callback may come from another thread, hence the runOnUiThread below.
        Order.getAllOrders( context, new Order.GetAllOrdersCallback() {

            // callback method

            @Override
            public void callback(boolean result, ArrayList<String> errors, List<Order> fetchedObjects ) {

                // run on UI thread
                Activity activity = (Activity) context;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if ( result ) {
                            // A failed fetch leaves the previous orders on screen; only a
                            // successful one replaces them.
                            Log.d("#CE", "fetched " + fetchedObjects.size() + "orders" );

                            orders.clear();
                            orders.addAll(fetchedObjects);
                            orderListAdapter.notifyDataSetChanged();
                        } else {
                            String errorTxt = TextUtils.join("\n", errors );
                            Log.e("#CE", errorTxt );
                            Toast.makeText(context, errorTxt , Toast.LENGTH_LONG).show();
                        }

                        // stop the loading
                        uiSwipeContainer.setRefreshing(false);
                    }
                } );
            }
        } );
    }
}
