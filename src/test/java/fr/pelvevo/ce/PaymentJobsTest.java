/*
 * Robolectric tests that drive ordering and payment through the app's real activities against the
 * test server held by JobTestBase. Each test opens screens with helpers such as pricePicker,
 * tapItem, submit and next. It then checks both the French texts shown and what the server
 * recorded in server.orders or server.calls. Web payments load a form in a WebView and are ended
 * by calling the WebView client with the completion URL; the result screen then follows the
 * order's history on the server. Card payments switch the instance's payment type, answer the
 * card-selection request with an activity result and script the charge endpoint through answer.
 */
package fr.pelvevo.ce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fr.pelvevo.ce.activities.EventActivity;
import fr.pelvevo.ce.activities.FailPaymentActivity;
import fr.pelvevo.ce.activities.MenuActivity;
import fr.pelvevo.ce.activities.PaymentActivity;
import fr.pelvevo.ce.activities.PricePickerActivity;
import fr.pelvevo.ce.activities.StripePaymentActivity;
import fr.pelvevo.ce.activities.SuccessPaymentActivity;
import fr.pelvevo.ce.fragments.OrderListController;
import fr.pelvevo.ce.models.Event;
import fr.pelvevo.ce.models.Order;
import fr.pelvevo.ce.models.OrderItem;
import fr.pelvevo.ce.models.Payment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** Jobs 15 to 18 and 27: ordering, web and card payment, result screens, payment callback. */
@Config(qualifiers = "fr-rFR")
public class PaymentJobsTest extends JobTestBase {

    @Test
    public void job15_orderPlacesThenPayOnTheWeb() throws Exception {
        // With nothing chosen yet, the submit label carries no amount; it gains the total only
        // once a quantity is set.
        PricePickerActivity picker = pricePicker(catalogue(), 1);
        assertEquals("Payer", text(picker, R.id.price_picker_button_submit));
        // Two taps on plus for each of the first two rows, then one minus on the second, leave
        // quantities 2 and 1; the label then shows the priced total in French format, with a comma
        // and a euro sign.
        tapItem(picker, 0, R.id.price_picker_item_plus, 2);
        tapItem(picker, 1, R.id.price_picker_item_plus, 2);
        tapItem(picker, 1, R.id.price_picker_item_minus, 1);
        assertEquals("2", ((TextView) row(picker.findViewById(R.id.price_picker_list), 0).findViewById(R.id.price_picker_item_quantity)).getText().toString());
        assertEquals("Payer (33,00 €)", text(picker, R.id.price_picker_button_submit));

        // Submitting a priced order creates it on the server before the web payment screen opens,
        // so the order in the intent must carry the stored object_id, amount 33 and state 1, which
        // orderRules shows reads "Réservé".
        PaymentActivity payment = submit(picker, PaymentActivity.class);
        Order order = (Order) payment.getIntent().getSerializableExtra("order");
        JSONObject stored = server.orders.get(0);
        assertEquals(stored.getInt("object_id"), order.objectId);
        assertEquals(33.0, stored.getDouble("amount"), 0.001);
        assertEquals(1, stored.getInt("state"));
    }

    @Test
    public void orderOutcomesByAction() throws Exception {
        // The server data is edited before catalogue() loads it, so that event reaches the app
        // with no items and its picker offers "Commander" with no amount.
        server.data.getJSONArray("events").getJSONObject(5).remove("items");
        MenuActivity menu = catalogue();
        assertEquals("no items: free", "Commander", text(pricePicker(menu, 6), R.id.price_picker_button_submit));
        // This event demands a comment: submitting it empty fails with both reasons joined by a
        // newline, the missing seat first.
        PricePickerActivity draw = pricePicker(menu, 2);
        assertEquals(app.getString(R.string.tarif_comment_mandatory_title), text(draw, R.id.tarif_comment_title));
        assertEquals("Indiquez vos disponibilités", text(draw, R.id.tarif_comment_subtitle));
        FailPaymentActivity refused = submit(draw, FailPaymentActivity.class);
        assertEquals("Aucune place sélectionnée\nLe commentaire est obligatoire", text(refused, R.id.fail_payment_content));

        // One seat plus a comment is enough to reach the success screen with the draw wording.
        tapItem(draw, 0, R.id.price_picker_item_plus, 1);
        type(draw, R.id.price_picker_comment, "Le vendredi");
        assertTrue(text(submit(draw, SuccessPaymentActivity.class), R.id.success_payment_content).startsWith("Vous serez averti"));

        PricePickerActivity book = pricePicker(menu, 3);
        // A free event keeps the bare "Réserver" label even after a seat is picked, because its
        // total is not shown.
        assertEquals("free event: no amount", "Réserver", text(book, R.id.price_picker_button_submit));
        tapItem(book, 0, R.id.price_picker_item_plus, 1);
        assertEquals("Réserver", text(book, R.id.price_picker_button_submit));
        assertTrue(text(submit(book, SuccessPaymentActivity.class), R.id.success_payment_content).startsWith("Vous pouvez suivre le statut"));

        // NONE hides the event's button; the picker is opened with the intent that button sends.
        Event none = (Event) openEvent(menu, 5).getIntent().getSerializableExtra("event");
        PricePickerActivity info = start(PricePickerActivity.class, new Intent(app, PricePickerActivity.class).putExtra("event", none));
        tapItem(info, 0, R.id.price_picker_item_plus, 1);
        assertEquals("Votre CE vous communiquera votre article rapidement.\n\nVous pouvez suivre vos achats depuis "
                        + "l’application dans la section «\u00a0Mes commandes\u00a0».",
                text(submit(info, SuccessPaymentActivity.class), R.id.success_payment_content));
    }

