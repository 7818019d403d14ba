/*
 * Models a server-sent notice and fetches it. checkAsync asks the current instance's app/check
 * endpoint, sending platform, app version and package name. On a usable reply it builds an Alert
 * from the JSON body and hands it to the caller's callback. The caller can then pass an Activity
 * to performAction, which switches on the parsed Action to open a link, show AlertActivity with
 * the raw JSON, end the process, or do nothing. The original JSONObject is kept so it can be
 * forwarded unchanged to AlertActivity.
 */
package fr.pelvevo.ce.models;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import fr.pelvevo.ce.activities.AlertActivity;
import fr.pelvevo.ce.core.Router;
import fr.pelvevo.ce.core.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Alert {

    public String platform;
    public String appVersionUser;
    public String appVersionLatest;
    /**
     * Payload for the action, used as the URI for OPEN_URL. After construction it is the empty
     * string, not null, when the key is missing.
     */
    public String value = null;
    public Action action = Action.NONE;
    public boolean canDismiss = false;
    /**
     * The whole server object, kept so DISPLAY_URL and DISPLAY_TEXT can pass it on as a string
     * extra.
     */
    public JSONObject jsonObject;

    public enum Action {
        OPEN_URL,
        DISPLAY_URL,
        DISPLAY_TEXT,
        EXIT,
        NONE;
        /**
         * Maps the server's action name to an Action ignoring case, so "open_url" and "OPEN_URL"
         * both give OPEN_URL. Null or any unknown name gives NONE rather than throwing.
         */
        public static Action parseString(String stringAction) {
            if(stringAction==null) {
                return NONE;
            }
            if(stringAction.equalsIgnoreCase("OPEN_URL")) {
                return OPEN_URL;
            } else if(stringAction.equalsIgnoreCase("DISPLAY_URL")) {
                return DISPLAY_URL;
            } else if(stringAction.equalsIgnoreCase("DISPLAY_TEXT")) {
                return DISPLAY_TEXT;
            } else if(stringAction.equalsIgnoreCase("EXIT")) {
                return EXIT;
            } else {
                return NONE;
            }
        }
    }

    /**
     * String fields use optString, so missing keys become empty strings, and an absent action
     * parses to NONE. Only can_dismiss is read strictly: a missing or non-boolean value throws
     * JSONException out of the constructor.
     */
    public Alert(JSONObject json) throws JSONException {
        jsonObject = json;
        platform = json.optString("platform");
        appVersionUser = json.optString("app_version_user");
        appVersionLatest = json.optString("app_version_latest");
        value = json.optString("value");
        action = Action.parseString(json.optString("action"));
        canDismiss = json.getBoolean("can_dismiss");
    }

    /**
     * Every branch except NONE starts an activity or ends the process, so the Activity must be
     * live when this is called.
     */
    public void performAction(Activity activity) {
        Log.d("#CE", "APIAlert: performAction");
        switch (action) {
            case OPEN_URL:
                // Hands value to whichever app handles ACTION_VIEW for that URI, for example a
                // browser for a web link.
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setData(Uri.parse(value));
                activity.startActivity(viewIntent);
                break;
            case DISPLAY_URL:
            case DISPLAY_TEXT:
                Intent intent = new Intent(activity, AlertActivity.class);
                // Alert implements neither Serializable nor Parcelable, so the alert travels as
                // its JSON text under the "alert" key.
                intent.putExtra("alert", jsonObject.toString());
                activity.startActivity(intent);
                break;
            case EXIT:
                // Kills the app's own process at once, so nothing after this call in the caller
                // runs.
                android.os.Process.killProcess(android.os.Process.myPid());
                break;
            case NONE:
                Log.d("#CE", "APIAlert: nothing to do");
                break;
            default:
                Log.d("#CE", "APIAlert: nothing to do");
                break;
        }
    }

    /**
     * Async check
     */
    public interface CheckAlertCallback {
        /**
         * On success messages is null and alert is set. On failure alert is null and messages
         * holds exactly one entry, which is itself null when the exception has no message.
         */
        void callback(boolean success, ArrayList<String> messages, Alert alert);
    }
    /**
     * Returns immediately. The callback fires later on an OkHttp worker thread, not the UI thread,
     * so callers must switch threads before touching views. Each call builds its own OkHttpClient.
     */
    public static void checkAsync(Context context, final CheckAlertCallback callback) {
        Log.d("#CE", "Alert.checkAsync");
        // Exceptions thrown while reading the instance, building the URL or enqueuing reach the
        // outer catch. In that case the callback runs synchronously on the calling thread.
        try {
            String instance = User.getCurrentInstance(context);
            HttpUrl url = Router.getUrl(instance).newBuilder()
                    .addPathSegment("app")
                    .addPathSegment("check")
                    .addQueryParameter("platform", "Android")
                    .addQueryParameter("app_version", Utils.getAppVersion(context))
                    .addQueryParameter("bundle", context.getPackageName())
                    .build();
            Log.i("#CE", "url = " + url.toString());
            Request request = new Request.Builder().url(url).build();
            new OkHttpClient().newCall(request).enqueue(new Callback() {
                // Network-level failure such as no connection or a timeout, where no response
                // exists.
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("#CE", e.toString(), e);
                    final ArrayList<String> messages = new ArrayList<>(Arrays.asList(e.getLocalizedMessage()));
                    callback.callback(false, messages, null);
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A non-2xx status discards the body and reports the code, for example a 404
                    // reply yields "erreur serveur 404".
                    if (!response.isSuccessful()) {
                        // Closing releases the connection. The status code stays readable
                        // afterwards because it is held on the Response object.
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
                        // An empty body is reported as its own failure instead of being parsed,
                        // since new JSONObject on an empty string would throw.
                        if(json!=null && json.length()>0) {
                            JSONObject jsonObject = new JSONObject(json);
                            Alert alert = new Alert(jsonObject);
                            callback.callback(true, null, alert);
                        } else {
                            final ArrayList<String> messages = new ArrayList<>(Arrays.asList("API returned nothing"));
                            callback.callback(false, messages, null);
                        }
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
