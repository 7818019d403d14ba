package fr.pelvevo.ce.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fr.pelvevo.ce.R;
import fr.pelvevo.ce.models.OrderItem;

import java.util.ArrayList;

/**
 * Shows one row per order item, followed by one extra total row.
 */
public class OrderDetailAdapter extends ArrayAdapter<OrderItem> {
    private ArrayList<OrderItem> orderItems = new ArrayList<>();
    private Context context;
    private Activity activity;

    public OrderDetailAdapter(Context context, ArrayList<OrderItem> objects, Activity activity) {
        super(context, 0, objects);

        this.context = context;
        this.activity = activity;
        this.orderItems = objects;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        // re-use an existing view, if one is supplied.  That is, if the cell
        // the user sees is not brand new, we recycle a ViewHolder we have
        // already used.  This saves a name lookup.
        if (null == view)
        {
            view = LayoutInflater.from(getContext()).inflate(R.layout.order_detail_item, parent, false);
        }

        OrderDetailItemHolder holder = (OrderDetailItemHolder) view.getTag();

        if (null == holder)
        {
            // Create a set of view holders for the cell so we don't have to do name lookups over
            // and over again.  This is a standard Android optimization technique
            holder = new OrderDetailItemHolder();
            holder.uiLabelLeft = view.findViewById(R.id.order_detail_item_left_label);
            holder.uiLabelRight = view.findViewById(R.id.order_detail_item_right_label);

            view.setTag(holder);
        }


        String leftText;
        String rightText;

        // Positions 0 to size-1 are items. Position size is the total row, which never calls
        // getItem.
        if (position < orderItems.size()) // Item
        {
            OrderItem item = getItem(position);
            leftText = item.label;
            // A zero price shows "Gratuit". Otherwise, e.g., 2 items at 12.5 give "2 x 12.50 €".
            // The decimal separator follows the default locale.
            String price = item.price != 0 ? String.format("%.2f €", item.price) : "Gratuit";

            rightText = String.format("%d x %s", item.getQuantity(), price);
        }
        else  // Total
        {
            leftText = "Total";
            double total = 0;
            for (OrderItem item : orderItems)
            {
                // E.g. 2 x 12.5 plus 1 x 0 gives 25.0, shown as "25.00 €". A zero total shows
                // "Gratuit".
                total += item.getQuantity() * item.price;
            }
            rightText = total != 0 ? String.format("%.2f €", total) : "Gratuit";
        }

        holder.uiLabelLeft.setText(leftText);
        holder.uiLabelRight.setText(rightText);

        return view;
    }

    @Override
    public int getCount() {
        // One more than the item count, for the total row.
        return orderItems.size() + 1;
    }

    public class OrderDetailItemHolder
    {
        public TextView uiLabelLeft;
        public TextView uiLabelRight;
    }

}
