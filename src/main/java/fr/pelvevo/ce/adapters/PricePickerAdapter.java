/*
 * Binds each OrderItem of a list to a reusable price picker row. Each row shows the item's label,
 * its price, an optional struck-through initial price and its quantity, and its minus and plus
 * buttons call the item's own quantity methods. Rows are recycled, so every getView call resets
 * each view's text, visibility and listeners for the item at that position.
 */
package fr.pelvevo.ce.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import fr.pelvevo.ce.R;
import fr.pelvevo.ce.models.OrderItem;

import java.util.List;

/**
 * One row per price of the event: label, price (with the initial price struck through when it
 * differs), quantity and the -/+ buttons that change it.
 */
public class PricePickerAdapter extends ArrayAdapter<OrderItem> {

    public PricePickerAdapter(Context context, List<OrderItem> objects, Activity activity) {
        super(context, 0, objects);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused as it is, and only a null one is inflated. It is inflated
        // without attaching to the parent, because the list attaches it.
        if (null == view) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.price_picker_item, parent, false);
        }
        final OrderItem item = getItem(position);

        TextView uiLabel = view.findViewById(R.id.price_picker_item_label);
        TextView uiPrice = view.findViewById(R.id.price_picker_item_price);
        TextView uiPriceInitial = view.findViewById(R.id.price_picker_item_price_initial);
        TextView uiQuantity = view.findViewById(R.id.price_picker_item_quantity);
        Button uiMinus = view.findViewById(R.id.price_picker_item_minus);
        Button uiPlus = view.findViewById(R.id.price_picker_item_plus);

        uiLabel.setText(item.label);
        // Formats with two decimals in the default locale, so 12.5 becomes "12.50 €", or "12,50 €"
        // under a French locale.
        uiPrice.setText(String.format("%.2f €", item.price));
        // Shown only for a positive initial price that differs from the price. With price 8 and
        // initial 10 it shows "10.00 €" struck through, and an initial of 0 or 8 hides the view.
        if (item.priceInitial > 0 && item.priceInitial != item.price) {
            uiPriceInitial.setText(String.format("%.2f €", item.priceInitial));
            uiPriceInitial.setPaintFlags(uiPriceInitial.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            uiPriceInitial.setVisibility(View.VISIBLE);
        } else {
            uiPriceInitial.setVisibility(View.GONE);
        }
        uiQuantity.setText(String.valueOf(item.getQuantity()));

        // New listeners are set on every bind, so a recycled row's buttons act on the current item
        // and not on the one the row showed before.
        uiMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.decrementQuantity();
            }
        });
        uiPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.incrementQuantity();
            }
        });
        return view;
    }
}
