/*
 * Models a category of events and the current user's opt-in to it, and syncs that opt-in with the
 * server. getOptinCategories reads the user's list from users/{userId}/optin/categories and builds
 * Category objects through parseArray. Each category passes any embedded events array to
 * Event.parseJsonEvents. saveAsync writes back one category, and its optin flag chooses between a
 * POST and a DELETE on that category's URL, so callers set optin first and then save. Both calls
 * take the service and user id from User and report through callbacks.
 */
package fr.pelvevo.ce.models;

import android.content.Context;
import android.util.Log;

import fr.pelvevo.ce.core.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category {

    public int objectId;
    public String title;
    /**
     * Current opt-in state, which also decides the HTTP method saveAsync sends.
     */
    public boolean optin = false;
    public Date updatedAt;
    /**
     * Stays null, not empty, when the JSON has no events array.
     */
    public List<Event> events;

    /**
     * Only title is required. object_id and optin fall back to 0 and false when absent, so two
     * categories with missing ids both get id 0.
     */
    public Category(JSONObject jsonObject) throws JSONException {
        this.objectId = jsonObject.optInt("object_id");
        this.title = jsonObject.getString("title");
        this.optin = jsonObject.optBoolean("optin");
        String dateString = jsonObject.optString("updated_at");
        // A missing updated_at is replaced by the time of parsing rather than left null.
        if(dateString.isEmpty()) {
            this.updatedAt = new Date();
        } else {
            this.updatedAt = Utils.dateFromString(dateString, "yyyy-MM-dd HH:mm:ss");
        }
        JSONArray array = jsonObject.optJSONArray("events");
        if(array!=null) {
            // Event parsing is delegated, so its own rules for bad entries apply to this list.
            this.events = Event.parseJsonEvents(array);
        }
    }

    /**
     * Invalid elements are logged and omitted, so 3 entries with 1 lacking a title give 2
     * categories. An empty input gives an empty list.
     */
    static public List<Category> parseArray(JSONArray jsonArray) {
        List<Category> objects = new ArrayList<>();
        for (int i=0 ; i < jsonArray.length() ; i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Category object = new Category(jsonObject);
                objects.add(object);
            } catch (JSONException e) {
                Log.e("#CE", "Error parsing object: " + e.toString());
            }
        }
        return objects;
    }

    /**
     * Async List of Opt-in categories for current user
     */
    public interface GetOptinCategoriesCallback {
        /**
         * On success messages is null and objects is set. On failure objects is null and messages
         * holds one entry.
         */
        void callback(boolean success, ArrayList<String> messages, List<Category> objects);
    }
    /**
     * Needs a current config and current user. If either lookup throws, the outer catch reports
     * failure synchronously. For user 7 the path is base/users/7/optin/categories.
     */
    public static void getOptinCategories(Context context, final GetOptinCategoriesCallback callback) {
        try {

            Service service = User.getCurrentConfig(context).getService();
            HttpUrl url = service.getBaseUrl().addPathSegments("users")
                    .addPathSegments(""+User.getCurrentUser(context).objectId).addPathSegments("optin")
                    .addPathSegments("categories").build();
            Log.i("#CE", "url = " + url.toString());

            Request request = service.buildRequest(context, url);
            new OkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("#CE", e.toString(), e);
                    final ArrayList<String> messages = new ArrayList<>(Arrays.asList(e.getLocalizedMessage()));
                    callback.callback(false, messages, null);
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A non-2xx status is reported with its code and no list.
                    if (!response.isSuccessful()) {
                        response.close();
                        String messageError = "erreur serveur " + response.code();
                        Log.d("#CE", messageError);
                        final ArrayList<String> messages = new ArrayList<>(Arrays.asList(messageError));
                        callback.callback(false, messages, null);
                        return;
                    }
                    Log.d("#CE", "tout va bien code " + response.code());
                    Log.d("#CE", response.toString());
                    try {
                        String json = response.body().string();
                        Log.d("#CE", "json = " + json);
                        // The reply must be a top-level JSON array. A JSON object here throws and
                        // is reported as failure.
                        JSONArray jsonArray = new JSONArray(json);
                        final List<Category> objects = Category.parseArray(jsonArray);
                        callback.callback(true, null, objects);
                    } catch (Exception e) {
                        Log.e("#CE", e.toString(), e);
                        final ArrayList<String> messages = new ArrayList<>(Arrays.asList(e.getLocalizedMessage()));
                        callback.callback(false, messages, null);
                    }
                }
            });
        } catch (Exception e) {
            Log.e("#CE", e.toString(), e);
            final ArrayList<String> messages = new ArrayList<>(Arrays.asList(e.getLocalizedMessage()));
            callback.callback(false, messages, null);
        }
    }

    /**
     * Async Save Category for current user
     */
    public interface SaveAsyncCallback {
        /**
         * messages is null when the server answered with a readable success field, whether that
         * field was true or false.
         */
        void callback(boolean success, ArrayList<String> messages);
    }
    /**
     * For user 7 saving category 12, optin true sends POST base/users/7/optin/categories/12, and
     * optin false sends DELETE to the same URL. callback may be null, so every call to it is
     * guarded.
     */
    public void saveAsync(Context context, final SaveAsyncCallback callback) {
        try {

            Service service = User.getCurrentConfig(context).getService();
            HttpUrl url = service.getBaseUrl().addPathSegments("users")
                    .addPathSegments(""+User.getCurrentUser(context).objectId).addPathSegments("optin")
                    .addPathSegments("categories").addPathSegments(""+this.objectId).build();
            Log.i("#CE", "url = " + url.toString());
            // A builder rather than a finished request is taken so the HTTP method can be chosen
            // afterwards.
            Request.Builder builder = service.buildRequestBuilder(context, url);
            Request request;
            if(this.optin) {
                // OkHttp requires a body for POST, hence the empty zero-byte body with no media
                // type.
                request = builder.post(RequestBody.create(null, new byte[0])).build();
            } else {
                request = builder.delete().build();
            }
            new OkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("#CE", e.toString(), e);
                    final ArrayList<String> messages = new ArrayList<>(Arrays.asList(e.getLocalizedMessage()));
                    if(callback!=null) {
                        callback.callback(false, messages);
                    }
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        response.close();
                        String messageError = "erreur serveur " + response.code();
                        Log.d("#CE", messageError);
                        final ArrayList<String> messages = new ArrayList<>(Arrays.asList(messageError));
                        if(callback!=null) {
                            callback.callback(false, messages);
                        }
                        return;
                    }
                    Log.d("#CE", "tout va bien code " + response.code());
                    Log.d("#CE", response.toString());
                    try {
                        String json = response.body().string();
                        Log.d("#CE", "json = " + json);
                        JSONObject jsonObject = new JSONObject(json);
                        // The outcome comes from the reply's success field, not just the status. A
                        // 2xx reply with success false reports false, and one without the field
                        // throws and reports failure with the exception message.
                        boolean success = jsonObject.getBoolean("success");
                        if(callback!=null) {
                            callback.callback(success, null);
                        }
                    } catch (Exception e) {
                        Log.e("#CE", e.toString(), e);
                        final ArrayList<String> messages = new ArrayList<>(Arrays.asList(e.getLocalizedMessage()));
                        if(callback!=null) {
                            callback.callback(false, messages);
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.e("#CE", e.toString(), e);
            final ArrayList<String> messages = new ArrayList<>(Arrays.asList(e.getLocalizedMessage()));
            if(callback!=null) {
                callback.callback(false, messages);
            }
        }
    }
}