    /**
     * Each call creates another order on the server, so a second call's order is
     * server.orders.get(1), not get(0).
     */
    private PaymentActivity webPayment(MenuActivity menu) {
        PricePickerActivity picker = pricePicker(menu, 6);
        tapItem(picker, 0, R.id.price_picker_item_plus, 1);
        return submit(picker, PaymentActivity.class);
    }

    /**
     * The test plays the gateway's redirect by handing the completion URL straight to
     * onPageStarted; which result screen follows depends on the order's state on the server.
     */
    private static void reachCompletionUrl(PaymentActivity payment) {
        WebView web = payment.findViewById(R.id.payment_webview);
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://payment_completed/?order=1", null);
    }

    @Test
    public void job16And27_webFormThenTheGatewayCallbackDecides() {
        PaymentActivity payment = webPayment(catalogue());
        WebView web = payment.findViewById(R.id.payment_webview);
        assertEquals("http://localhost:8080/v1/payments/form/1", shadowOf(web).getLastLoadedUrl());

        reachCompletionUrl(payment);
        // Before any gateway callback, completion leads to the failure screen and the payment
        // activity stays open so the form can be retried.
        assertEquals("Le paiement a échoué", text(next(FailPaymentActivity.class), R.id.fail_payment_subtitle));
        assertFalse(payment.isFinishing());

        Order order = (Order) payment.getIntent().getSerializableExtra("order");
        AtomicReference<String> result = new AtomicReference<>();
        // fakePayAsync plays the gateway callback: it reports success with null errors, and the
        // server appends a history entry with state 6, which reads "Payé".
        order.fakePayAsync(app, (success, errors) -> result.set(success + " " + errors));
        waitUntil("the callback", () -> result.get() != null);
        assertEquals("true null", result.get());
        JSONArray history = server.orders.get(0).optJSONArray("history");
        assertEquals(6, history.optJSONObject(history.length() - 1).optInt("state"));

        // The same completion now ends on success and finishes the payment activity.
        reachCompletionUrl(payment);
        assertEquals("Paiement validé", text(next(SuccessPaymentActivity.class), R.id.success_payment_subtitle));
        assertTrue(payment.isFinishing());

        // Object id 99 is unknown to the server, so the callback reports failure with the server's
        // error list.
        Order unknown = new Order(null, order.event, "", new ArrayList<>());
        unknown.objectId = 99;
        // The reset is needed: otherwise waitUntil would return at once on the previous callback's
        // value.
        result.set(null);
        unknown.fakePayAsync(app, (success, errors) -> result.set(success + " " + errors));
        waitUntil("the callback", () -> result.get() != null);
        assertEquals("false [Commande inconnue]", result.get());
    }

    @Test
    public void paymentDecisionFollowsTheLastHistoryState() throws Exception {
        MenuActivity menu = catalogue();
        PaymentActivity payment = webPayment(menu);
        // Only the last history entry decides. A final state 7 ends in success here, while the
        // second order, ending in state 4 ("Tirage au sort gagné"), ends in failure.
        JSONObject delivered = new JSONObject().put("object_id", 90).put("state", 7).put("label", "Livré").put("created_at", "2026-12-17 10:00:00");
        server.orders.get(0).getJSONArray("history").put(delivered);
        reachCompletionUrl(payment);
        next(SuccessPaymentActivity.class);

        PaymentActivity again = webPayment(menu);
        JSONObject won = new JSONObject().put("object_id", 91).put("state", 4).put("label", "Gagné").put("created_at", "2026-12-17 10:00:00");
        server.orders.get(1).getJSONArray("history").put(won);
        reachCompletionUrl(again);
        next(FailPaymentActivity.class);
    }

    /** The card gateway cannot be had: only a test may answer a charge itself, here as paid. */
    private void chargeAnswer(String json) {
        answer("/v1/payments/stripe/pay", null, json);
    }

