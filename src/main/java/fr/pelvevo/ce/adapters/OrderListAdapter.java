package fr.pelvevo.ce.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import fr.pelvevo.ce.R;
import fr.pelvevo.ce.activities.OrderSheetActivity;
import fr.pelvevo.ce.models.Order;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists orders with the event's picture, title, amount and state. Tapping a row opens
 * OrderSheetActivity for that order.
 */
public class OrderListAdapter extends ArrayAdapter<Order> {

    private Context context;
    private Activity activity;

    public OrderListAdapter(Context context, List<Order> objects, Activity activity) {
        super(context, 0, objects);

        this.context = context;
        this.activity = activity;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        // re-use an existing view, if one is supplied.  That is, if the cell
        // the user sees is not brand new, we recycle a ViewHolder we have
        // already used.  This saves a name lookup.
        if (null == view)
        {
            view = LayoutInflater.from(getContext()).inflate(R.layout.order_list_item, parent, false);
        }

        OrderViewHolder holder = (OrderViewHolder) view.getTag();
        final Order order = getItem(position);

        if (null == holder)
        {
            // Create a set of view holders for the cell so we don't have to do name lookups over
            // and over again.  This is a standard Android optimization technique
            holder = new OrderViewHolder();
            holder.uiContent      = view.findViewById(R.id.order_item_content);
            holder.uiPhoto        = view.findViewById(R.id.order_item_image);
            holder.uiLayout       = view.findViewById(R.id.order_list_item_linear_layout);

            view.setTag(holder);
        }

        ArrayList<String> textArray = new ArrayList<>();
        // Amounts of zero or below show "Gratuit". Others are formatted with two decimals, e.g.
        // 8.5 becomes "8.50 €".
        textArray.add(order.amount > 0 ? String.format("%.2f €", order.amount) : "Gratuit");
        textArray.add(Order.stringFromOrderState(order.state));

        String title = order.event.titleEvent;
        // Titles over 80 characters are cut to the first 80 and followed by "...", so a
        // 100-character title shows as 83 characters.
        String mainText = title.length() > 80 ? title.substring(0, 80) + "..." : title;

        // The bold title is on the first line, then the amount and the state on one line each,
        // joined with HTML line breaks.
        Spanned strText = Html.fromHtml(String.format("<b>%s</b><br>%s", mainText, TextUtils.join("<br>", textArray)));
        holder.uiContent.setText(strText);

        Picasso.get()
                .load(order.event.urlPicture)
                .into(holder.uiPhoto);

        // Reset on every bind so a recycled row opens the order it now shows.
        holder.uiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, OrderSheetActivity.class);
                intent.putExtra("order", order);
                context.startActivity(intent);
            }
        });

        return view;
    }

    public class OrderViewHolder
    {
        public TextView        uiContent;
        public ImageView       uiPhoto;
        public LinearLayout    uiLayout;
    }
}
