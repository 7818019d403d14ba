/*
 * Represents one entry of an order's state history as delivered by Order.fetchHistory, parsed from
 * a single JSON object or in bulk from an array.
 */
package fr.pelvevo.ce.models;

import android.util.Log;

import fr.pelvevo.ce.core.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderHistoryItem implements Serializable
{
    public int objectId;
    public int state;
    public String label;
    public Date createdAt;

    /**
     * object_id, state, label and created_at are all required; a missing or wrongly typed key
     * throws JSONException.
     */
    public OrderHistoryItem(JSONObject jsonOrderHistoryItem) throws JSONException
    {
        objectId = jsonOrderHistoryItem.getInt("object_id");
        state = jsonOrderHistoryItem.getInt("state");
        label = jsonOrderHistoryItem.getString("label");
        createdAt = Utils.dateFromString(jsonOrderHistoryItem.getString("created_at"), "yyyy-MM-dd HH:mm:ss");
    }


    /**
     * Logs and skips each entry that throws JSONException, keeping the others in order; an empty
     * array gives an empty list.
     */
    public static ArrayList<OrderHistoryItem> parseJsonOrderHistoryItems(JSONArray jsonOrderHistoryItems)
    {
        Log.i("#CE", "parseJsonOrderHistoryItems count " + jsonOrderHistoryItems.length());
        ArrayList<OrderHistoryItem> orderHistoryItems = new ArrayList<>();

        for (int i = 0; i < jsonOrderHistoryItems.length(); i++) {
            try {
                JSONObject jsonItem = jsonOrderHistoryItems.getJSONObject(i);
                orderHistoryItems.add(new OrderHistoryItem(jsonItem));
            } catch (JSONException e) {
                Log.e("#CE", "Erreur parse OrderHistoryItem: " + e.toString());
            }
        }

        return orderHistoryItems;
    }
}
