/*
 * End-to-end Robolectric tests, run in a French locale, for orders, the order sheet, news,
 * followed categories, contact, the about page, the message screen and opened push notifications.
 * Each test drives real activities against the base class's scripted server: it changes server
 * state (data, orders, calls, messages), then acts through the UI and checks both the views and
 * what the server received. withTwoOrders, tab and sheet chain together: build two orders, switch
 * to a bottom tab and wait for its list, then refresh and open one order. Push tests play the push
 * service through the stub's deliverOpenedNotification, which posts to the main looper, so a
 * screen appears only after the looper runs.
 */
package fr.pelvevo.ce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.onesignal.OneSignal;

import fr.pelvevo.ce.activities.ArticleActivity;
import fr.pelvevo.ce.activities.ContactActivity;
import fr.pelvevo.ce.activities.EventActivity;
import fr.pelvevo.ce.activities.MenuActivity;
import fr.pelvevo.ce.activities.OrderSheetActivity;
import fr.pelvevo.ce.activities.OupsActivity;
import fr.pelvevo.ce.activities.PaymentActivity;
import fr.pelvevo.ce.activities.PricePickerActivity;
import fr.pelvevo.ce.activities.SuccessPaymentActivity;
import fr.pelvevo.ce.fragments.AboutFragment;
import fr.pelvevo.ce.models.Article;
import fr.pelvevo.ce.models.Event;
import fr.pelvevo.ce.models.Order;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** Jobs 19 to 26: orders, order sheet, news, followed categories, contact, about, messages, push. */
@Config(qualifiers = "fr-rFR")
public class OrderNewsContactJobsTest extends JobTestBase {

    /** Books the free party (event 3) and orders a gift box (event 6, 30 €), as the user would. */
    private MenuActivity withTwoOrders() {
        // Event 3 is free, so submitting its picker ends on SuccessPaymentActivity, while event 6
        // costs money and ends on PaymentActivity. The orders list then shows the gift box in row
        // 0 and the party in row 1, as job19 checks.
        MenuActivity menu = catalogue();
        PricePickerActivity book = pricePicker(menu, 3);
        tapItem(book, 0, R.id.price_picker_item_plus, 1);
        submit(book, SuccessPaymentActivity.class);
        PricePickerActivity pay = pricePicker(menu, 6);
        tapItem(pay, 0, R.id.price_picker_item_plus, 1);
        submit(pay, PaymentActivity.class);
        return menu;
    }

    /**
     * Selecting the bottom item and idling lets the tab's fragment attach before the list is
     * looked up. The wait then holds until the adapter has exactly count rows, so a wrong count
     * waits on a condition that never becomes true.
     */
    private ListView tab(MenuActivity menu, int tab, int list, int count) {
        ((BottomNavigationView) menu.findViewById(R.id.bottomNavigationView)).setSelectedItemId(tab);
        idle();
        ListView view = menu.findViewById(list);
        // The adapter can still be null right after the fragment attaches, so it is checked before
        // getCount.
        waitUntil("the list", () -> view.getAdapter() != null && view.getAdapter().getCount() == count);
        return view;
    }

