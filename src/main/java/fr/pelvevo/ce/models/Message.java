/*
 * Wraps a text message, serializes it as JSON with a single "message" key and posts it to the
 * messages endpoint under the current service's base URL. The callback gets true only when the
 * server answers 2xx with a JSON body whose success flag is true. Any other outcome gives false
 * and an error string.
 */
package fr.pelvevo.ce.models;

import android.content.Context;
import android.util.Log;

import fr.pelvevo.ce.core.Constants;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class Message {

    private String message;


    public Message(String msg) {
        this.message = msg;
    }


    /**
     * Builds a fresh JSON object on each call. An exception while building it is logged and turns
     * into a null return.
     */
    public JSONObject toJSON() {
        try {
            JSONObject object = new JSONObject();
            object.put("message", message);
            return object;
        } catch (Exception exc) {
            Log.d("#CE", "Message.toJSON exception: " + exc.toString());
            return null;
        }
    }

    public interface MessageCreateCallback {
        void callback(boolean isSuccess, String error);
    }

    /**
     * Returns at once. The callback runs later on an OkHttp worker thread, or synchronously when
     * building the request throws.
     */
    public void createAsync(final Context context, final MessageCreateCallback callback) {


        try {
            Service service = User.getCurrentConfig(context).getService();

            HttpUrl httpURL = service.getBaseUrl().
                    addPathSegments("messages").
                    build();

            Log.i("#CE", "url = " + httpURL.toString());

            OkHttpClient client = new OkHttpClient();
            String json = this.toJSON().toString();
            Log.d("#CE", "json : " + json);
            // The body is sent with the JSON media type from Constants.
            RequestBody body = RequestBody.create(Constants.MEDIA_TYPE_JSON, json);
            // The service's builder supplies the base request, and post turns it into a POST
            // carrying the JSON body.
            Request request = service.buildRequestBuilder(context, httpURL).post(body).build();


            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    callback.callback(false, e.getLocalizedMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Unlike the Event requests, the status code is logged but the callback gets
                    // only the fixed text "Erreur serveur".
                    if (!response.isSuccessful()) {
                        response.close();
                        Log.d("#CE", "erreur serveur " + response.code());
                        callback.callback(false, "Erreur serveur");
                        return;
                    } else {
                        Log.d("#CE", "tout va bien code " + response.code());
                        Log.d("#CE", response.toString());
                        try {
                            String jsonData = response.body().string();
                            Log.i("#CE", "json = " + jsonData);
                            JSONObject json = new JSONObject(jsonData);
                            // getBoolean throws when success is missing or not boolean, and the
                            // catch below then reports the exception's message.
                            boolean success = json.getBoolean("success");
                            if (success) {
                                callback.callback(true, null);
                            } else {
                                // optString gives an empty string when the server sends no error
                                // key.
                                String error = json.optString("error");
                                callback.callback(false, error);
                            }

                        } catch (Exception e) {
                            Log.e("#CE", e.toString(), e);
                            callback.callback(false, e.getLocalizedMessage());
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.e("#CE", e.toString(), e);
            callback.callback(false, e.getLocalizedMessage());
        }

    }
}
