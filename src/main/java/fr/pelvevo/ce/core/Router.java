package fr.pelvevo.ce.core;

import fr.pelvevo.ce.R;

import okhttp3.HttpUrl;

/**
 * Where the app talks to before a config is stored (login, signup, activation, app check). Both
 * values are settings: the string resources api_root_url and api_key.
 */
public class Router {

    /**
     * API root for the given CE instance. Every instance is served from the same root; the
     * instance itself travels in the request bodies.
     */
    public static HttpUrl getUrl(String instance) {
        return HttpUrl.get(AppStateHolder.getInstance().context.getString(R.string.api_root_url));
    }

    /** Key sent as "Basic <key>" before login. */
    public static String getApiKey() {
        return AppStateHolder.getInstance().context.getString(R.string.api_key);
    }
}
