/*
 * Manages the signed-in user's session. Static caches for the current user, config and instance
 * name are each backed by the private "User" SharedPreferences file. The class also makes
 * asynchronous OkHttp calls for login, signup, account activation, profile saves and status
 * checks. Login, signup and activation build URLs from Router with the current instance and send
 * Router's key. Saves and status checks build URLs from the Service inside the stored Config and
 * use its headers, so they rely on an earlier successful login, which stores both config and user.
 * Results arrive through small callback interfaces on OkHttp's background threads.
 */
package fr.pelvevo.ce.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.pelvevo.ce.core.Constants;
import fr.pelvevo.ce.core.Router;
import fr.pelvevo.ce.core.Utils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class User implements Serializable {
    private static final String TAG = "#CE";
    private static final String PREFS_USER = "User";
    /**
     * Process-wide caches shared by every caller. They are filled lazily from preferences, or set
     * by login and setCurrentInstance.
     */
    private static User currentUser;
    private static Config currentConfig;
    private static String currentInstance;

    /**
     * One preference key per category, e.g. category 7 maps to "categoryReadAt_7", kept in the
     * same file as the session.
     */
    private static String categoryReadAtKey(int categoryId) {
        return "categoryReadAt_" + categoryId;
    }

    public static void saveCategoryRead(Context context, int categoryId) {
        String key = categoryReadAtKey(categoryId);
        SharedPreferences prefs = context.getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
        String now = Utils.dateToString(new Date());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, now);
        // commit writes synchronously, so the timestamp is on disk before the method returns.
        editor.commit();
    }

    public static Date categoryReadAt(Context context, int categoryId) {
        String key = categoryReadAtKey(categoryId);
        SharedPreferences prefs = context.getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
        String dateString = prefs.getString(key, null);
        if (dateString == null) {
            return null;
        }
        // This pattern must match the format Utils.dateToString wrote in saveCategoryRead. A
        // category never marked read returns null.
        return Utils.dateFromString(dateString, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Loads the user from the stored JSON on the first call only. If nothing is stored or parsing
     * fails, null is returned and nothing is cached, so the next call reads preferences again.
     */
    synchronized static public User getCurrentUser(Context context) {
        if (currentUser == null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
            String json = prefs.getString("user", null);

            if (json != null) {
                try {
                    JSONObject jsonUser = new JSONObject(json);
                    currentUser = new User(jsonUser);
                } catch (Exception e) {
                    Log.e(TAG, "Error getCurrentUser: " + e.toString());
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
        return currentUser;
    }

    /**
     * Lazy load like getCurrentUser, but for the stored config. When the config is absent or
     * cannot be parsed, nothing is cached and null is returned.
     */
    synchronized static public Config getCurrentConfig(Context context) {
        if (currentConfig == null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
            String json = prefs.getString("config", null);

            try {
                JSONObject jsonConfig = new JSONObject(json);
                currentConfig = new Config(jsonConfig);
            } catch (Exception e) {
                Log.e(TAG, "Error getCurrentConfig: " + e.toString());
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        return currentConfig;
    }

    /**
     * Caches the user before persisting it. Returning from finally discards any exception from the
     * try block, so the caller always gets whatever currentUser now holds.
     */
    static private User setCurrentUser(Context context, JSONObject jsonUser) {
        try {
            currentUser = new User(jsonUser);
            SharedPreferences prefs = context.getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("user", jsonUser.toString());
            editor.commit();
        } catch (Exception e) {
            Log.e(TAG, "Error setCurrentUser: " + e.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            return currentUser;
        }
    }

    /**
     * Mirrors setCurrentUser for the config, including the return from finally that discards
     * exceptions.
     */
    static private Config setCurrentConfig(Context context, JSONObject jsonConfig) {
        try {
            currentConfig = new Config(jsonConfig);
            SharedPreferences prefs = context.getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("config", jsonConfig.toString());
            editor.commit();
        } catch (Exception e) {
            Log.e(TAG, "Error setCurrentConfig: " + e.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            return currentConfig;
        }
    }

    /**
     * Updates the cache and the stored value together. Later login, signup and activation calls
     * use this name both for the Router URL and in the request body.
     */
    static public String setCurrentInstance(Context context, String instance) {
        try {
            currentInstance = instance;
            SharedPreferences prefs = context.getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("instance", instance);
            editor.commit();
        } catch (Exception e) {
            Log.e(TAG, "Error setCurrentInstance: " + e.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            return currentInstance;
        }
    }

    /**
     * Defaults to "fr.pelvevo.ce" when nothing is stored. The value is then cached for the process.
     */
    synchronized static public String getCurrentInstance(Context context) {
        if (currentInstance == null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
            String instance = prefs.getString("instance", "fr.pelvevo.ce");

            try {
                currentInstance = instance;
            } catch (Exception e) {
                Log.e(TAG, "Error getCurrentInstance: " + e.toString());
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        return currentInstance;
    }

    // Attributes
    public int objectId;
    public int segmentId;
    public String onesignalId;
    public String stripeId;

    // Constructor
    public User(JSONObject jsonUser) {
        try {
            objectId = jsonUser.getInt("object_id");
            segmentId = jsonUser.getInt("segment_id");
            onesignalId = jsonUser.getString("onesignal_id");
            stripeId = jsonUser.optString("stripe_id");
        } catch (Exception e) {
            Log.e(TAG, "Error user init : " + e.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Delegates to the Payment object held by the cached config, so a config must already be
     * stored, as login does.
     */
    public static boolean shouldPayWithStripe(Context context) {
        Payment payment = getCurrentConfig(context).getPayment();
        return payment.shouldPayWithStripe();
    }

    // Public methods
    public static boolean isLoggedIn(Context context){
        // Both caches must load, so a stored user without a stored config counts as logged out.
        return getCurrentUser(context) != null && getCurrentConfig(context) != null;
    }

    /**
     * After this, getCurrentUser finds nothing stored and isLoggedIn returns false. The instance
     * name is kept, so the next login targets the same instance.
     */
    public static void logout(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("user");
        editor.remove("config");
        editor.commit();
        currentUser = null;
    }

    /**
     * Posts email, password and instance to users/login under the Router URL for the current
     * instance, with Router's key as the only Authorization. Transport errors, non-2xx replies, a
     * false success flag and parse errors are each reported as false with an exception.
     */
    static public void loginAsync(Context context, String email, String password, final LoginCallback callback) {
        try {
            HttpUrl url = Router.getUrl(getCurrentInstance(context)).newBuilder()
                    .addPathSegments("users/login")
                    .build();

            Log.i(TAG, "url = " + url.toString());

            JSONObject jsonUser = new JSONObject();
            jsonUser.put("email", email);
            jsonUser.put("password", password);
            jsonUser.put("instance", getCurrentInstance(context));
            String jsonString = jsonUser.toString();

            RequestBody body = RequestBody.create(Constants.MEDIA_TYPE_JSON, jsonString);
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("Authorization", "Basic " + Router.getApiKey())
                    .build();

            OkHttpClient client = new OkHttpClient();
            // enqueue returns at once, and these callbacks run on an OkHttp background thread, so
            // callers must move any UI work to the main thread themselves.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    callback.callback(false, null, e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is not read on this path, so it is closed here to release the
                    // connection, and the HTTP reason phrase becomes the error message.
                    if (!response.isSuccessful()) {
                        response.close();
                        callback.callback(false, null, new Exception(response.message()));
                    }
                    else {
                        Log.i(TAG, "tout va bien code " + response.code());
                        Log.i(TAG, response.toString());

                        try {
                            // string() reads the whole body and closes it, so it is called only
                            // once.
                            String jsonString = response.body().string();

                            Log.i(TAG, "json = " + jsonString);
                            JSONObject jsonResponse = new JSONObject(jsonString);
                            // A reply without a success key throws and is reported as a failure by
                            // the catch below.
                            if (jsonResponse.getBoolean("success")) {
                                JSONObject jsonConfig = jsonResponse.getJSONObject("config");
                                // The config is stored before the user, so both caches can be
                                // filled and isLoggedIn can hold by the time the callback receives
                                // the user.
                                setCurrentConfig(context, jsonConfig);
                                JSONObject jsonUser = jsonResponse.getJSONObject("user");
                                User user = setCurrentUser(context, jsonUser);
                                callback.callback(true, user, null);
                            }
                            else {
                                // error_code defaults to 0 and error to a generic server message.
                                // A reply {"success":false,"error_code":2,"error":"x"} gives
                                // AccountNotActivatedException("x"); any other code gives a plain
                                // Exception.
                                int errorCode = jsonResponse.optInt("error_code", 0);
                                String error = jsonResponse.optString("error", "Erreur serveur");

                                // error code 2: account not activated yet
                                if (2 == errorCode) {
                                    callback.callback(false, null, new AccountNotActivatedException(error));
                                } else {
                                    callback.callback(false, null, new Exception(error));
                                }
                            }
                        } catch (Exception  e) {
                            Log.e(TAG, e.toString(), e);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            callback.callback(false, null, e);
                        }
                    }
                }
            });
        }

        catch (Exception e) {
            // Failures before the call is queued, such as a JSON error while building the body,
            // are reported here synchronously on the caller's thread.
            Log.e(TAG, e.toString(), e);
            callback.callback(false, null, e);
        }
    }

    /**
     * Sends jsonUser as a PUT to users/<id> under the Service base URL, with Service headers. The
     * id comes from the cached current user, not from this object's fields. callback may be null,
     * and errors are reported as a one-item list.
     */
    public void saveAsync(Context context, JSONObject jsonUser, final saveAsyncCallback callback) {
        try {
            Service service = User.getCurrentConfig(context).getService();

            HttpUrl url = service.getBaseUrl()
                    .addPathSegments("users")
                    .addPathSegments("" + User.getCurrentUser(context).objectId)
                    .build();
            Log.i(TAG, "url = " + url.toString());

            String jsonString = jsonUser.toString();

            RequestBody body = RequestBody.create(Constants.MEDIA_TYPE_JSON, jsonString);
            Request request = service.buildRequestBuilder(context, url).put(body).build();
            OkHttpClient client = new OkHttpClient();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, e.toString(), e);
                    // getLocalizedMessage can return null, in which case the list holds one null
                    // entry.
                    ArrayList<String> errors = new ArrayList<>(Arrays.asList(e.getLocalizedMessage()));
                    if (callback != null) {
                        callback.callback(false, errors);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.d(TAG, "user.saveAsync() response.code: " + response.code());
                    // The body is not read on either branch.
                    response.close();
                    // Closing first still works, because isSuccessful and toString use only the
                    // status line, not the body.
                    if (!response.isSuccessful()) {
                        String error = "user.saveAsync() error: " + response.toString();
                        Log.d(TAG, error);
                        ArrayList<String> errors = new ArrayList<>(Arrays.asList(error));
                        if (callback != null) {
                            callback.callback(false, errors);
                        }

                    } else {
                        if (callback != null) {
                            callback.callback(true, null);
                        }
                        Log.d(TAG, response.toString());
                    }
                }
            });

        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
            ArrayList<String> errors = new ArrayList<>(Arrays.asList(e.getLocalizedMessage()));
            if (callback != null) {
                callback.callback(false, errors);
            }
        }
    }

    /**
     * Posts names, email, password and instance to users/signup with only Router's key. Failures
     * pass a text message: the reason phrase, the server's error, the "erreur" default or an
     * exception's toString. Unlike login, nothing is cached or stored.
     */
    static public void signupAsync(Context context, String firstname, String lastname, String email, String password, final SignupCallback callback) {
        try {
            HttpUrl url = Router.getUrl(getCurrentInstance(context)).newBuilder()
                    .addPathSegments("users/signup")
                    .build();

            Log.i(TAG, "url = " + url.toString());

            JSONObject jsonUser = new JSONObject();
            jsonUser.put("firstname", firstname);
            jsonUser.put("lastname", lastname);
            jsonUser.put("email", email);
            jsonUser.put("password", password);
            jsonUser.put("instance", getCurrentInstance(context));
            String jsonString = jsonUser.toString();

            RequestBody body = RequestBody.create(Constants.MEDIA_TYPE_JSON, jsonString);
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("Authorization", "Basic " + Router.getApiKey())
                    .build();

            OkHttpClient client = new OkHttpClient();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    callback.callback(false, e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        response.close();
                        callback.callback(false, response.message());
                    }
                    else {
                        Log.i(TAG, "tout va bien code " + response.code());
                        Log.i(TAG, response.toString());

                        try {
                            String jsonString = response.body().string();

                            Log.i(TAG, "json = " + jsonString);
                            JSONObject jsonResponse = new JSONObject(jsonString);
                            if (jsonResponse.getBoolean("success")) {
                                callback.callback(true, null);
                            } else {
                                String error = jsonResponse.optString("error", "erreur");
                                callback.callback(false, error);
                            }
                        } catch (Exception  e) {
                            Log.e(TAG, e.toString(), e);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            callback.callback(false, e.toString());
                        }
                    }
                }
            });
        }

        catch (Exception e) {
            Log.e(TAG, e.toString(), e);
            FirebaseCrashlytics.getInstance().recordException(e);
            callback.callback(false, e.toString());
        }
    }

    /**
     * Same request and reply handling as signupAsync, but it posts email, code and instance to
     * users/activate.
     */
    static public void activateAccountAsync(Context context, String email, String code, final AccountActivationCallback callback) {
        try {
            HttpUrl url = Router.getUrl(getCurrentInstance(context)).newBuilder()
                    .addPathSegments("users/activate")
                    .build();

            Log.i(TAG, "url = " + url.toString());

            JSONObject jsonUser = new JSONObject();
            jsonUser.put("email", email);
            jsonUser.put("code", code);
            jsonUser.put("instance", getCurrentInstance(context));
            String jsonString = jsonUser.toString();
            Log.d(TAG, "login json : " + jsonString);

            RequestBody body = RequestBody.create(Constants.MEDIA_TYPE_JSON, jsonString);
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("Authorization", "Basic " + Router.getApiKey())
                    .build();

            OkHttpClient client = new OkHttpClient();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    callback.callback(false, e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        response.close();
                        callback.callback(false, response.message());
                    }
                    else {
                        Log.i(TAG, "tout va bien code " + response.code());
                        Log.i(TAG, response.toString());

                        try {
                            String jsonString = response.body().string();

                            Log.i(TAG, "json = " + jsonString);
                            JSONObject jsonResponse = new JSONObject(jsonString);
                            if (jsonResponse.getBoolean("success")) {
                                callback.callback(true, null);
                            } else {
                                String error = jsonResponse.optString("error", "erreur");
                                callback.callback(false, error);
                            }
                        } catch (Exception  e) {
                            Log.e(TAG, e.toString(), e);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            callback.callback(false, e.toString());
                        }
                    }
                }
            });
        }

        catch (Exception e) {
            Log.e(TAG, e.toString(), e);
            callback.callback(false, e.toString());
        }
    }

    /**
     * Sends a GET to users/<id>/status with Service headers for the cached user. Every failure,
     * whether a transport error, a non-2xx reply or bad JSON, reports (false, false, 0, false), so
     * callers must check success before using the other values.
     */
    static public void getStatusAsync(Context context, final StatusCallback callback) {
        try {
            Service service = User.getCurrentConfig(context).getService();

            HttpUrl url = service.getBaseUrl()
                    .addPathSegments("users")
                    .addPathSegments(String.valueOf(User.getCurrentUser(context).objectId))
                    .addPathSegments("status")
                    .build();
            Log.i(TAG, "url = " + url.toString());

            // No method is set on the builder, so OkHttp sends a GET.
            Request request = service.buildRequest(context, url);
            OkHttpClient client = new OkHttpClient();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, e.toString(), e);
                    callback.callback(false, false, 0, false);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        response.close();
                        Log.d(TAG, "erreur serveur " + response.code());
                        callback.callback(false, false, 0, false);
                    }
                    else {
                        Log.d(TAG, "tout va bien code " + response.code());
                        Log.d(TAG, response.toString());

                        try {
                            String jsonString = response.body().string();

                            Log.d(TAG, "json = " + jsonString);
                            JSONObject jsonResponse = new JSONObject(jsonString);
                            JSONObject jsonStatus = jsonResponse.getJSONObject("status");
                            // Status flags arrive as strings and only "1" means true, so "0",
                            // "true" or "" all give false.
                            boolean forceLogout = "1".equals(jsonStatus.getString("force_logout"));
                            // state is parsed from a string, so "3" gives 3, while a non-numeric
                            // value throws and ends in the failure callback.
                            int state =  Integer.valueOf(jsonStatus.getString("state"));
                            boolean optinAgreement = "1".equals(jsonStatus.getString("optin_agreement"));
                            callback.callback(true, forceLogout, state, optinAgreement);
                        } catch (Exception  e) {
                            Log.e(TAG, e.toString(), e);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            callback.callback(false, false, 0, false);
                        }
                    }
                }
            });
        }

        catch (Exception e) {
            Log.e(TAG, e.toString(), e);
            FirebaseCrashlytics.getInstance().recordException(e);
            callback.callback(false, false, 0, false);
        }
    }

    /**
     * Receives the user on success, or null and the cause on failure; AccountNotActivatedException
     * marks server error code 2.
     */
    public interface LoginCallback {
        void callback(boolean success, User user, Exception e);
    }

    /**
     * errorMessages is null on success.
     */
    public interface saveAsyncCallback {
        void callback(boolean success, ArrayList<String> errorMessages);
    }

    /**
     * error is null on success.
     */
    public interface SignupCallback {
        void callback(boolean success, String error);
    }

    /**
     * error is null on success, and otherwise holds a message, as with signup.
     */
    public interface AccountActivationCallback {
        void callback(boolean success, String error);
    }

    /**
     * On failure the other values are false, false and 0.
     */
    public interface StatusCallback {
        void callback(boolean success, boolean forceLogout, int state, boolean optinAgreement);
    }
}