    private static String rowText(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    @Test
    public void job19_ordersListRefreshAndOpen() throws Exception {
        MenuActivity menu = withTwoOrders();
        ListView orders = tab(menu, R.id.tab_orders, R.id.order_list_listview, 2);
        // Each row has three lines: title, price in French format (comma decimals, euro sign
        // after, "Gratuit" for zero) and the state label.
        assertEquals("Coffret gourmand\n30,00 €\nRéservé", rowText(orders, 0, R.id.order_item_content));
        assertEquals("Soirée de fin d'année\nGratuit\nRéservé", rowText(orders, 1, R.id.order_item_content));

        String longTitle = "Abonnement annuel à la salle de sport partenaire, accès illimité et cours collectifs inclus";
        // Index 5 of the events array is event 6, the gift box. server.orders.get(1) is the second
        // order created, which row 0 later shows to be order 2. Its state changes to 6, shown as
        // "Payé".
        server.data.getJSONArray("events").getJSONObject(5).put("title", longTitle);
        server.orders.get(1).put("state", 6);
        SwipeRefreshLayout swipe = menu.findViewById(R.id.fragment_orders_swipe_container);
        pullToRefresh(swipe);
        waitUntil("the refreshed orders", () -> !swipe.isRefreshing());
        // Titles longer than 80 characters are cut to their first 80 characters followed by three
        // dots. The price and new state come through the same refresh.
        assertEquals(longTitle.substring(0, 80) + "...\n30,00 €\nPayé", rowText(orders, 0, R.id.order_item_content));

        row(orders, 0).findViewById(R.id.order_list_item_linear_layout).performClick();
        // The row hands the whole Order to the sheet as the serializable "order" extra, so
        // objectId can be read back without a server call.
        Order opened = (Order) next(OrderSheetActivity.class).getIntent().getSerializableExtra("order");
        assertEquals(2, opened.objectId);
    }

    /**
     * Refreshing before the tap makes any server change the caller just made reach the row that is
     * opened. orderSheetPayButtonRule depends on this to see each new state.
     */
    private OrderSheetActivity sheet(MenuActivity menu, int position) throws Exception {
        ListView orders = tab(menu, R.id.tab_orders, R.id.order_list_listview, 2);
        SwipeRefreshLayout swipe = menu.findViewById(R.id.fragment_orders_swipe_container);
        pullToRefresh(swipe);
        waitUntil("the refreshed orders", () -> !swipe.isRefreshing());
        row(orders, position).findViewById(R.id.order_list_item_linear_layout).performClick();
        OrderSheetActivity sheet = next(OrderSheetActivity.class);
        idle();
        return sheet;
    }

    @Test
    public void job20_orderSheetFollowAndInfos() throws Exception {
        OrderSheetActivity sheet = sheet(withTwoOrders(), 0);
        assertEquals("Coffret gourmand", ((TextView) sheet.findViewById(R.id.order_sheet_title)).getText().toString());
        ListView history = sheet.findViewById(R.id.my_command_follow_fragment_list);
        // The history loads after the sheet opens, so it is awaited rather than read at once.
        waitUntil("the history", () -> history.getAdapter().getCount() == 1);
        assertEquals("Réservé", rowText(history, 0, R.id.item_my_command_title_status));
        ListView detail = sheet.findViewById(R.id.order_follow_detail);
        // The detail list has one row per item, as "quantity x unit price", plus a final Total
        // row. A single 30 € item gives "1 x 30,00 €" and a total of "30,00 €".
        assertEquals(2, detail.getAdapter().getCount());
        assertEquals("1 x 30,00 €", rowText(detail, 0, R.id.order_detail_item_right_label));
        assertEquals("Total", rowText(detail, 1, R.id.order_detail_item_left_label));
        assertEquals("30,00 €", rowText(detail, 1, R.id.order_detail_item_right_label));

        sheet.findViewById(R.id.order_button_contact).performClick();
        // The started intent wraps the mail intent in EXTRA_INTENT, as a chooser does, so the
        // mailto target is read from inside it.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:contact@ce-pelvevo.example", mail.getDataString());
        // The body names the order number, then the event id and title.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Commande n°2\nEvénement: #6 Coffret gourmand"));

        // This order is in its first state with 30 € due, so the pay button shows and opens
        // PaymentActivity for the same order.
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.order_button_pay).getVisibility());
        sheet.findViewById(R.id.order_button_pay).performClick();
        assertEquals(2, ((Order) next(PaymentActivity.class).getIntent().getSerializableExtra("order")).objectId);

