package fr.pelvevo.ce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.pelvevo.ce.activities.CategoryActivity;
import fr.pelvevo.ce.activities.EventActivity;
import fr.pelvevo.ce.activities.MenuActivity;
import fr.pelvevo.ce.activities.PricePickerActivity;
import fr.pelvevo.ce.activities.VoucherActivity;
import fr.pelvevo.ce.adapters.CategoryItemListAdapter;
import fr.pelvevo.ce.models.CategoryItemList;
import fr.pelvevo.ce.models.Event;
import fr.pelvevo.ce.models.User;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** Jobs 10 to 14: catalogue, search, category, event detail, voucher; and the rules they rest on. */
@Config(qualifiers = "fr-rFR")
public class EventJobsTest extends JobTestBase {

    @Test
    public void job10_catalogueWithBadgesRefreshAndErrorToast() throws Exception {
        MenuActivity menu = catalogue();
        ListView list = categories(menu);
        assertEquals("Tous", ((TextView) row(list, 0).findViewById(R.id.list_item_category_text)).getText().toString());
        assertEquals("Sport", ((TextView) row(list, 1).findViewById(R.id.list_item_category_text)).getText().toString());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.list_item_category_badge_news).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.list_item_category_badge_news).getVisibility());
        assertEquals("no events, no badge", View.GONE, row(list, 6).findViewById(R.id.list_item_category_badge_news).getVisibility());

        server.data.getJSONArray("categories").getJSONObject(0).put("title", "SPORTS D'HIVER");
        SwipeRefreshLayout swipe = menu.findViewById(R.id.fragment_events_swipe_container);
        pullToRefresh(swipe);
        waitUntil("the refreshed catalogue", () -> !swipe.isRefreshing());
        assertEquals("Sports d'hiver", ((TextView) row(list, 1).findViewById(R.id.list_item_category_text)).getText().toString());

        server.stop();
        pullToRefresh(swipe);
        waitUntil("the error toast", () -> !swipe.isRefreshing());
        assertTrue(toast(), toast().contains("localhost"));
        assertEquals(11, list.getAdapter().getCount());
    }

    @Test
    public void job11_searchMatchesTitleOrDescription() {
        MenuActivity menu = catalogue();
        shadowOf(menu).clickMenuItem(R.id.action_search);
        EditText search = menu.findViewById(R.id.fragment_event_serch_view_edit);
        ListView events = menu.findViewById(R.id.fragment_events_list_view_event);
        assertEquals(0, events.getAdapter().getCount());

        search.setText("JAZZ");
        assertEquals(1, events.getAdapter().getCount());
        assertEquals("Concert de jazz", ((Event) events.getAdapter().getItem(0)).titleEvent);
        search.setText("tribune");
        assertEquals("Match de basket", ((Event) events.getAdapter().getItem(0)).titleEvent);
        search.setText("");
        assertEquals(0, events.getAdapter().getCount());
    }

    @Test
    public void job12_openingACategoryMarksItReadAndListsItsEvents() {
        MenuActivity menu = catalogue();
        ListView list = categories(menu);
        row(list, 1).findViewById(R.id.list_item_category_event).performClick();
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.list_item_category_badge_news).getVisibility());
        assertNotNull(User.categoryReadAt(app, 1));

        CategoryActivity sport = next(CategoryActivity.class);
        assertEquals("SPORT", sport.getIntent().getStringExtra("title"));
        ListAdapter events = ((ListView) sport.findViewById(R.id.category_event_list)).getAdapter();
        assertEquals(1, events.getCount());
        assertEquals("Match de basket", ((Event) events.getItem(0)).titleEvent);

        row(list, 0).findViewById(R.id.list_item_category_event).performClick();
        CategoryActivity all = next(CategoryActivity.class);
        assertEquals(6, ((ListView) all.findViewById(R.id.category_event_list)).getAdapter().getCount());
    }

    private static void tap(RecyclerView recycler, View child) {
        long now = SystemClock.uptimeMillis();
        float x = child.getLeft() + 5, y = child.getTop() + 5;
        recycler.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        recycler.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void job13_eventDetailWithDocumentsAndItsButton() {
        MenuActivity menu = catalogue();
        EventActivity basket = openEvent(menu, 1);
        assertEquals("Match de basket", ((TextView) basket.findViewById(R.id.event_detail_title_event)).getText().toString());
        WebView description = basket.findViewById(R.id.event_detail_infos_content_text);
        assertEquals("<p>Match de championnat, <b>places en tribune</b>.</p>",
                new String(Base64.decode(shadowOf(description).getLastLoadData().data, Base64.DEFAULT)));
        ImageView photo = basket.findViewById(R.id.event_detail_photo);
        waitUntil("the photo", () -> photo.getDrawable() != null);

        RecyclerView documents = basket.findViewById(R.id.document_recycler_view);
        waitUntil("the documents", () -> documents.getChildCount() == 2);
        assertEquals("plan-salle.pdf", ((TextView) documents.getChildAt(0).findViewById(R.id.title)).getText().toString());
        tap(documents, documents.getChildAt(1));
        Intent open = nextStarted();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://localhost:8080/v1/documents/reglement.pdf", open.getDataString());

        click(basket, R.id.event_detail_command_button);
        assertEquals(1, ((Event) next(PricePickerActivity.class).getIntent().getSerializableExtra("event")).objectId.intValue());

        assertEquals(View.GONE, openEvent(menu, 5).findViewById(R.id.event_detail_command_button).getVisibility());
        click(openEvent(menu, 4), R.id.event_detail_command_button);
        next(VoucherActivity.class);
    }

    @Test
    public void job14_voucherShowsTheQrCodeAndSharesIt() {
        MenuActivity menu = catalogue();
        EventActivity cinema = openEvent(menu, 4);
        click(cinema, R.id.event_detail_command_button);
        VoucherActivity voucher = next(VoucherActivity.class);
        click(voucher, R.id.voucher_share_button);
        assertEquals("no image yet", app.getString(R.string.voucher_share_intent_error), toast());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(voucher).getLastRequestedPermission().requestedPermissions[0]);
        ImageView image = voucher.findViewById(R.id.voucher_image);
        waitUntil("the QR code", () -> image.getDrawable() != null);
        assertTrue(server.calls.contains("GET /v1/vouchers/event/4/user/1/qrcode.png"));

        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        click(voucher, R.id.voucher_share_button);
        Intent chooser = nextStarted();
        if (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) chooser = nextStarted(); // after the permission request
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

    }

    // ---- rules ----------------------------------------------------------------------------------

    @Test
    public void categoryBadgeRulesAndBackgrounds() throws Exception {
        MenuActivity menu = loginAs(ALICE, "alice123");
        Date past = new Date(System.currentTimeMillis() - 3600_000L);
        Date future = new Date(System.currentTimeMillis() + 3600_000L);
        User.saveCategoryRead(app, 3);
        User.saveCategoryRead(app, 4);
        List<CategoryItemList> items = new ArrayList<>(Arrays.asList(
                new CategoryItemList("vide", past, 0, 1, false, null),
                new CategoryItemList("tous", past, 5, 0, false, null),
                new CategoryItemList("sans date", null, 5, 2, false, null),
                new CategoryItemList("lue", past, 5, 3, false, null),
                new CategoryItemList("mise à jour", future, 5, 4, false, null),
                new CategoryItemList("jamais lue", past, 5, 9, false, null),
                new CategoryItemList("inconnue", past, 5, 42, false, null)));
        ListView list = new ListView(menu);
        list.setAdapter(new CategoryItemListAdapter(menu, items, menu));
        int[] badges = {View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE};
        int[] backgrounds = {R.drawable.category_sport, R.drawable.category_tous, R.drawable.category_culture,
                R.drawable.category_soirees, R.drawable.category_voyages, R.drawable.category_immobilier, R.drawable.category_autres};
        for (int i = 0; i < items.size(); i++) {
            View row = row(list, i);
            assertEquals(items.get(i).getTitle(), badges[i], row.findViewById(R.id.list_item_category_badge_news).getVisibility());
            assertEquals(items.get(i).getTitle(), backgrounds[i],
                    shadowOf(row.findViewById(R.id.list_item_category_container).getBackground()).getCreatedFromResId());
        }
    }

    private static Event event(String json) throws Exception {
        return new Event(new JSONObject("{\"object_id\":9,\"title\":\"t\",\"category_id\":1,\"description\":\"d\","
                + "\"description_html\":\"h\"," + json + "}"));
    }

    @Test
    public void eventRowDateAndPriceCaption() throws Exception {
        MenuActivity menu = loginAs(ALICE, "alice123");
        List<Event> events = Arrays.asList(
                event("\"start_date\":\"2027-01-20\",\"start_time\":\"20:30:00\",\"price_caption\":\"12,50 € #15,00 €\""),
                event("\"start_time\":\"09:05:00\",\"price_caption\":\"25 €\""),
                event("\"start_date\":\"2027-02-05\""),
                event("\"price_caption\":\"\""));
        ListView list = new ListView(menu);
        list.setAdapter(new fr.pelvevo.ce.adapters.EventItemAdapter(menu, events, menu));

        View both = row(list, 0);
        assertEquals("20 janvier 2027 à 20h30", ((TextView) both.findViewById(R.id.list_event_item_date_text)).getText().toString());
        assertEquals("12,50 €", ((TextView) both.findViewById(R.id.list_event_item_price_text)).getText().toString());
        TextView initial = both.findViewById(R.id.list_event_item_price_initial_text);
        assertEquals("15,00 €", initial.getText().toString());
        assertTrue((initial.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        View time = row(list, 1);
        assertEquals("9h05", ((TextView) time.findViewById(R.id.list_event_item_date_text)).getText().toString());
        assertEquals("25 €", ((TextView) time.findViewById(R.id.list_event_item_price_text)).getText().toString());
        assertEquals(View.GONE, time.findViewById(R.id.list_event_item_price_initial_text).getVisibility());

        assertEquals("05 février 2027", ((TextView) row(list, 2).findViewById(R.id.list_event_item_date_text)).getText().toString());
        View none = row(list, 3);
        assertEquals(View.GONE, none.findViewById(R.id.list_event_item_date_text).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.list_event_item_caption_container).getVisibility());
    }

    @Test
    public void eventIsFreeAndStartDateTime() throws Exception {
        Event paid = event("\"start_date\":\"2027-01-20\",\"start_time\":\"20:30:00\",\"items\":["
                + "{\"object_id\":1,\"label\":\"a\",\"price\":0},{\"object_id\":2,\"label\":\"b\",\"price\":8}]");
        assertFalse(paid.isFree());
        java.util.Calendar start = java.util.Calendar.getInstance();
        start.setTime(paid.getStartDateTime());
        assertEquals(2027, start.get(java.util.Calendar.YEAR));
        assertEquals(20, start.get(java.util.Calendar.DAY_OF_MONTH));
        assertEquals(20, start.get(java.util.Calendar.HOUR_OF_DAY));
        assertEquals(30, start.get(java.util.Calendar.MINUTE));

        Event free = event("\"start_date\":\"2027-01-20\",\"items\":[{\"object_id\":1,\"label\":\"a\",\"price\":null}]");
        assertTrue(free.isFree());
        assertEquals(null, free.getStartDateTime());
        assertTrue(event("\"items\":[]").isFree());
    }
}
