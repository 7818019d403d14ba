/*
 * One priced line of an event, built from a JSON object, and a parser that turns a JSON array into
 * a list of these items. Missing optional numbers stay at 0.
 */
package fr.pelvevo.ce.models;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventItem implements Serializable {

    public int objectId;
    public String label;
    public double price;
    public double priceInitial;
    public int position;

    public EventItem(JSONObject jsonObject) throws JSONException {
        objectId = jsonObject.getInt("object_id");
        label = jsonObject.getString("label");
        // An absent or null price leaves 0.0, and Event.isFree counts that as free.
        if (!jsonObject.isNull("price"))
            price = jsonObject.getDouble("price");
        if (!jsonObject.isNull("price_initial"))
            priceInitial = jsonObject.getDouble("price_initial");
        if (!jsonObject.isNull("position"))
            position = jsonObject.getInt("position");
    }

    /**
     * A malformed element is logged and skipped, so the list can be shorter than the array.
     */
    public static List<EventItem> parseEventItems(JSONArray eventItemsJson) {
        List<EventItem> items = new ArrayList<>();

        for (int j = 0; j < eventItemsJson.length(); j++) {
            try {
                JSONObject itemJson = eventItemsJson.getJSONObject(j);
                EventItem item = new EventItem(itemJson);
                items.add(item);
            } catch (JSONException error) {
                Log.e("#CE", "Erreur parse event item: " + error.toString());
            }
        }
        return items;
    }
}