    private StripePaymentActivity openCardScreen() throws Exception {
        // Setting the first instance's payment type before the catalogue loads makes submit open
        // the card screen instead of the web form; orderRules shows the type is matched regardless
        // of case.
        server.data.getJSONArray("instances").getJSONObject(0).getJSONObject("payment").put("type", "stripe_native");
        PricePickerActivity picker = pricePicker(catalogue(), 1);
        tapItem(picker, 0, R.id.price_picker_item_plus, 1);
        return submit(picker, StripePaymentActivity.class);
    }

    private StripePaymentActivity cardPayment() throws Exception {
        StripePaymentActivity stripe = openCardScreen();
        // The label only asks for a card once the ephemeral key request has returned, so waitUntil
        // polls for that text.
        waitUntil("the card selection", () -> "Veuillez ajouter une carte pour continuer".equals(text(stripe, R.id.cardInfoLabel)));
        return stripe;
    }

    private void chooseCard(StripePaymentActivity stripe, String source) {
        // The card screen must already have launched the payment-method selection. The test
        // answers it with RESULT_OK and a JSON source, then idles the main looper so the screen
        // applies the choice.
        Intent selection = nextStarted();
        assertEquals("com.stripe.android.SELECT_PAYMENT_METHOD", selection.getAction());
        shadowOf(stripe).receiveResult(selection, Activity.RESULT_OK, new Intent().putExtra("selected_payment", source));
        idle();
    }

    @Test
    public void job17_cardPaymentIsAnsweredUnpaid() throws Exception {
        StripePaymentActivity stripe = cardPayment();
        assertEquals("12,50 €", text(stripe, R.id.amountLabel));
        assertTrue(server.calls.contains("POST /v1/payments/stripe/make_ephemeral_key"));
        Button pay = stripe.findViewById(R.id.payment_activity_pay_button);
        // Pay stays disabled until a card has been chosen.
        assertFalse(pay.isEnabled());

        chooseCard(stripe, "{\"id\":\"card_1\",\"object\":\"card\",\"brand\":\"Visa\",\"last4\":\"4242\"}");
        assertEquals("Visa 4242", text(stripe, R.id.cardInfoLabel));
        waitUntil("the pay button", pay::isEnabled);
        // With no scripted charge answer the server refuses the charge. The card screen then shows
        // its container again and re-enables pay, so a retry is possible.
        pay.performClick();
        assertEquals("Paiement par carte refusé : aucune passerelle de paiement n'est reliée à ce serveur",
                text(next(FailPaymentActivity.class), R.id.fail_payment_content));
        View container = stripe.findViewById(R.id.container);
        waitUntil("the card screen back", () -> container.getVisibility() == View.VISIBLE);
        assertTrue(pay.isEnabled());

        // Once a successful charge is scripted, the same button leads to the success screen.
        chargeAnswer("{\"success\":true}");
        pay.performClick();
        assertEquals("Paiement validé", text(next(SuccessPaymentActivity.class), R.id.success_payment_subtitle));
    }

