/*
 * Represents one order for an event, and makes the OkHttp calls that create, pay, list and trace
 * orders. An order is either built on the device from a user, an event and chosen items, or
 * rebuilt from server JSON. Each network method takes the Service from User.getCurrentConfig,
 * builds a URL under its base, enqueues the call and reports through its own callback: a success
 * flag, an error list that is null on success, and any parsed result. createAsync stores the
 * server's order_id in objectId, which fakePayAsync and fetchHistory put into their requests, so
 * on a new order those calls come after a successful create.
 */
package fr.pelvevo.ce.models;

import android.content.Context;
import android.util.Log;

import fr.pelvevo.ce.core.Constants;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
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

public class Order implements Serializable
{
    public int objectId = 0; // 0 until the server assigns an id on create
    /**
     * Set only by the item-list constructor; toJSON reads user.objectId, so toJSON needs an order
     * built that way to get a non-null body.
     */
    private User user;
    public Event event;
    public String comment;
    /**
     * amount and state are filled only by the JSON constructor; an order built on the device keeps
     * 0 for both.
     */
    public double amount;
    /**
     * Holds one of the OrderState codes below; stringFromOrderState turns it into a display label.
     */
    public int state;
    public ArrayList<OrderItem> items;
    public ArrayList<OrderHistoryItem> historyItems;

    /**
     * Integer codes as they arrive in the state field of server JSON, numbered 1 to 9 and matched
     * one by one in stringFromOrderState.
     */
    public static final int OrderStateBooked = 1;
    public static final int OrderStateDrawPending = 2;
    public static final int OrderStateDrawLost = 3;
    public static final int OrderStateDrawWon = 4;
    public static final int OrderStatePreparedTransaction = 5;
    public static final int OrderStatePaid = 6;
    public static final int OrderStateDelivered = 7;
    public static final int OrderStateCancelled = 8;
    public static final int OrderStateRefunded = 9;


    /**
     * Builds an order before it exists on the server, so objectId, amount and state stay 0. The
     * items list is kept by reference, so quantity changes made later through the same OrderItem
     * objects show up when toJSON runs.
     */
    public Order(User user, Event event, String comment, ArrayList<OrderItem> items)
    {
        this.user = user;
        this.event = event;
        this.comment = comment;
        this.items = items;
    }

    /**
     * object_id, event, comment, amount, state and items are all required, so a missing or wrongly
     * typed key throws JSONException, which parseJsonOrders catches per entry. A bad entry inside
     * items is dropped by OrderItem.parseJsonOrderItems without failing the order. user is not
     * read here.
     */
    public Order(JSONObject jsonOrder) throws JSONException
    {
        objectId = jsonOrder.getInt("object_id");

        JSONObject jsonEvent = jsonOrder.getJSONObject("event");
        event = new Event(jsonEvent);

        comment = jsonOrder.getString("comment");
        amount = jsonOrder.getDouble("amount");
        state = jsonOrder.getInt("state");

        items = OrderItem.parseJsonOrderItems(jsonOrder.getJSONArray("items"));
    }

    /**
     * Builds the body that createAsync posts: user_id, event_id, comment and order_items. Any
     * exception, such as a null user, event or items, is logged and becomes a null return, so
     * callers must be ready for null.
     */
    public JSONObject toJSON() {
        try {
            JSONObject jsonOrder = new JSONObject();

            jsonOrder.put("user_id", user.objectId);
            jsonOrder.put("event_id", event.objectId);
            jsonOrder.put("comment", comment);

            JSONArray jsonOrderItems = new JSONArray();

            // Only items with a positive quantity are sent; with three items at quantities 2, 0
            // and 1, order_items holds two entries.
            for (OrderItem orderItem: items) {
                if (orderItem.getQuantity() > 0) {
                    jsonOrderItems.put(orderItem.toJSON());
                }
            }

            jsonOrder.put("order_items", jsonOrderItems);

            return jsonOrder;
        } catch (Exception e) {
            Log.d("#CE", "Order.buildJsonOrder exception: " + e.toString());
        }

        return null;
    }

