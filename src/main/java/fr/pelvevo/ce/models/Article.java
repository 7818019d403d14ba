/*
 * Represents an article from the current service and loads articles over HTTP. getById and
 * getAllArticles both take the base URL and request from the current user's Config Service. They
 * call the articles endpoint asynchronously and turn the JSON reply into Article objects, using
 * parseJsonArticles for the list form. Results and failures reach a caller-supplied callback,
 * never a return value. getDocuments forwards to Document.getDocuments with the "articles"
 * resource name and this article's id.
 */
package fr.pelvevo.ce.models;

import android.content.Context;
import android.util.Log;

import fr.pelvevo.ce.core.Utils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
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

/**
 * Serializable so an instance can be passed whole, for example as an Intent extra. Every field
 * type here is itself serializable.
 */
public class Article implements Serializable {

    public int objectId;
    public String title;
    public String description;
    public int segmentId;
    /**
     * Any value above zero marks the article as pinned.
     */
    public int weight;
    public int state;
    public Date createdAt;
    /**
     * Filled from the photo_url key.
     */
    public String urlPicture;

    /**
     * Every field is read with a strict getter, so a missing or mistyped key throws JSONException
     * and no Article is created. parseJsonArticles relies on that throw to skip bad entries.
     */
    public Article(JSONObject jsonObject) throws JSONException {
        this.objectId = jsonObject.getInt("object_id");
        this.title = jsonObject.getString("title");
        this.description = jsonObject.getString("description");
        this.segmentId = jsonObject.getInt("segment_id");
        this.weight = jsonObject.getInt("weight");
        this.state = jsonObject.getInt("state");

        // created_at is parsed with a fixed pattern: four-digit year, month and day, then 24-hour
        // time with seconds. How a mismatch is handled is up to Utils.dateFromString.
        this.createdAt = Utils.dateFromString(jsonObject.getString("created_at"), "yyyy-MM-dd HH:mm:ss");
        this.urlPicture = jsonObject.getString("photo_url");
    }

    /**
     * Pinned means strictly positive weight: 3 is pinned, while 0 and -1 are not.
     */
    public boolean isPinned() {
        return this.weight > 0;
    }

    /**
     * Async Single Article
     */
    public interface GetByIdCallback {
        /**
         * On success messages is null and article is set. On failure article is null and messages
         * holds one entry, possibly a null message.
         */
        void callback(boolean success, ArrayList<String> messages, Article article);
    }
    /**
     * id goes through addPathSegments, so a value containing slashes becomes several path
     * segments. The callback runs on an OkHttp worker thread.
     */
    public static void getById(Context context, String id, final GetByIdCallback callback) {
        // Failures before the call is enqueued, such as no current config, are caught below and
        // reported synchronously.
        try {

            Service service = User.getCurrentConfig(context).getService();
            HttpUrl url = service.getBaseUrl().addPathSegments("articles").addPathSegments(id).build();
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
                    // A non-2xx status reports the code only, for example "erreur serveur 500" for
                    // a 500 reply.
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
                        // The body is parsed before it is logged, so malformed JSON goes straight
                        // to the catch without the raw text appearing in the log.
                        JSONObject jsonObject = new JSONObject(json);
                        Log.d("#CE", "json = " + json);
                        Article object = new Article(jsonObject);
                        callback.callback(true, null, object);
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
     * Async All Articles
     */
    public interface GetAllArticlesCallback {
        /**
         * On success, articles may be shorter than the server's array, because entries that fail
         * to parse are dropped.
         */
        void callback(boolean success, ArrayList<String> messages, List<Article> articles);
    }
    /**
     * Lists all articles under the service base URL. The reply must be a top-level JSON array;
     * otherwise new JSONArray throws and the callback reports failure.
     */
    public static void getAllArticles(Context context, final GetAllArticlesCallback callback) {
        try {

            Service service = User.getCurrentConfig(context).getService();
            HttpUrl url = service.getBaseUrl().addPathSegments("articles").build();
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
                        // Individual bad entries do not fail the whole request; only an
                        // unparseable array does.
                        final List<Article> articles = parseJsonArticles(new JSONArray(json));
                        callback.callback(true, null, articles);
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
     * Converts each element independently. A non-object element, or one missing a required field,
     * is logged and skipped, so 5 entries with 1 bad yield 4 Articles in their original order. An
     * empty array yields an empty list, never null.
     */
    public static List<Article> parseJsonArticles(JSONArray articlesJson) {
        Log.i("#CE", "parsejsonArticles count " + articlesJson.length());
        List<Article> articles = new ArrayList<>();
        for (int i=0 ; i<articlesJson.length() ; i++) {
            try {
                JSONObject articleJson = articlesJson.getJSONObject(i);
                Article article = new Article(articleJson);
                articles.add(article);
            } catch (JSONException e) {
                Log.e("#CE", "Erreur parse Article: " + e.toString());
            }
        }
        return articles;
    }

    /**
     * Fetch the documents of this Article
     */
    public void getDocuments(Context context, Document.GetDocumentsCallback callback) {
        // Reuses the articles path prefix, so for an article with id 42 the request goes to
        // base/articles/42/documents.
        Document.getDocuments(context, "articles", this.objectId, callback);
    }

}
