package fr.pelvevo.ce.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fr.pelvevo.ce.R;
import fr.pelvevo.ce.models.Order;
import fr.pelvevo.ce.models.OrderHistoryItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Lists the status changes of an order, each with its date and the state text from
 * Order.stringFromOrderState.
 */
public class OrderHistoryAdapter extends ArrayAdapter<OrderHistoryItem> {
    private ArrayList<OrderHistoryItem> historyItems = new ArrayList<>();
    private Context context;
    private Activity activity;

    public OrderHistoryAdapter(Context context, ArrayList<OrderHistoryItem> objects, Activity activity) {
        super(context, 0, objects);

        this.context = context;
        this.activity = activity;
        this.historyItems = objects;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        // Fetched before the view is prepared. The holder is reused across rows, so both texts are
        // set on every bind.
        OrderHistoryItem historyItem = getItem(position);
        // re-use an existing view, if one is supplied.  That is, if the cell
        // the user sees is not brand new, we recycle a ViewHolder we have
        // already used.  This saves a name lookup.
        if (null == view)
        {
            view = LayoutInflater.from(getContext()).inflate(R.layout.order_history_item, parent, false);
        }

        OrderHistoryItemHolder holder = (OrderHistoryItemHolder) view.getTag();

        if (null == holder)
        {
            // Create a set of view holders for the cell so we don't have to do name lookups over
            // and over again.  This is a standard Android optimization technique
            holder = new OrderHistoryItemHolder();
            holder.statusDateText = view.findViewById(R.id.item_my_command_date_status);
            holder.statusText = view.findViewById(R.id.item_my_command_title_status);

            view.setTag(holder);
        }

        // Two-digit day, month and year with 24-hour time. createdAt must be set, since format
        // does not accept null.
        SimpleDateFormat spDate = new SimpleDateFormat("dd/MM/yy HH:mm");
        holder.statusDateText.setText(spDate.format(historyItem.createdAt));
        holder.statusText.setText(Order.stringFromOrderState(historyItem.state));

        return view;
    }

    public class OrderHistoryItemHolder
    {
        public TextView statusText;
        public TextView statusDateText;
    }

}
