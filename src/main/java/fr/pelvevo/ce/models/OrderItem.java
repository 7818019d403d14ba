/*
 * Represents one line of an order: a price, label and position taken from an event item or from
 * server JSON, plus a quantity the user adjusts. Quantity changes go through incrementQuantity and
 * decrementQuantity, which report to an optional listener. Order.toJSON serializes each item with
 * a positive quantity through this class's toJSON.
 */
package fr.pelvevo.ce.models;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderItem implements Serializable
{
    public int objectId;
    public double price;
    public double priceInitial;
    public int position;
    public String label;
    /**
     * Private so that every change passes through the two methods that notify the listener; items
     * built from an event item start at 0.
     */
    private int quantity = 0;

    /**
     * transient keeps the listener out of Java serialization, so after deserialization it is null
     * and quantity changes are no longer reported.
     */
    public transient OrderItemListener listener;

    public interface OrderItemListener
    {
        void onQuantityChanged (OrderItem orderItem);
    }

    //region INIT
    public OrderItem(EventItem eventItem, OrderItemListener listener)
    {
        // objectId is left at 0 here, so toJSON leaves out object_id for items that have no server
        // id yet.
        this.price = eventItem.price;
        this.priceInitial = eventItem.priceInitial;
        this.position = eventItem.position;
        this.label = eventItem.label;
        this.listener = listener;
    }

    public OrderItem(JSONObject jsonOrderItem) throws JSONException
    {
        objectId = jsonOrderItem.getInt("object_id");
        label = jsonOrderItem.getString("label");
        // price, price_initial and position may be null
        if (!jsonOrderItem.isNull("price")) {
            price = jsonOrderItem.getDouble("price");
        }
        if (!jsonOrderItem.isNull("price_initial")) {
            priceInitial = jsonOrderItem.getDouble("price_initial");
        }
        if (!jsonOrderItem.isNull("position")) {
            position = jsonOrderItem.getInt("position");
        }
        // isNull above is true both for JSON null and for an absent key, so in either case the
        // field stays 0; quantity, by contrast, is required and throws when missing.
        quantity = jsonOrderItem.getInt("quantity");
    }

    /**
     * Logs and skips each entry that fails to parse, so the list may be shorter than the array;
     * the result is never null.
     */
    public static ArrayList<OrderItem> parseJsonOrderItems(JSONArray jsonOrderItems)
    {
        Log.i("#CE", "parseJsonOrderItems count " + jsonOrderItems.length());
        ArrayList<OrderItem> orderItems = new ArrayList<>();

        for (int i = 0; i < jsonOrderItems.length(); i++) {
            try {
                JSONObject jsonOrderItem = jsonOrderItems.getJSONObject(i);
                orderItems.add(new OrderItem(jsonOrderItem));
            } catch (JSONException e) {
                Log.e("#CE", "Erreur parse drink: " + e.toString());
            }
        }

        return orderItems;
    }
    //endregion

    public int getQuantity()
    {
        return quantity;
    }

    public void incrementQuantity()
    {
        quantity += 1;

        if (listener != null) {
            listener.onQuantityChanged(this);
        }
    }

    /**
     * Quantity never goes below 0, yet the listener is still told when it was already 0 and did
     * not change.
     */
    public void decrementQuantity()
    {
        if (quantity > 0)
        {
            quantity -= 1;
        }

        if (listener != null) {
            listener.onQuantityChanged(this);
        }
    }

    //region ORDER MAP API
    public JSONObject toJSON() {
        try {
            JSONObject jsonOrderItem = new JSONObject();

            if (objectId > 0) {  // object_id is only sent for items that already have one
                jsonOrderItem.put("object_id", objectId);
            }
            // org.json rejects NaN or infinite doubles, so such a price or priceInitial makes put
            // throw and the method logs and returns null.
            jsonOrderItem.put("price", price);
            jsonOrderItem.put("price_initial", priceInitial);
            jsonOrderItem.put("label", label);
            jsonOrderItem.put("quantity", quantity);
            jsonOrderItem.put("position", position);
            return jsonOrderItem;
        } catch (Exception e) {
            Log.e("#CE", e.toString());
        }
        return null;
    }
    //endregion

}
