/*
 * Models an event read from the server's JSON and fetches events over HTTP. The constructor maps
 * one JSON object onto public fields, and parseJsonEvents and getCatalogue build lists of events
 * from it. getById and getCatalogue take the service from the current user's config and build a
 * URL under its base URL. They send the request the service builds, then report the outcome only
 * through a callback, never by return value. Instances are Serializable and keep their source JSON
 * in jsonString.
 */
package fr.pelvevo.ce.models;

import android.content.Context;
import android.util.Log;

import fr.pelvevo.ce.core.Utils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event implements Serializable {
    public Integer objectId;
    public String titleEvent;
    public Integer categoryId;
    public String ctaLabel;
    public String location;
    public Integer quantity;
    public Integer quantity_max_pp;
    public Date startDate;
    /**
     * Holds only a time of day parsed with the HH:mm:ss pattern, and getStartDateTime reads just
     * its hour and minute.
     */
    public Date startTime;
    public Date bookBefore;
    public String description;
    public String descriptionHtml;
    public String urlPicture;
    public List<EventItem> items;
    public String priceCaption;
    public String commentPlaceholder;
    public EventAction action;
    /**
     * The whole source object, serialized once at the end of the constructor after every field has
     * been read.
     */
    public String jsonString;


    /**
     * Throws JSONException when object_id, title, category_id, description or description_html is
     * missing or of the wrong type. Every other key is optional, and when it is absent or JSON
     * null its field stays null, because isNull is true in both cases.
     */
    public Event(JSONObject eventJsonObject) throws JSONException {
        objectId = eventJsonObject.getInt("object_id");
        titleEvent = eventJsonObject.getString("title");

        categoryId = eventJsonObject.getInt("category_id");
        if (!eventJsonObject.isNull("cta_label"))
            ctaLabel = eventJsonObject.getString("cta_label");
        if (!eventJsonObject.isNull("location"))
            location = eventJsonObject.getString("location");
        if (!eventJsonObject.isNull("quantity")) {
            quantity = eventJsonObject.getInt("quantity");
        }
        if (!eventJsonObject.isNull("quantity_max_pp")) {
            quantity_max_pp = eventJsonObject.getInt("quantity_max_pp");
        }
        if (!eventJsonObject.isNull("start_date")) {
            startDate = Utils.dateFromString(eventJsonObject.getString("start_date"), "yyyy-MM-dd");
        }
        if (!eventJsonObject.isNull("start_time")) {
            startTime = Utils.dateFromString(eventJsonObject.getString("start_time"), "HH:mm:ss");
        }
        if (!eventJsonObject.isNull("book_before")) {
            bookBefore = Utils.dateFromString(eventJsonObject.getString("book_before"), "yyyy-MM-dd");
        }
        description = eventJsonObject.getString("description");
        descriptionHtml = eventJsonObject.getString("description_html");

        if (!eventJsonObject.isNull("photo_url"))
            urlPicture = eventJsonObject.getString("photo_url");
        if (!eventJsonObject.isNull("items"))
            items = EventItem.parseEventItems(eventJsonObject.getJSONArray("items"));
        if (!eventJsonObject.isNull("price_caption"))
            priceCaption = eventJsonObject.getString("price_caption");
        if (!eventJsonObject.isNull("comment_placeholder"))
            commentPlaceholder = eventJsonObject.getString("comment_placeholder");
        // optInt yields 0 when action_id is missing or not numeric, so EventAction.parse always
        // receives an int and never null.
        action = EventAction.parse(eventJsonObject.optInt("action_id"));

        jsonString = eventJsonObject.toString();
    }

    /**
     * Combines the day of startDate with the hour and minute of startTime, at 0 seconds, in the
     * device's default time zone. Returns null unless both were present in the JSON.
     */
    public Date getStartDateTime() {
        if (null == startDate || null == startTime)
            return null;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startDate.getTime());
        Calendar heure = Calendar.getInstance();
        heure.setTimeInMillis(startTime.getTime());

        Calendar startDateTime = Calendar.getInstance();
        // Without clear() the seconds and milliseconds of the current moment would remain after
        // set, so the result would not fall on a whole minute.
        startDateTime.clear();
        // A startTime of 18:30:45 gives 18:30:00 on startDate's day, because its seconds are
        // dropped here.
        startDateTime.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
                heure.get(Calendar.HOUR_OF_DAY), heure.get(Calendar.MINUTE));
        return startDateTime.getTime();
    }

    /**
     * Called either with true, a null error list and the event, or with false, a one-element error
     * list and a null event.
     */
    public interface GetByIdCallback {
        void callback(boolean isSuccess, ArrayList<String> errors, Event event);
    }

    public static void getById(final Context context, String eventId, final GetByIdCallback callback) {
        try {

            Service service = User.getCurrentConfig(context).getService();

            // addPathSegments splits on slashes, so an eventId of 42 gives base/events/42, and an
            // id containing a slash adds extra segments.
            HttpUrl.Builder httpURLBuilder = service.getBaseUrl().
                    addPathSegments("events").addPathSegments(eventId);
            HttpUrl myURL = httpURLBuilder.build();

            Log.i("#CE", "url = " + myURL.toString());
            Request request = service.buildRequest(context, myURL);
            OkHttpClient client = new OkHttpClient();

            // enqueue returns at once, and both handlers below run later on an OkHttp worker
            // thread, not on the caller's thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("#CE", e.toString(), e);
                    ArrayList<String> errors = new ArrayList<>(Arrays.asList(e.getLocalizedMessage()));

                    callback.callback(false, errors, null);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Any non-2xx status is a failure whose single error carries the code, for
                    // example "erreur serveur 404" for status 404.
                    if (!response.isSuccessful()) {
                        response.close();
                        String s = "erreur serveur " + response.code();
                        Log.d("#CE", s);
                        ArrayList<String> errors = new ArrayList<>(Arrays.asList(s));
                        callback.callback(false, errors, null);
                        return;
                    } else {
                        Log.d("#CE", "tout va bien code " + response.code());
                        Log.d("#CE", response.toString());
                        try {
                            // The body can be read only once, and string() consumes it and closes
                            // it.
                            String jsonResponse = response.body().string();
                            JSONObject json = new JSONObject(jsonResponse);
                            Log.d("#CE", "json = " + jsonResponse);
                            Event event = new Event(json);

                            callback.callback(true, null, event);

                        } catch (Exception e) {
                            // Parse failures also end here, including a required key missing in
                            // the Event constructor, and they are reported with the exception's
                            // message.
                            Log.e("#CE", e.toString(), e);
                            ArrayList<String> errors = new ArrayList<>(Arrays.asList(e.getLocalizedMessage()));
                            callback.callback(false, errors, null);
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Failures while building the request, such as reading the config or URL, reach the
            // callback synchronously on the caller's thread, before anything is sent.
            Log.e("#CE", e.toString(), e);
            ArrayList<String> errors = new ArrayList<>(Arrays.asList(e.getLocalizedMessage()));
            callback.callback(false, errors, null);
        }
    }

    /**
     * On success errors is null, and on failure both lists are null.
     */
    public interface GetCatalogueCallback {
        void callback(boolean isSuccess, ArrayList<String> errors,
                      List<Event> events, List<Category> categories);
    }

    public static void getCatalogue(final Context context, final GetCatalogueCallback callback) {
        try {

            Service service = User.getCurrentConfig(context).getService();

            HttpUrl.Builder httpURLBuilder = service.getBaseUrl().
                    addPathSegments("events").
                    addPathSegments("catalogue");
            HttpUrl myURL = httpURLBuilder.build();

            Log.i("#CE", "url = " + myURL.toString());
            Request request = service.buildRequest(context, myURL);
            OkHttpClient client = new OkHttpClient();


            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("#CE", e.toString(), e);
                    ArrayList<String> errors = new ArrayList<>(Arrays.asList(e.getLocalizedMessage()));

                    callback.callback(false, errors, null, null);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        response.close();
                        String s = "erreur serveur " + response.code();
                        Log.d("#CE", s);
                        ArrayList<String> errors = new ArrayList<>(Arrays.asList(s));
                        callback.callback(false, errors, null, null);
                        return;
                    } else {
                        Log.d("#CE", "tout va bien code " + response.code());
                        Log.d("#CE", response.toString());
                        try {
                            String jsonResponse = response.body().string();
                            Log.d("#CE", "json = " + jsonResponse);
                            // The response must be a top-level JSON array of categories, each of
                            // which carries its own events.
                            List<Category> categories = Category.parseArray(new JSONArray(jsonResponse));
                            List<Event> events = new ArrayList<>();
                            // Merge des events de toutes les catégories en une unique liste
                            for (Category categorie : categories) {
                                // Category 0 is kept in the returned categories but its events
                                // stay out of the merged list. Events keep the order of their
                                // categories and of the events within each.
                                if (categorie.objectId != 0) {
                                    events.addAll(categorie.events);
                                }
                            }

                            callback.callback(true, null, events, categories);

                        } catch (Exception e) {
                            Log.e("#CE", e.toString(), e);
                            ArrayList<String> errors = new ArrayList<>(Arrays.asList(e.getLocalizedMessage()));
                            callback.callback(false, errors, null, null);
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.e("#CE", e.toString(), e);
            ArrayList<String> errors = new ArrayList<>(Arrays.asList(e.getLocalizedMessage()));
            callback.callback(false, errors, null, null);
        }
    }


    /**
     * A malformed element is logged and skipped, so the list can be shorter than the array, and
     * the order of the remaining elements is kept.
     */
    public static List<Event> parseJsonEvents(JSONArray eventJson) {
        Log.i("#CE", "parsejsonEvents count " + eventJson.length());
        List<Event> events = new ArrayList<>();
        for (int i = 0; i < eventJson.length(); i++) {
            try {
                JSONObject obj = eventJson.getJSONObject(i);
                Event event = new Event(obj);
                events.add(event);
            } catch (JSONException error) {
                Log.e("#CE", "Erreur parse event: " + error.toString());
            }
        }

        return events;
    }

    /**
     * Items without a price count as 0, and an empty or missing item list counts as free.
     */
    public boolean isFree() {
        float total = 0;
        // A null items list skips the loop, leaving total at 0.
        if (items != null) for (EventItem item : items) {
            total += item.price;
        }

        // The comparison is exact, so a single item priced 2.5 makes total 2.5 and the event not
        // free.
        return 0 == total;
    }

    /**
     * Builds the URL without making a request. Event 12 and current user 5 give
     * base/vouchers/event/12/user/5/qrcode.png, and addPathSegment keeps each id as one segment.
     */
    public String voucherImageUrl(Context context) {
        Service service = User.getCurrentConfig(context).getService();

        String url = service.getBaseUrl().addPathSegments("vouchers").
                addPathSegment("event").addPathSegment(String.valueOf(objectId)).
                addPathSegment("user").addPathSegment(String.valueOf(User.getCurrentUser(context).objectId)).
                addPathSegment("qrcode.png").build().toString();
        Log.d("Voucher", "voucherImageUrl = " + url);
        return url;

    }

    /**
     * Delegates to Document with the events resource name and this event's id, and the result
     * arrives through the given callback.
     */
    public void getDocuments(final Context context, final Document.GetDocumentsCallback callback) {
        Document.getDocuments(context, "events", this.objectId, callback);
    }
}