        // Tapping the infos header moves the pager to page 1 and shows its indicator view. Page 1
        // is the web view with the event's description.
        sheet.findViewById(R.id.my_command_detail_infos_relative_layout).performClick();
        idle();
        assertEquals(1, ((ViewPager) sheet.findViewById(R.id.my_command_detail_pager)).getCurrentItem());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.my_command_detail_infos_view).getVisibility());
        WebView infos = (WebView) ((ViewPager) sheet.findViewById(R.id.my_command_detail_pager)).getChildAt(1);
        // The description is passed as Base64-encoded data, so it is decoded before being compared
        // with the HTML.
        assertEquals("<p>Coffret de produits régionaux.</p>",
                new String(Base64.decode(shadowOf(infos).getLastLoadData().data, Base64.DEFAULT)));
    }

    @Test
    public void orderSheetLeftBeforeItsHistoryArrives() throws Exception {
        MenuActivity menu = withTwoOrders();
        // The history for order 2 is answered only once this latch is released, so the reply can
        // be held back until after the sheet is destroyed.
        CountDownLatch history = new CountDownLatch(1);
        answer("/v1/orders/2/history", history, "[{\"object_id\":1,\"state\":1,\"label\":\"Réservé\",\"created_at\":\"2026-12-17 10:00:00\"}]");
        OrderSheetActivity sheet = sheet(menu, 0);
        AtomicBoolean shown = new AtomicBoolean();
        ((ListView) sheet.findViewById(R.id.my_command_follow_fragment_list)).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                shown.set(true);
            }
        });
        // The sheet is taken through pause, stop and destroy before the history is released, so
        // the reply lands on a dead activity.
        controllers.get(sheet).pause().stop().destroy();
        history.countDown();
        // The test passes once the late reply is still delivered to the adapter on the UI thread
        // without failing.
        waitUntil("the late history, handed to the UI thread", shown::get);
    }

    /** Pay only for an amount due (> 0) in state 1 or 4, and never for a booking. */
    @Test
    public void orderSheetPayButtonRule() throws Exception {
        MenuActivity menu = withTwoOrders();
        // Row 1 is the free party, so no pay button shows, whatever its state.
        assertEquals("free booking", View.GONE, sheet(menu, 1).findViewById(R.id.order_button_pay).getVisibility());
        server.orders.get(1).put("state", 4);
        // Each sheet call refreshes first, so state 4 on order 2 is seen, with 30 € due, and the
        // button shows.
        assertEquals(View.VISIBLE, sheet(menu, 0).findViewById(R.id.order_button_pay).getVisibility());
        server.orders.get(1).put("state", 6);
        assertEquals("paid", View.GONE, sheet(menu, 0).findViewById(R.id.order_button_pay).getVisibility());
        server.orders.get(1).put("state", 1);
        // Setting action_id 3 on event 6 makes it a booking, which hides the button even in state
        // 1 with an amount due.
        server.data.getJSONArray("events").getJSONObject(5).put("action_id", 3);
        assertEquals("booking", View.GONE, sheet(menu, 0).findViewById(R.id.order_button_pay).getVisibility());
    }

    @Test
    public void job21_newsWithPinAndArticlePage() {
        MenuActivity menu = loginAs(ALICE, "alice123");
        ListView articles = tab(menu, R.id.tab_articles, R.id.article_list_listview, 2);
        // The unpinned row uses INVISIBLE rather than GONE, so the pin keeps its space and the
        // rows stay aligned.
        assertEquals(View.VISIBLE, row(articles, 0).findViewById(R.id.article_pin).getVisibility());
        assertEquals(View.INVISIBLE, row(articles, 1).findViewById(R.id.article_pin).getVisibility());
        assertEquals("Nouveaux horaires de permanence", rowText(articles, 1, R.id.article_item_content));

        row(articles, 0).findViewById(R.id.article_list_item_linear_layout).performClick();
        ArticleActivity article = next(ArticleActivity.class);
        assertEquals("Bienvenue sur l'application du CE", ((TextView) article.findViewById(R.id.event_detail_title_event)).getText().toString());
        assertEquals("Retrouvez ici les offres et les actualités de votre CE.",
                ((TextView) article.findViewById(R.id.event_detail_infos_content_text)).getText().toString());
        RecyclerView documents = article.findViewById(R.id.document_recycler_view);
        // Documents and the photo load in the background after the page shows, so each is awaited.
        waitUntil("the documents", () -> documents.getAdapter().getItemCount() == 1);
        ImageView photo = article.findViewById(R.id.event_detail_photo);
        waitUntil("the photo", () -> photo.getDrawable() != null);
    }

    @Test
    public void job22_followedCategoriesAreSavedOnTheServer() throws Exception {
        MenuActivity menu = loginAs(ALICE, "alice123");
        // The settings tab lists 10 categories and the app version. Its toolbar keeps logout and
        // hides search.
        ListView categories = tab(menu, R.id.tab_settings, R.id.params_category_list, 10);
        assertEquals("CE Pelvevo | 2.9", ((TextView) menu.findViewById(R.id.params_version_text)).getText().toString());
        Menu options = ((androidx.appcompat.widget.Toolbar) menu.findViewById(R.id.toolbar)).getMenu();
        assertTrue(options.findItem(R.id.action_logout).isVisible());
        assertFalse(options.findItem(R.id.action_search).isVisible());

        View sport = row(categories, 0);
        assertEquals("Sport", ((TextView) sport.findViewById(R.id.category_name_text)).getText().toString());
        // The "on" picture marks a followed category, so Sport starts followed.
        assertEquals(R.drawable.picto_settings_on, shadowOf(((ImageView) sport.findViewById(R.id.category_check_image)).getDrawable()).getCreatedFromResId());
        // One tap toggles the category locally at once, shows "Enregistré" and sends the change to
        // the server in the background.
        sport.findViewById(R.id.category_view_linear_layout).performClick();
        assertEquals("Enregistré", toast());
        // The row is fetched again because the list may rebind a different view after the change.
        View after = row(categories, 0);
        assertEquals(R.drawable.picto_settings_off, shadowOf(((ImageView) after.findViewById(R.id.category_check_image)).getDrawable()).getCreatedFromResId());
        assertEquals(0.5f, after.findViewById(R.id.category_name_text).getAlpha(), 0.01);
        // Opting out of category 1 sends a DELETE, and the server user's list then reads [2,3].
        waitUntil("the opt-out", () -> server.calls.contains("DELETE /v1/users/1/optin/categories/1"));
        assertEquals("[2,3]", serverUser(1).getJSONArray("optin_categories").toString());

        // Row 4 is category 5. Following it sends a POST and the list becomes [2,3,5].
        row(categories, 4).findViewById(R.id.category_view_linear_layout).performClick();
        waitUntil("the opt-in", () -> server.calls.contains("POST /v1/users/1/optin/categories/5"));
        assertEquals("[2,3,5]", serverUser(1).getJSONArray("optin_categories").toString());
    }

    private static String oupsText(OupsActivity oups, int id) {
        return ((TextView) oups.findViewById(id)).getText().toString();
    }

    @Test
    public void job23_writeToTheCe() throws Exception {
        MenuActivity menu = loginAs(ALICE, "alice123");
        ((BottomNavigationView) menu.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.tab_contact);
        idle();
        EditText input = menu.findViewById(R.id.contact_message_input);
        // An empty input sends nothing, so no message call reaches the server.
        click(menu, R.id.contact_submit_button);
        idle();
        assertFalse(server.calls.contains("POST /v1/messages"));

        input.setText("Bonjour, quand ouvre la billetterie ?");
        click(menu, R.id.contact_submit_button);
        OupsActivity sent = next(OupsActivity.class);
        assertEquals(app.getString(R.string.contact_message_sent_title), oupsText(sent, R.id.oups_title));
        // After a successful send the input is cleared and the server holds the text exactly as
        // typed.
        assertEquals("", input.getText().toString());
        assertEquals("Bonjour, quand ouvre la billetterie ?", server.messages.get(0).getString("message"));

        // Whitespace only is refused with an error screen. The final count of 2 shows it was never
        // stored.
        input.setText("   ");
        click(menu, R.id.contact_submit_button);
        OupsActivity refused = next(OupsActivity.class);
        assertEquals(app.getString(R.string.contact_error_title), oupsText(refused, R.id.oups_title));
        assertEquals("Le message est vide", oupsText(refused, R.id.oups_content));

        // Started on its own, ContactActivity finishes once the confirmation screen returns its
        // result. That makes 2 stored messages: the first one and "Merci !".
        ContactActivity contact = start(ContactActivity.class, new Intent(app, ContactActivity.class));
        type(contact, R.id.contact_message_input, "Merci !");
        click(contact, R.id.contact_submit_button);
        OupsActivity thanks = next(OupsActivity.class);
        click(thanks, R.id.oups_submit);
        returnResult(contact, thanks);
        assertTrue(contact.isFinishing());
        assertEquals(2, server.messages.size());
    }

    @Test
    public void job24_aboutPageAndMailLinks() {
        MenuActivity menu = loginAs(ALICE, "alice123");
        // About opens from the options menu into the container, hides search and loads the
        // server's about page.
        assertTrue(shadowOf(menu).clickMenuItem(R.id.action_about));
        idle();
        assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AboutFragment);
        Menu options = ((androidx.appcompat.widget.Toolbar) menu.findViewById(R.id.toolbar)).getMenu();
        assertFalse(options.findItem(R.id.action_search).isVisible());
        WebView web = menu.findViewById(R.id.about_webview);
        assertEquals("http://localhost:8080/v1/ce/about", shadowOf(web).getLastLoadedUrl());

        // A mailto link is taken over (true) and becomes an ACTION_SENDTO intent to that address.
        // Any other link is loaded in the same web view.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:contact@ce-pelvevo.example"));
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:contact@ce-pelvevo.example", mail.getDataString());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:8080/v1/ce/agreement");
        assertEquals("http://localhost:8080/v1/ce/agreement", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Opens the message screen with the given style and a fixed title and text.
     */
    private OupsActivity oups(OupsActivity.OupsActivityStyle style) {
        return start(OupsActivity.class, new Intent(app, OupsActivity.class).putExtra(OupsActivity.EXTRA_KEY_STYLE, style)
                .putExtra(OupsActivity.EXTRA_KEY_TITLE, "Titre").putExtra(OupsActivity.EXTRA_KEY_CONTENT, "Texte"));
    }

    @Test
    public void job25_messageScreenResultsAndBack() {
        OupsActivity success = oups(OupsActivity.OupsActivityStyle.SUCCESS);
        assertEquals("Texte", oupsText(success, R.id.oups_content));
        assertEquals(R.drawable.success_big, shadowOf(((ImageView) success.findViewById(R.id.oups_icon)).getDrawable()).getCreatedFromResId());
        // SUCCESS ignores back and leaves only through its button, with RESULT_OK.
        success.onBackPressed();
        assertFalse("SUCCESS leaves only through its button", success.isFinishing());
        click(success, R.id.oups_submit);
        assertEquals(Activity.RESULT_OK, shadowOf(success).getResultCode());
        assertTrue(success.isFinishing());

        OupsActivity error = oups(OupsActivity.OupsActivityStyle.ERROR);
        assertEquals(R.drawable.failure_big, shadowOf(((ImageView) error.findViewById(R.id.oups_icon)).getDrawable()).getCreatedFromResId());
        // ERROR finishes on back, and both back and its button return RESULT_CANCELED.
        error.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(error).getResultCode());
        assertTrue(error.isFinishing());
        OupsActivity submitted = oups(OupsActivity.OupsActivityStyle.ERROR);
        click(submitted, R.id.oups_submit);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(submitted).getResultCode());
    }

    @Test
    public void job26_openedPushNotificationsOpenTheirScreens() throws Exception {
        // The push keys carry string ids. event_id opens the event, article_id opens the article,
        // and order_event_id 6 is looked up as order 2 and opens its sheet.
        withTwoOrders();
        OneSignal.deliverOpenedNotification(new JSONObject().put("event_id", "2"));
        assertEquals("Concert de jazz", ((Event) next(EventActivity.class).getIntent().getSerializableExtra("event")).titleEvent);
        OneSignal.deliverOpenedNotification(new JSONObject().put("article_id", "2"));
        assertEquals("Nouveaux horaires de permanence", ((Article) next(ArticleActivity.class).getIntent().getSerializableExtra("article")).title);
        OneSignal.deliverOpenedNotification(new JSONObject().put("order_event_id", "6"));
        OrderSheetActivity sheet = next(OrderSheetActivity.class);
        assertEquals(2, ((Order) sheet.getIntent().getSerializableExtra("order")).objectId);
    }

    @Test
    public void pushRoutingIgnoresWhatItCannotOpen() throws Exception {
        loginAs(ALICE, "alice123");
        // This user has no order on event 3, so the look-up is made but no screen opens.
        OneSignal.deliverOpenedNotification(new JSONObject().put("order_event_id", "3"));
        waitUntil("the order look-up", () -> server.calls.contains("GET /v1/users/1/last_order_with_event/3"));
        // A payload with none of the known keys is ignored.
        OneSignal.deliverOpenedNotification(new JSONObject().put("campaign", "noel"));
        idle();
        // Neither push started an activity.
        assertNull(org.robolectric.Shadows.shadowOf(app).getNextStartedActivity());

        fr.pelvevo.ce.models.User.logout(app);
        // After logout an event push makes no server call.
        OneSignal.deliverOpenedNotification(new JSONObject().put("event_id", "2"));
        idle();
        assertFalse(server.calls.contains("GET /v1/events/2"));
    }
}
