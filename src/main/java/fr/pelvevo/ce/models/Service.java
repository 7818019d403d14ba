/*
 * Holds the connection settings of a backend API, read from a JSON config, and turns them into
 * OkHttp URLs and requests. getBaseUrl starts a URL from scheme, host, port and endpoint path, and
 * callers append their own segments. They then pass the URL to buildRequest or
 * buildRequestBuilder, which attach the headers from getHeaders. Those headers read the cached
 * current user, so they reflect login state at the moment each request is built.
 */
package fr.pelvevo.ce.models;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.pelvevo.ce.core.Utils;

import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;

import org.json.JSONObject;

public class Service {
    private static final String TAG = "#CE";

    // Attributes
    private String api_url;
    private String api_key;
    private String api_scheme;
    private String api_host;
    private String api_endpoint;
    private int api_port;

    // Constructor
    public Service(JSONObject config) {
        // Keys are read in order. If one is missing or has the wrong type, the exception is logged
        // and reported, and that field and every field after it keep their defaults: null, or 0
        // for the port.
        try {
            api_url = config.getString("api_url");
            api_key = config.getString("api_key");
            api_scheme = config.getString("api_scheme");
            api_host = config.getString("api_host");
            api_endpoint = config.getString("api_endpoint");
            api_port = config.getInt("api_port");
        } catch (Exception  e) {
            Log.e(TAG, "Error Service init : " + e.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public String getApi_url() { return api_url; }

    public String getApiKey() {
        return api_key;
    }

    public String getApiScheme() {
        return api_scheme;
    }

    public String getApiHost() {
        return api_host;
    }

    public String getApiEndpoint() {
        return api_endpoint;
    }

    public int getApiPort() {
        return api_port;
    }

    public Map<String, String> getHeaders(Context context) {
        Map<String, String> headers = new HashMap<String, String>();

        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        headers.put("App-Version", Utils.getAppVersion(context));
        // The stored key is appended as it is; no encoding is applied here.
        headers.put("Authorization", "Basic " + getApiKey());
        // Reads the cache through User. When both a user and a config are stored this sends the
        // user's object id, e.g. "42"; otherwise it sends "not-logged-in".
        headers.put("User-Id", User.isLoggedIn(context) ? String.valueOf(User.getCurrentUser(context).objectId) : "not-logged-in");

        return headers;
    }

    public Request.Builder buildRequestBuilder(Context context, HttpUrl url) {
        Request.Builder builder = new Request.Builder();
        builder.url(url);

        Map<String, String> headers = getHeaders(context);
        // The map holds one value per name, so each header is added once; HashMap iteration gives
        // no fixed order.
        for (String key : headers.keySet()) {
            builder.addHeader(key, headers.get(key));
        }

        return builder;
    }

    public Request buildRequest(Context context, HttpUrl url) {
        return buildRequestBuilder(context, url).build();
    }

    /**
     * addPathSegments splits the endpoint on slashes, so an endpoint "api/v1" yields two segments
     * after host and port. Callers append more segments and must still call build().
     */
    public HttpUrl.Builder getBaseUrl() {
        return new HttpUrl.Builder().scheme(getApiScheme())
                .host(getApiHost())
                .port(getApiPort())
                .addPathSegments(getApiEndpoint());
    }
}
