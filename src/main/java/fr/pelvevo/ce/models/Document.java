/*
 * Wraps a document URL and loads the documents attached to a server object. getDocuments calls
 * base/{objectName}/{objectId}/documents on the current user's Service and expects a JSON array of
 * URL strings. parseJsonDocuments turns that array into Document instances before they reach the
 * callback. getFilename derives a display name from the stored URL. Article.getDocuments calls
 * this with the articles resource name.
 */
package fr.pelvevo.ce.models;

import android.content.Context;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class Document {
    /**
     * URL of the file, which is null when the no-argument constructor is used.
     */
    private String urlString;

    public Document() {

    }

    public Document(String url) {
        urlString = url;
    }

    public String getUrlString() {
        return urlString;
    }

    public String getFilename() {
        // The name comes from the URL alone, because no Content-Disposition or MIME type is
        // supplied. For example, a URL whose path ends in report.pdf gives report.pdf.
        return URLUtil.guessFileName(urlString, null, null);
    }

    //====================================================================================================================================
    // Sync documents from JSON
    //====================================================================================================================================

    public static List<Document> parseJsonDocuments(JSONArray documentsJson) {
        // Each element is taken as a URL string, and an element the getter rejects is logged and
        // skipped. An empty array gives an empty list, and the order of the input is kept.
        Log.i("#CE", "parseJsonDocuments count " + documentsJson.length());
        List<Document> documents = new ArrayList<>();
        for(int i=0 ; i<documentsJson.length() ; i++) {
            try {
                String documentJson = documentsJson.getString(i);
                Document document = new Document(documentJson);
                documents.add(document);
            } catch (JSONException e) {
                Log.e("#CE", "Erreur parse document: " + e.toString());
            }
        }
        return documents;
    }

    //====================================================================================================================================
    // Async fetch documents
    //====================================================================================================================================

    /**
     * Async List of Documents for a specific Object
     */
    public interface GetDocumentsCallback {
        /**
         * On success messages is null and documents is set. On failure documents is null and
         * messages holds one entry.
         */
        void callback(boolean success, ArrayList<String> messages, List<Document> documents);
    }

    /**
     * objectName is added with addPathSegments, so it may contain slashes, while objectId becomes
     * one segment. For example, ("articles", 42) requests base/articles/42/documents. The callback
     * runs on an OkHttp worker thread.
     */
    public static void getDocuments(Context context, String objectName, int objectId, final GetDocumentsCallback callback) {
        try {

            Service service = User.getCurrentConfig(context).getService();

            HttpUrl url = service.getBaseUrl().addPathSegments(objectName).addPathSegment(""+objectId).addPathSegment("documents").build();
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
                    // A non-2xx status reports the code only, for example "erreur serveur 403" for
                    // a 403 reply.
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
                        // A top-level object instead of an array throws here and is reported as
                        // failure.
                        JSONArray jsonArray = new JSONArray(json);
                        final List<Document> documents = Document.parseJsonDocuments(jsonArray);
                        callback.callback(true, null, documents);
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

}