    @Test
    public void cardAreaDoesNothingWithoutAKey() throws Exception {
        // When the key request answers with an error text, tapping the card area starts nothing
        // and the label stays on its loading text.
        answer("/v1/payments/stripe/make_ephemeral_key", null, "Error: aucun client Stripe");
        StripePaymentActivity stripe = openCardScreen();
        click(stripe, R.id.cardView);
        idle();
        assertEquals("Récupération en cours...", text(stripe, R.id.cardInfoLabel));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void cardLabelAndFailureMessage() throws Exception {
        StripePaymentActivity stripe = cardPayment();
        // For a source, brand and last4 are read from its nested card object. A bank account
        // without card data falls back to "Pas de description".
        chooseCard(stripe, "{\"id\":\"src_1\",\"object\":\"source\",\"card\":{\"brand\":\"MasterCard\",\"last4\":\"4444\"}}");
        assertEquals("MasterCard 4444", text(stripe, R.id.cardInfoLabel));
        click(stripe, R.id.cardView);
        chooseCard(stripe, "{\"id\":\"ba_1\",\"object\":\"bank_account\"}");
        assertEquals("Pas de description", text(stripe, R.id.cardInfoLabel));

        // The error strings of a refused charge are joined with newlines, while an answer that is
        // not JSON gives the generic retry message.
        chargeAnswer("{\"success\":false,\"errors\":[\"Carte expirée\",\"Réessayez\"]}");
        click(stripe, R.id.payment_activity_pay_button);
        assertEquals("Carte expirée\nRéessayez", text(next(FailPaymentActivity.class), R.id.fail_payment_content));
        chargeAnswer("indisponible");
        click(stripe, R.id.payment_activity_pay_button);
        assertEquals("Veuillez ré-essayer", text(next(FailPaymentActivity.class), R.id.fail_payment_content));
    }

    @Test
    public void job18_successAndFailureScreens() {
        MenuActivity menu = catalogue();
        PricePickerActivity draw = pricePicker(menu, 2);
        tapItem(draw, 0, R.id.price_picker_item_plus, 1);
        type(draw, R.id.price_picker_comment, "Le vendredi");
        SuccessPaymentActivity success = submit(draw, SuccessPaymentActivity.class);
        assertEquals("Félicitations !", text(success, R.id.success_payment_title));
        assertEquals("Réservation effectuée", text(success, R.id.success_payment_subtitle));

        // The agenda button sends an insert intent carrying the event's title, place and begin
        // time. Only day and month are checked, so the year and time of day play no part.
        click(success, R.id.success_payment_go_to_agenda_button);
        Intent agenda = nextStarted();
        assertEquals(Intent.ACTION_INSERT, agenda.getAction());
        assertEquals("Concert de jazz", agenda.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Le Hot Club", agenda.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        Calendar begin = Calendar.getInstance();
        begin.setTimeInMillis(agenda.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(5, begin.get(Calendar.DAY_OF_MONTH));
        assertEquals(Calendar.FEBRUARY, begin.get(Calendar.MONTH));

        // "See orders" finishes the success screen and opens the menu on the orders tab; idle lets
        // the fragment transaction commit before the container is read.
        click(success, R.id.success_payment_button_see_commands);
        MenuActivity orders = next(MenuActivity.class);
        assertTrue(success.isFinishing());
        assertEquals(R.id.tab_orders, ((BottomNavigationView) orders.findViewById(R.id.bottomNavigationView)).getSelectedItemId());
        idle();
        Fragment shown = orders.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof OrderListController);

        // Going back from a fresh success screen also leads to the menu, not to the picker.
        SuccessPaymentActivity again = start(SuccessPaymentActivity.class, success.getIntent());
        again.onBackPressed();
        next(MenuActivity.class);

        // The failure screen shows the texts passed as extras, and its back button finishes it.
        FailPaymentActivity failure = start(FailPaymentActivity.class, new Intent(app, FailPaymentActivity.class)
                .putExtra("title", "Oups !").putExtra("subtitle", "Commande non créée").putExtra("content", "Erreur serveur"));
        assertEquals("Erreur serveur", text(failure, R.id.fail_payment_content));
        click(failure, R.id.fail_payment_back_button);
        assertTrue(failure.isFinishing());
    }

    @Test
    public void orderRules() throws Exception {
        assertEquals("Réservé", Order.stringFromOrderState(1));
        assertEquals("Tirage au sort gagné", Order.stringFromOrderState(4));
        assertEquals("Payé", Order.stringFromOrderState(6));
        assertEquals("Remboursé", Order.stringFromOrderState(9));
        // States without a label come out as "Etat " followed by the number.
        assertEquals("Etat 12", Order.stringFromOrderState(12));

        assertTrue(new Payment(new JSONObject().put("type", "STRIPE_NATIVE")).shouldPayWithStripe());
        assertFalse(new Payment(new JSONObject().put("type", "web")).shouldPayWithStripe());
        // A Payment built from null JSON never asks for a card payment.
        assertFalse(new Payment(null).shouldPayWithStripe());

        // Logging in is needed so that getCurrentUser returns a user, whose id then goes into
        // user_id.
        loginAs(ALICE, "alice123");
        Event event = new Event(new JSONObject("{\"object_id\":1,\"title\":\"t\",\"category_id\":1,\"description\":\"d\","
                + "\"description_html\":\"h\",\"items\":[{\"object_id\":1,\"label\":\"A\",\"price\":5,\"position\":1},"
                + "{\"object_id\":2,\"label\":\"B\",\"price\":7,\"position\":2},{\"object_id\":3,\"label\":\"C\",\"price\":9,\"position\":3}]}"));
        ArrayList<OrderItem> items = new ArrayList<>();
        // Quantities end as A 2, B decremented from zero, and C 1. Only two lines come out, in
        // item order, so toJSON keeps only items with a positive quantity.
        for (int i = 0; i < 3; i++) items.add(new OrderItem(event.items.get(i), null));
        items.get(0).incrementQuantity();
        items.get(0).incrementQuantity();
        items.get(2).incrementQuantity();
        items.get(1).decrementQuantity();
        JSONObject json = new Order(fr.pelvevo.ce.models.User.getCurrentUser(app), event, "c", items).toJSON();
        JSONArray lines = json.getJSONArray("order_items");
        assertEquals(2, lines.length());
        assertEquals("A", lines.getJSONObject(0).getString("label"));
        assertEquals(2, lines.getJSONObject(0).getInt("quantity"));
        assertEquals("C", lines.getJSONObject(1).getString("label"));
        assertEquals(1, json.getInt("user_id"));
    }
}
