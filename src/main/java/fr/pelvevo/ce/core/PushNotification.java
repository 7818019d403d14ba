/*
 * Routes an opened OneSignal notification to the matching screen. setup registers the handler,
 * open picks the target from the notification's extra data and fetches that model from the server,
 * and start launches its activity with the fetched object as an extra. Nothing opens when the data
 * is null, no user is logged in, or the fetch fails.
 */
package fr.pelvevo.ce.core;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.onesignal.OneSignal;

import fr.pelvevo.ce.activities.ArticleActivity;
import fr.pelvevo.ce.activities.EventActivity;
import fr.pelvevo.ce.activities.OrderSheetActivity;
import fr.pelvevo.ce.models.Article;
import fr.pelvevo.ce.models.Event;
import fr.pelvevo.ce.models.Order;
import fr.pelvevo.ce.models.User;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Opens the screen a push notification points at. Its additional data holds one of "event_id",
 * "article_id" or "order_event_id" (the user's last order for that event).
 */
public class PushNotification {
    private static PushNotification instance;

    public static synchronized PushNotification getInstance() {
        if (instance == null) {
            instance = new PushNotification();
        }
        return instance;
    }

    /**
     * Until this runs, opened notifications are not routed to open.
     */
    public void setup() {
        OneSignal.setNotificationOpenedHandler(new OneSignal.OSNotificationOpenedHandler() {
            @Override
            public void notificationOpened(OneSignal.OSNotificationOpenedResult result) {
                open(result.getNotification().getAdditionalData());
            }
        });
    }

    private void open(JSONObject data) {
        // Takes the context from the shared holder, so routing does not depend on any activity
        // being alive.
        final Context context = AppStateHolder.getInstance().context;
        if (data == null || !User.isLoggedIn(context)) {
            return;
        }
        // The keys are checked in a fixed order, so data that carries both event_id and article_id
        // opens only the event.
        if (data.has("event_id")) {
            Event.getById(context, data.optString("event_id"), new Event.GetByIdCallback() {
                @Override
                public void callback(boolean isSuccess, ArrayList<String> errors, Event event) {
                    // A failed fetch is dropped without any message to the user.
                    if (isSuccess) {
                        start(context, new Intent(context, EventActivity.class).putExtra("event", event));
                    }
                }
            });
        } else if (data.has("article_id")) {
            Article.getById(context, data.optString("article_id"), new Article.GetByIdCallback() {
                @Override
                public void callback(boolean success, ArrayList<String> messages, Article article) {
                    if (success) {
                        start(context, new Intent(context, ArticleActivity.class).putExtra("article", article));
                    }
                }
            });
        } else if (data.has("order_event_id")) {
            Order.getLastOrderByEvent(context, data.optString("order_event_id"), new Order.GetLastOrderByEventCallback() {
                @Override
                public void callback(boolean success, ArrayList<String> errors, Order order) {
                    if (success) {
                        start(context, new Intent(context, OrderSheetActivity.class).putExtra("order", order));
                    }
                }
            });
        } else {
            // Reached when the data has none of the three keys.
            Log.d("#CE", "PushNotification: nothing to open in " + data);
        }
    }

    private void start(Context context, Intent intent) {
        // The context may be the application context rather than an activity, and starting an
        // activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