    /**
     * On success errors is null and order is set; on failure errors holds one message and order is
     * null.
     */
    public interface GetLastOrderByEventCallback {
        void callback(boolean success, ArrayList<String> errors, Order order);
    }

    /**
     * Fetches the current user's most recent order for the given event with a GET on
     * users/{userId}/last_order_with_event/{eventId}. addPathSegments splits on slashes, so an
     * eventId that contains a slash becomes several path segments.
     */
    public static void getLastOrderByEvent(Context context, String eventId, GetLastOrderByEventCallback callback)
    {
        try {
            Service service = User.getCurrentConfig(context).getService();
            HttpUrl url = service.getBaseUrl().addPathSegments("users")
                                              .addPathSegments(String.valueOf(User.getCurrentUser(context).objectId))
                                              .addPathSegments("last_order_with_event")
                                              .addPathSegments(eventId)
                                              .build();
            Log.i("#CE", "url = " + url.toString());

            Request request = service.buildRequest(context, url);

            OkHttpClient client = new OkHttpClient();
            Call call = client.newCall(request);

            // enqueue returns at once and the callback fires later on an OkHttp worker thread, not
            // the Android main thread, so UI work done by the caller's callback must be posted
            // back to the main thread.
            call.enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    // onFailure covers transport errors such as no network or a timeout; the
                    // exception's message becomes the only error.
                    Log.e("#CE", e.toString(), e);
                    ArrayList<String> errors = new ArrayList<>(Arrays.asList(e.getLocalizedMessage()));
                    callback.callback(false, errors, null); //Server is down or sth similar
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // isSuccessful is true only for HTTP 200 to 299; any other status, for example
                    // 404, gives one error text carrying the code, and no body is read.
                    if (!response.isSuccessful()) {
                        response.close();
                        String errText = "erreur serveur " + response.code();
                        Log.d("#CE", errText);
                        ArrayList<String> errors = new ArrayList<>(Arrays.asList(errText));
                        callback.callback(false, errors, null); //Server returned an error
                    } else {
                        Log.d("#CE", "tout va bien code " + response.code());
                        Log.d("#CE", response.toString());

                        try {
                            // The body can be read only once. A body that is not a JSON object, or
                            // one that the Order constructor rejects, ends in the catch below with
                            // the parser's message.
                            String responseStr = response.body().string();
                            JSONObject jsonResponse = new JSONObject(responseStr);
                            Log.d("#CE", "json = " + responseStr);

                            Order order = new Order(jsonResponse);

                            callback.callback(true, null, order);
                        } catch (Exception e) {
                            Log.e("#CE", e.toString(), e);
                            ArrayList<String> errors = new ArrayList<>(Arrays.asList(e.getLocalizedMessage()));
                            callback.callback(false, errors, null); //Received badly formatted content from server
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Catches failures raised before the call is queued, such as a missing current config
            // or user, and reports them through the same callback on the calling thread.
            Log.e("#CE", e.toString(), e);
            ArrayList<String> errors = new ArrayList<>(Arrays.asList(e.getLocalizedMessage()));
            callback.callback(false, errors, null);
        }
    }

    /**
     * errors is null on success; on failure it holds the server's messages or one local message.
     */
    public interface OrderCreateCallback {
        void callback(boolean success, ArrayList<String> errors);
    }

    /**
     * Posts this order to users/{userId}/orders. The body comes from toJSON, so only items with a
     * quantity above zero are sent, and a null from toJSON fails at toString and is reported by
     * the outer catch.
     */
    public void createAsync(Context context, OrderCreateCallback callback)
    {
        try {
            Service service = User.getCurrentConfig(context).getService();
            HttpUrl url = service.getBaseUrl().addPathSegments("users")
                                              .addPathSegments("" + User.getCurrentUser(context).objectId)
                                              .addPathSegments("orders")
                                              .build();
            Log.i("#CE", "url = " + url.toString());

            String jsonStr = toJSON().toString();

            Log.d("#CE", "login json : " + jsonStr);

            RequestBody body = RequestBody.create(Constants.MEDIA_TYPE_JSON, jsonStr);

            Request request = service.buildRequestBuilder(context, url)
                                    .post(body)
                                    .build();

            OkHttpClient client = new OkHttpClient();
            Call call = client.newCall(request);

            // Inside the anonymous Callback, this would mean the Callback itself, so the order is
            // captured in a local for the objectId write below.
            Order order = this;

            call.enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    ArrayList<String> errors = new ArrayList<>(Arrays.asList(e.getLocalizedMessage()));
                    callback.callback(false, errors); //Server is down or sth similar
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Unlike the GET methods, a non-2xx status here gives a fixed generic message
                    // without the code; the code only goes to the log.
                    if (!response.isSuccessful()) {
                        response.close();
                        Log.d("#CE", "erreur serveur " + response.code());
                        ArrayList<String> errors = new ArrayList<>(Arrays.asList("Erreur serveur"));
                        callback.callback(false, errors); //Server returned an error
                    } else {
                        Log.d("#CE", "tout va bien code " + response.code());
                        Log.d("#CE", response.toString());

                        try {
                            String responseStr = response.body().string();
                            Log.i("#CE", "json = " + responseStr);

                            JSONObject jsonResponse = new JSONObject(responseStr);

                            // A 2xx reply can still refuse the order. success true must come with
                            // an integer order_id, and success false must come with an errors
                            // array; a missing key throws and ends in the catch below.
                            if (jsonResponse.getBoolean("success")) {
                                // objectId is set before the callback fires, so fakePayAsync or
                                // Payment.payByStripe called from that callback send the new id.
                                order.objectId = jsonResponse.getInt("order_id");
                                callback.callback(true, null); //Order was created "OK" on the server side
                            } else {
                                ArrayList<String> errors = new ArrayList<>();

                                // The server's strings are passed on in their order; an empty
                                // array gives a failure with an empty list.
                                JSONArray jsonErrors = jsonResponse.getJSONArray("errors");
                                for (int i = 0; i < jsonErrors.length(); i++) {
                                    errors.add(jsonErrors.getString(i));
                                }

                                callback.callback(false, errors); //Server replied with non-success
                            }
                        } catch (Exception e) {
                            Log.e("#CE", e.toString(), e);
                            // Also reached when the body is not JSON or lacks success, order_id or
                            // errors; the parser's message is the single error.
                            ArrayList<String> errors = new ArrayList<>(Arrays.asList(e.getLocalizedMessage()));
                            callback.callback(false, errors);
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.e("#CE", e.toString(), e);
            ArrayList<String> errors = new ArrayList<>(Arrays.asList(e.getLocalizedMessage()));
            callback.callback(false, errors);
        }
    }


    /**
     * errors is null when the server accepts the payment.
     */
    public interface OrderFakePayCallback {
        void callback(boolean success, ArrayList<String> errors);
    }


    /**
     * Posts a JSON object holding only order_id to payments/callback and reports the server's
     * verdict. objectId is 0 until createAsync succeeds, and 0 is sent as is.
     */
    public void fakePayAsync(Context context, OrderFakePayCallback callback)
    {
        try {
            Service service = User.getCurrentConfig(context).getService();
            HttpUrl url = service.getBaseUrl().addPathSegments("payments")
                                              .addPathSegments("callback")
                                              .build();

            Log.i("#CE", "url = " + url.toString());

            JSONObject jsonOrder = new JSONObject();
            jsonOrder.put("order_id", objectId);

            String jsonStr = jsonOrder.toString();

            Log.d("#CE", "login json : " + jsonStr);

            RequestBody body = RequestBody.create(Constants.MEDIA_TYPE_JSON, jsonStr);

            Request request = service.buildRequestBuilder(context, url)
                                    .post(body)
                                    .build();

            OkHttpClient client = new OkHttpClient();
            Call call = client.newCall(request);

            call.enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    ArrayList<String> errors = new ArrayList<>(Arrays.asList(e.getLocalizedMessage()));
                    callback.callback(false, errors); //Server is down or sth similar
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        response.close();
                        Log.d("#CE", "erreur serveur " + response.code());
                        ArrayList<String> errors = new ArrayList<>(Arrays.asList("Erreur serveur"));
                        callback.callback(false, errors); //Server returned an error
                    } else {
                        Log.d("#CE", "tout va bien code " + response.code());
                        Log.d("#CE", response.toString());

                        try {
                            String responseStr = response.body().string();
                            Log.i("#CE", "json = " + responseStr);

                            JSONObject jsonResponse = new JSONObject(responseStr);

                            // Same reply contract as createAsync, success true or success false
                            // with an errors array, but nothing on the order is changed here.
                            if (jsonResponse.getBoolean("success")) {
                              callback.callback(true, null); //Payment was accepted on the server side
                            } else {
                              ArrayList<String> errors = new ArrayList<>();

                              JSONArray jsonErrors = jsonResponse.getJSONArray("errors");
                              for (int i = 0; i < jsonErrors.length(); i++) {
                                  errors.add(jsonErrors.getString(i));
                              }

                              callback.callback(false, errors); //Server replied with non-success
                            }
                        } catch (Exception e) {
                            Log.e("#CE", e.toString(), e);
                            ArrayList<String> errors = new ArrayList<>(Arrays.asList(e.getLocalizedMessage()));
                            callback.callback(false, errors);
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.e("#CE", e.toString(), e);
            ArrayList<String> errors = new ArrayList<>(Arrays.asList(e.getLocalizedMessage()));
            callback.callback(false, errors);
        }
    }

    /**
     * orders is null on failure and may be empty on success.
     */
    public interface GetAllOrdersCallback {
        void callback(boolean success, ArrayList<String> errors, List<Order> orders);
    }

    /**
     * Lists the current user's orders with a GET on users/{userId}/orders; the reply must be a
     * top-level JSON array.
     */
    public static void getAllOrders(Context context, GetAllOrdersCallback callback)
    {
        try {
            Service service = User.getCurrentConfig(context).getService();
            HttpUrl url = service.getBaseUrl().addPathSegments("users")
                                              .addPathSegments("" + User.getCurrentUser(context).objectId)
                                              .addPathSegments("orders")
                                              .build();
            Log.i("#CE", "url = " + url.toString());

            Request request = service.buildRequest(context, url);

            OkHttpClient client = new OkHttpClient();
            Call call = client.newCall(request);

            call.enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("#CE", e.toString(), e);
                    ArrayList<String> errors = new ArrayList<>(Arrays.asList(e.getLocalizedMessage()));
                    callback.callback(false, errors, null); //Server is down or sth similar
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        response.close();
                        String errText = "erreur serveur " + response.code();
                        Log.d("#CE", errText);
                        ArrayList<String> errors = new ArrayList<>(Arrays.asList(errText));
                        callback.callback(false, errors, null); //Server returned an error
                    } else {
                        Log.d("#CE", "tout va bien code " + response.code());
                        Log.d("#CE", response.toString());

                        try {
                            String responseStr = response.body().string();
                            Log.d("#CE", "json = " + responseStr);

                            // A body that is not an array fails as a whole, while bad entries
                            // inside it are skipped by parseJsonOrders, so success can bring fewer
                            // orders than the server sent.
                            List<Order> orders = parseJsonOrders(new JSONArray(responseStr));

                            callback.callback(true, null, orders);
                        } catch (Exception e) {
                            Log.e("#CE", e.toString(), e);
                            ArrayList<String> errors = new ArrayList<>(Arrays.asList(e.getLocalizedMessage()));
                            callback.callback(false, errors, null); //Received badly formatted content from server
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.e("#CE", e.toString(), e);
            ArrayList<String> errors = new ArrayList<>(Arrays.asList(e.getLocalizedMessage()));
            callback.callback(false, errors, null);
        }
    }

    public interface FetchHistoryCallback {
        void callback(boolean success, ArrayList<String> errors, List<OrderHistoryItem> historyOrderItems);
    }

    /**
     * Fetches this order's state history with a GET on orders/{objectId}/history and hands the
     * parsed entries to the callback; an order still at objectId 0 puts 0 in the path.
     */
    public void fetchHistory(Context context, FetchHistoryCallback callback)
    {
        try {
          Service service = User.getCurrentConfig(context).getService();
          HttpUrl url = service.getBaseUrl().addPathSegments("orders")
                                            .addPathSegments("" + objectId)
                                            .addPathSegments("history")
                                            .build();
          Log.i("#CE", "url = " + url.toString());

          Request request = service.buildRequest(context, url);

          OkHttpClient client = new OkHttpClient();
          Call call = client.newCall(request);

          call.enqueue(new Callback() {

              @Override
              public void onFailure(Call call, IOException e) {
                  Log.e("#CE", e.toString(), e);
                  ArrayList<String> errors = new ArrayList<>(Arrays.asList(e.getLocalizedMessage()));
                  callback.callback(false, errors, null); //Server is down or sth similar
              }

              @Override
              public void onResponse(Call call, Response response) throws IOException {
                  if (!response.isSuccessful()) {
                      response.close();
                      String errText = "erreur serveur " + response.code();
                      Log.d("#CE", errText);
                      ArrayList<String> errors = new ArrayList<>(Arrays.asList(errText));
                      callback.callback(false, errors, null); //Server returned an error
                  } else {
                      Log.d("#CE", "tout va bien code " + response.code());
                      Log.d("#CE", response.toString());

                      try {
                          String responseStr = response.body().string();
                          Log.d("#CE", "json = " + responseStr);

                          // Entries that fail to parse are skipped by parseJsonOrderHistoryItems,
                          // so the list may be shorter than the reply array.
                          List<OrderHistoryItem> history = OrderHistoryItem.parseJsonOrderHistoryItems(new JSONArray(responseStr));

                          callback.callback(true, null, history);
                      } catch (Exception e) {
                          Log.e("#CE", e.toString(), e);
                          ArrayList<String> errors = new ArrayList<>(Arrays.asList(e.getLocalizedMessage()));
                          callback.callback(false, errors, null); //Received badly formatted content from server
                      }
                  }
              }
          });
      } catch (Exception e) {
          Log.e("#CE", e.toString(), e);
          ArrayList<String> errors = new ArrayList<>(Arrays.asList(e.getLocalizedMessage()));
          callback.callback(false, errors, null);
      }
    }

    /**
     * Turns a JSON array into orders, logging and dropping each entry that is not an object or
     * that the Order constructor rejects. For an array of three where the second lacks event, two
     * orders come back in their original order. An empty array gives an empty list, not null.
     */
    public static List<Order> parseJsonOrders(JSONArray jsonOrders)
    {
        Log.i("#CE", "parseJsonOrders count " + jsonOrders.length());
        List<Order> orders = new ArrayList<>();

        for (int i = 0; i < jsonOrders.length(); i++) {
            try {
                JSONObject jsonOrder = jsonOrders.getJSONObject(i);
                orders.add(new Order(jsonOrder));
            } catch (JSONException e) {
                Log.e("#CE", "Erreur parse drink: " + e.toString());
            }
        }

        return orders;
    }

    /**
     * Maps a state code to a French display label; codes outside 1 to 9 fall back to a generic
     * label with the number, so 12 gives "Etat 12".
     */
    public static String stringFromOrderState(int state)
    {
        switch (state)
        {
            case OrderStateBooked: return "Réservé";
            case OrderStateDrawPending: return "Tirage au sort en attente";
            case OrderStateDrawLost: return "Tirage au sort perdu";
            case OrderStateDrawWon: return "Tirage au sort gagné";
            case OrderStatePreparedTransaction: return "Préparation transaction";
            case OrderStatePaid: return "Payé";
            case OrderStateDelivered: return "Livré";
            case OrderStateCancelled: return "Annulé";
            case OrderStateRefunded: return "Remboursé";
            default: return String.format("Etat %d", state);
        }
    }


}
