/*
 * Robolectric tests that drive the app's ordering and payment jobs from login onwards, against a
 * booking server held by an AppHost: choosing a wash, checkout totals, paying by wallet, saved
 * card or bank page, adding, renaming and deleting cards, promotions and the price list. Each test
 * first calls homeAt, then clicks views on the top screen or taps texts in the top dialog, and
 * after every step lets the host settle so queued work finishes before the next assertion. The
 * host field and the AppState singleton are the shared state: tests read and change the server's
 * accounts and the user's token directly to steer what the server answers. Results are checked on
 * both sides, on the screen and in the server's tickets, cards, charges and wallet.
 */
package fenvirio.com.fenvirio.FenviRio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentFactory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.booking.Payment;
import app.booking.Promotion;
import app.forms.MenuSheet;
import app.screens.SessionPrefs;
import app.screens.WebFragment;
import app.state.AppState;
import stubserver.StubBookingServer;

/**
 * Ordering and payments, each job from the app's start against the stub booking server: a wash
 * chosen at a center, checkout, paying with saved or new cards, adding a card, promotions and the
 * price list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OrderingJobsTest {
    /**
     * Rebuilt before every test and stopped after it. Gives access to the server, the current
     * activity and settle().
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Noon is the default. Tests that check opening hours move the time themselves, as the
        // quick-wash test does with 22:30 and then 21:59.
        host.server.setServerTime("12:00:00");   // within every center's hours
    }

    @After
    public void tearDown() {
        // Runs after every test, whether it passes or fails.
        host.stop();
    }

    @Test
    public void quickWashChecksHoursThenListsServices() throws Exception {
        homeAt("ana@example.com", "secreto1", "Lavadero Cádiz Centro");
        // Past closing time, the tap leaves home on top and only shows the off-hours message.
        host.server.setServerTime("22:30:00");   // the center closes at 22:00
        click(R.id.ll_quick_wash);
        assertTrue(top() instanceof HomeFragment);
        assertTrue(host.shows(str(R.string.wash_off_hours)));
        tap("OK");

        // One minute before closing passes the hours check, so the 22:00 limit is tested on both
        // sides.
        host.server.setServerTime("21:59:00");
        click(R.id.ll_quick_wash);
        tap("OK");   // the services info popup
        assertTrue(top() instanceof PromotionFragment);
        // Machine 3 is missing here. The full-wash list shows it alone, so the two buttons split
        // the services between them.
        assertEquals("[1, 2, 4]", machines(R.id.promotionListView));   // tickets only, by machine
        // An out-of-service row keeps the list on top and only shows a message. That popup must be
        // closed before another row can be tapped.
        tapRow(R.id.promotionListView, "Aspirador");   // out of service
        assertTrue(host.shows(str(R.string.serviceUnavailableMessage)));
        tap("OK");
        tapRow(R.id.promotionListView, "Lavado completo");
        assertTrue(top() instanceof CheckoutFragment);
        assertEquals("2", text(R.id.name));
        // One cycle of this service, with no promotion chosen yet.
        assertEquals("9.00€", text(R.id.quantity_price));
    }

    @Test
    public void checkoutQuantitiesPromotionsCodeAndWallet() throws Exception {
        homeAt("ana@example.com", "secreto1", "Lavadero Cádiz Centro");
        click(R.id.ll_full_wash);
        tap("OK");
        assertEquals("[3]", machines(R.id.promotionListView));   // programmed washes only
        tapRow(R.id.promotionListView, "Lavado programado");
        // Declining the wallet keeps every later total free of a wallet part.
        tap("Cancelar");   // not the wallet now
        dismissPopups();   // PROG20 (min. 5 €) does not apply to one cycle of 3 €
        View checkout = top().getView();
        // A hidden quantity_5 button beside a visible quantity_4 button shows the four-cycle cap.
        assertEquals(View.GONE, checkout.findViewById(R.id.quantity_5).getVisibility());   // max 4 cycles
        assertEquals(View.VISIBLE, checkout.findViewById(R.id.quantity_4).getVisibility());
        // The fixed entries come first, then the promotions offered for this service.
        assertEquals("[Elige una promoción, Sin promoción, Introducir un código, 20 % en programado, Novedades]",
                spinnerTitles());

        click(R.id.payment_button);
        // Paying before a quantity is picked stops at a message and leaves checkout as it is.
        tap(R.id.optionOne);
        assertTrue(host.shows(str(R.string.select_quantity)));
        tap("OK");
        click(R.id.quantity_2);
        // 2 cycles × 3.00 € = 6.00 €, and the center's 10 % of that is 0.60 €.
        assertEquals("6.00€", text(R.id.quantity_price));
        assertEquals("-0.60€", text(R.id.discount_amount));   // the center's 10 %
        selectPromotion("20 % en programado");
        // 20 % of 6.00 € = 1.20 €, so the total is 6.00 − 0.60 − 1.20 = 4.20 €.
        assertEquals("-1.20€", text(R.id.base_amount));
        assertEquals("4.20€", text(R.id.total));

        selectPromotion(str(R.string.enter_code));
        enterCode("amigo3");   // only by code: 3 € off from 4 €
        assertEquals("-3.00€", text(R.id.base_amount));
        // The code takes a flat 3.00 € instead of the 20 %: 6.00 − 0.60 − 3.00 = 2.40 €.
        assertEquals("2.40€", text(R.id.total));
        click(R.id.quantity_3);   // still a 4 € purchase or more: the code stays
        assertEquals("-3.00€", text(R.id.base_amount));
        // Three cycles: 9.00 − 0.90 − 3.00 = 5.10 €, so the code is kept when the quantity
        // changes.
        assertEquals("5.10€", text(R.id.total));
        selectPromotion(str(R.string.enter_code));
        // An unknown code ends in the not-valid message and does not apply a promotion.
        enterCode("NOEXISTE");
        assertTrue(host.shows(str(R.string.promotion_not_valid)));
    }

    @Test
    public void payWithOneOfSeveralSavedCards() throws Exception {
        homeAt("luis@example.com", "clave2", "Lavadero Cádiz Centro");
        openService(R.id.ll_quick_wash, "Lavado rápido");
        click(R.id.payment_button);
        // With more than one saved card, the payment first goes through the list in
        // ServiceFragment.
        tap(R.id.optionOne);   // pay with my card: two saved, ServiceFragment lists them
        assertTrue(top() instanceof ServiceFragment);
        tap("Personal");
        tap(str(R.string.accept));   // confirm the payment
        assertTrue(top() instanceof ConfirmationFragment);
        JSONObject ticket = last(host.server.account("luis@example.com").tickets);
        // The ticket records the card picked by its row text, and the amount charged is the full
        // 3.50 € of the quick wash.
        assertEquals("202", ticket.getString("idCard"));
        assertEquals("3.50", ticket.getString("importe_cobrado"));
        // After the payment, a notification entry is stored in SessionPrefs and an alarm is
        // scheduled.
        assertTrue(SessionPrefs.getNotifications(host.current).contains("#1#"));
        AlarmManager alarms = (AlarmManager) host.current.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        click(R.id.confirmButton);
        assertTrue(top() instanceof HomeFragment);
        // Back home after confirming, exactly one rate-app prompt is showing.
        assertEquals(1, showingDialogsWith(str(R.string.rate_app_message)));
    }

    @Test
    public void walletPaysWhatPromotionAndDiscountLeave() throws Exception {
        homeAt("ana@example.com", "secreto1", "Lavadero Cádiz Centro");
        openService(R.id.ll_full_wash, "Lavado programado");
        // Accepting the prompt puts the account's 20 € wallet into the checkout.
        tap(str(R.string.accept));   // use the wallet (20 €)
        dismissPopups();
        click(R.id.quantity_2);   // 6 € - 10 % - 20 % promotion
        selectPromotion("20 % en programado");
        // 6.00 − 0.60 − 1.20 = 4.20 € all comes from the wallet, so nothing is left to charge.
        assertEquals("-4.20€", text(R.id.balance_amount));
        assertEquals("0.00€", text(R.id.total));
        click(R.id.payment_button);
        tap(R.id.optionTwo);   // nothing left to charge: no bank page
        tap(str(R.string.accept));
        assertEquals(str(R.string.successMessage), text(R.id.messageTextView));
        JSONObject ticket = last(host.server.account("ana@example.com").tickets);
        // Fields in this order: cycles, total, promotion, discount, wallet, charged. The amounts
        // match the screen's breakdown.
        assertEquals("2 6.00 1.20 0.60 4.20 0.00", ticket.getString("ciclos") + " " + ticket.getString("importe_total") + " "
                + ticket.getString("importe_promocion") + " " + ticket.getString("importe_descuento") + " "
                + ticket.getString("importe_monedero") + " " + ticket.getString("importe_cobrado"));
        // 20.00 − 4.20 = 15.80 € stays in the wallet, and no bank charge is opened.
        assertEquals(15.8, host.server.walletBalance("ana@example.com"), 0.001);
        assertTrue(host.server.charges().isEmpty());
    }

    @Test
    public void expiredPromotionAndStalePasswordAreRefused() throws Exception {
        homeAt("ana@example.com", "secreto1", "Lavado Sevilla Norte");
        // The password is changed on the server after login, so the app's next request still
        // carries the old one.
        host.server.account("ana@example.com").password = "changed-elsewhere";
        openService(R.id.ll_quick_wash, "Lavado completo");
        tap(str(R.string.cancel));   // not the wallet
        // Choosing an expired promotion is refused with a message, and the total stays at the full
        // 9.00 €.
        selectPromotion("Verano 2020");   // ended in 2020
        assertTrue(host.shows(str(R.string.promotion_not_valid)));
        dismissPopups();
        assertEquals("9.00€", text(R.id.total));
        click(R.id.payment_button);
        // With exactly one saved card there is no list, so the next tap is already the payment
        // confirmation.
        tap(R.id.optionOne);   // the one saved card, no list to choose from
        tap(str(R.string.accept));
        // A refused ticket leaves checkout on top with the error, and the server account gains no
        // ticket.
        assertTrue(top() instanceof CheckoutFragment);
        assertTrue(host.shows(str(R.string.ticket_error_10)));   // the server refuses the password
        assertEquals(2, host.server.account("ana@example.com").tickets.size());   // the seeded ones
    }

    @Test
    public void payWithNewCardThroughTheBankPage() throws Exception {
        homeAt("marta@example.com", "clave3", "Lavadero Cádiz Centro");
        openService(R.id.ll_quick_wash, "Lavado rápido");
        click(R.id.payment_button);
        // The sheet survives a re-creation by the framework.
        new FragmentFactory().instantiate(MenuSheet.class.getClassLoader(), MenuSheet.class.getName());
        String token = AppState.getInstance().user.token;
        // The real token is saved first and put back afterwards, so only this one payment attempt
        // fails.
        AppState.getInstance().user.token = "caducado";   // the server refuses the charge
        tap(R.id.optionOne);
        assertTrue(host.shows(str(R.string.payment_error)));
        // After the error, the processing dialog is no longer showing, so the user is not left
        // waiting.
        assertEquals(0, showingDialogsWith(str(R.string.processing_payment)));
        AppState.getInstance().user.token = token;
        tap("OK");
        click(R.id.payment_button);
        tap(R.id.optionOne);   // no saved card: a charge and the bank page
        PaymentWebFragment bank = (PaymentWebFragment) top();
        // Before the bank page opens, the server holds a charge of the service price with an order
        // already attached.
        StubBookingServer.PendingCharge charge = host.server.charges().get(0);
        assertEquals(2, charge.type);
        assertEquals(3.5, charge.amount, 0.001);
        assertNotNull(charge.order);   // the order registered ahead of the payment
        WebView web = bank.getView().findViewById(R.id.webView);
        // The bank page loaded is the one for this charge, matched by the charge reference at the
        // end of the address.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("altapagobanco.php?pago=" + charge.reference));

        // The server is told the payment succeeded before the page reports it. This ordering lets
        // the app find the payment once it gets the OK address.
        host.server.completeBankPayment(charge.reference);
        bankSays(web, "https://app.laundry.example/pagobancook.php?resultado=" + charge.reference);
        assertTrue(top() instanceof ConfirmationFragment);
        // The new ticket carries the charge reference, which ties the purchase to the bank
        // payment.
        assertEquals(charge.reference, last(host.server.account("marta@example.com").tickets).getString("id_pago_mov_app"));
    }

    @Test
    public void bankRejectionInCheckoutBuysNothingAndEachModeHasItsChargeType() throws Exception {
        homeAt("marta@example.com", "clave3", "Lavadero Cádiz Centro");
        openService(R.id.ll_quick_wash, "Lavado rápido");
        click(R.id.payment_button);
        tap(R.id.optionTwo);   // a new card
        WebView web = top().getView().findViewById(R.id.webView);
        // A KO address from the bank takes the app back to checkout with the error, and no ticket
        // is written.
        bankSays(web, "https://app.laundry.example/pagobancoko.php?resultado=111");
        assertTrue(top() instanceof CheckoutFragment);
        assertTrue(host.shows(str(R.string.ticket_error_10)));
        assertTrue(host.server.account("marta@example.com").tickets.isEmpty());
        tap("OK");
        click(R.id.payment_button);
        tap(R.id.optionThree);   // another way to pay
        // The new-card attempt and then the other way to pay each leave one charge, and the test
        // expects types 6 and 5 in that order.
        assertEquals(6, host.server.charges().get(0).type);
        assertEquals(5, host.server.charges().get(1).type);
    }

    @Test
    public void addCardThroughTheBankThenRenameIt() throws Exception {
        homeAt("marta@example.com", "clave3", null);
        // An account with no card opens the add-card screen from this button.
        click(R.id.ll_orders);   // no card yet: the add-card screen
        assertTrue(top() instanceof ActionFragment);
        click(R.id.add_card_layout);
        StubBookingServer.PendingCharge charge = host.server.charges().get(0);
        // Adding a card opens a charge of type 1 with no amount.
        assertEquals(1, charge.type);
        assertEquals(0, charge.amount, 0.001);
        WebView web = top().getView().findViewById(R.id.webView);
        // completeBankPayment hands back the card the server stored, so its ref_tarjeta can be
        // compared with the screen title.
        JSONObject card = host.server.completeBankPayment(charge.reference);
        bankSays(web, "https://app.laundry.example/pagobancook.php?resultado=" + charge.reference);
        assertTrue(host.shows(str(R.string.cardAddedMessage)));
        tap(str(R.string.okLabel));
        assertTrue(top() instanceof CardFragment);
        assertEquals(card.getString("ref_tarjeta"), toolbarTitle());

        ((EditText) top().getView().findViewById(R.id.fieldText)).setText("Coche");
        tap(str(R.string.guardar_edicion));
        // The alias is saved on the server, and the card screen is closed afterwards.
        assertEquals("Coche", host.server.account("marta@example.com").cards.get(0).getString("alias"));
        assertFalse(top() instanceof CardFragment);
        // Writes the stored Payment to a Parcel and reads it back, to check that its operation
        // type comes back with it.
        Parcel parcel = Parcel.obtain();   // the renamed card, its operation type set, goes into a bundle
        ((Payment) AppState.getInstance().user.payments.get(0)).writeToParcel(parcel, 0);
        // Reading must start from position 0, because writing leaves the position at the end of
        // the data.
        parcel.setDataPosition(0);
        assertEquals(2, Payment.CREATOR.createFromParcel(parcel).operationType.getCode());
    }

    @Test
    public void bankRejectionOrErrorWhenAddingACard() throws Exception {
        homeAt("marta@example.com", "clave3", null);
        click(R.id.ll_orders);
        String token = AppState.getInstance().user.token;
        // With the token refused, the charge request itself fails before any bank page is opened.
        AppState.getInstance().user.token = "caducado";   // the server refuses the charge
        click(R.id.add_card_layout);
        assertEquals(1, showingDialogsWith(str(R.string.requestFailedMessage)));
        AppState.getInstance().user.token = token;
        tap("OK");
        click(R.id.add_card_layout);
        WebView web = top().getView().findViewById(R.id.webView);
        bankSays(web, "https://app.laundry.example/pagobancoko.php?resultado=111");
        // A rejected result shows exactly one rejection dialog.
        assertEquals(1, showingDialogsWith(str(R.string.paymentRejectedMessage)));
        // This result code changes nothing: the count of showing rejection dialogs stays at one.
        bankSays(web, "https://app.laundry.example/pagobancoko.php?resultado=101");   // ignored
        assertEquals(1, showingDialogsWith(str(R.string.paymentRejectedMessage)));
        bankSays(web, "https://app.laundry.example/pagobancoko.php?resultado=999");
        // An unlisted result code shows the general payment error. No card is stored after any of
        // these KO results.
        assertEquals(1, showingDialogsWith(str(R.string.paymentErrorMessage)));
        assertTrue(host.server.account("marta@example.com").cards.isEmpty());
        AppState.getInstance().user.token = "caducado";   // the bank's OK, then the cards can't be reloaded
        // An OK result from the bank is followed by a reload of the cards, which fails with the
        // refused token.
        bankSays(web, "https://app.laundry.example/pagobancook.php?resultado=112");
        assertEquals(1, showingDialogsWith(str(R.string.requestFailedMessage)));
    }

    @Test
    public void deleteACardAsksFirst() throws Exception {
        homeAt("luis@example.com", "clave2", null);
        click(R.id.ll_orders);   // the saved cards
        // Before any card is opened, the saved-cards screen shows the account's tax id.
        assertEquals("B11223344", ((CompactDataFragment) top()).invoiceTaxIdText.getText().toString());
        tap("Empresa");
        assertTrue(top() instanceof CardFragment);
        tap(str(R.string.eliminar));
        // Cancelling the confirmation keeps both cards on the server.
        tap(str(R.string.cancelar));
        assertEquals(2, host.server.account("luis@example.com").cards.size());
        tap(str(R.string.eliminar));
        tap(str(R.string.eliminar));   // the dialog's delete button
        // Only the card with id 202 is left, on the server and in the user's payments.
        assertEquals("[202]", cardIds());
        assertEquals(1, AppState.getInstance().user.payments.size());

        click(R.id.ll_orders);
        tap("Personal");
        ((EditText) top().getView().findViewById(R.id.fieldText)).setText("Coche");
        // find returns the text view itself, which may not take clicks, so the loop climbs to the
        // first clickable ancestor. It throws if the text is missing.
        View save = find(top().getView(), str(R.string.guardar_edicion));
        while (!save.isClickable()) {
            save = (View) save.getParent();
        }
        // Holding the server's monitor keeps the server from answering the save until the back
        // press has closed the screen. The answer is handled only after host.settle, once the
        // monitor is released.
        synchronized (host.server) {   // the server answers only once the screen is gone
            save.performClick();
            host.current.onBackPressed();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        host.settle();
        // The rename still reaches the server even though its screen was gone before the answer
        // arrived.
        assertEquals("Coche", host.server.account("luis@example.com").cards.get(0).getString("alias"));
    }

    @Test
    public void promotionsListOpensEachTypeScreen() throws Exception {
        homeAt("ana@example.com", "secreto1", "Lavadero Cádiz Centro");
        // The activity is paused while the wallet button loads the promotions, and is resumed
        // before settling.
        host.controller().pause();   // the promotions load while the app is behind another one
        click(R.id.ll_wallet);
        host.controller().resume();
        host.settle();
        assertTrue(top() instanceof PromotionListFragment);
        // Opening a pack first shows a popup, and then a list of the center's tickets.
        tapRow(R.id.itemListView, "Bono 10 lavados");   // a pack: the center's tickets
        tap("OK");
        assertTrue(top() instanceof PromotionFragment);
        tapRow(R.id.promotionListView, "Lavado rápido");
        // A ticket opened from a promotion arrives in checkout with that promotion already
        // selected in the spinner.
        assertEquals("Bono 10 lavados", spinnerSelected());   // the promotion comes chosen
        // Two back presses, each followed by settling, return from checkout to the promotions
        // list.
        host.current.onBackPressed();
        host.settle();
        host.current.onBackPressed();
        host.settle();
        tapRow(R.id.itemListView, "20 % en programado");
        // The percentage promotion lists only the full-wash service, on machine 3.
        assertEquals("[3]", machines(R.id.promotionListView));
        host.current.onBackPressed();
        host.settle();
        tapRow(R.id.itemListView, "Novedades");
        // The web-type promotion opens a WebFragment whose url argument is this page.
        assertEquals("https://app.service.example/promociones.html", lastWebPage());
    }

    @Test
    public void promotionsOtherThanWebNeedACenter() throws Exception {
        // A promotion of type 1 with center "0" is added before login, so it is part of the list
        // the app loads.
        host.server.addPromotion(new JSONObject().put("id_promocion", "507").put("titulo", "Lavado gratis")
                .put("promotionType", 1).put("id_centro", "0").put("fechacaducidad", "2099-12-31"));
        homeAt("ana@example.com", "secreto1", null);
        click(R.id.ll_wallet);
        ListView list = top().getView().findViewById(R.id.itemListView);
        // plain is the position of the row with no image. For example, if item 0 has an empty
        // imageUrl, plain is 0 and the row with an image is at position 1.
        int plain = ((Promotion) list.getItemAtPosition(0)).imageUrl.isEmpty() ? 0 : 1;
        // Building the row with an image starts its download. The same view is then reused for the
        // row with no image before the download ends.
        View row = list.getAdapter().getView(1 - plain, null, list);   // its image download under way
        list.getAdapter().getView(plain, row, list);   // the row reused at once for the one with no image
        host.settle();
        // After settling, the reused row still has no image. This shows that the late download did
        // not land on the row now showing another promotion.
        assertNull(((ImageView) row.findViewById(R.id.promotionImage)).getDrawable());
        tapRow(R.id.itemListView, "Lavado gratis");
        // With no center picked, this promotion is refused with a message and the list stays on
        // top.
        assertTrue(host.shows(str(R.string.noCenterMessage)));
        assertTrue(top() instanceof PromotionListFragment);
    }

    @Test
    public void priceListShowsWalletAndMovements() throws Exception {
        // A movement with only a date and a text, to check how a row with no amount is shown.
        host.server.account("ana@example.com").movements.add(new JSONObject().put("fecha_alta", "2024-05-05 10:00:00")
                .put("promotionText", "Regalo"));   // no amount
        homeAt("ana@example.com", "secreto1", "Lavadero Cádiz Centro");
        click(R.id.ll_help);
        assertTrue(top() instanceof PriceListFragment);
        // The wallet figure matches the account's balance, and the movements are 25.00 − 5.00 =
        // 20.00 €.
        assertEquals("20.00 €", text(R.id.priceTotalView));
        // Newest first, with dates shown as day/month/year. The row with no amount ends in a
        // space, because rows joins an empty price text.
        assertEquals("[05/05/2024 Regalo , 03/05/2024 Lavado rápido -5.00 €, 01/05/2024 Recarga de monedero 25.00 €]",
                rows(R.id.priceListView, R.id.orderDateText, R.id.descriptionText, R.id.priceText));
        // No info popup is tapped before the list is read.
        click(R.id.increaseQuantityButton);   // the full wash list, straight away
        assertEquals("[3]", machines(R.id.promotionListView));
    }

    // ------------------------------------------------------------------ helpers

    /** Logs in through the login screen and, when given, picks the center in the map's list. */
    private void homeAt(String email, String password, String center) {
        // host.login goes through the login screen and settles before any center is picked.
        host.login(email, password);
        // A null center leaves none chosen, which the card, promotion-center and wallet tests rely
        // on.
        if (center != null) {
            click(R.id.edit);
            tap(center);
        }
    }

    private String str(int id) {
        // Resolves against the current activity, so the texts searched for are the same ones the
        // app shows.
        return host.current.getString(id);
    }

    /** Opens the wash list from home (quick or full wash) and the service with that description. */
    private void openService(int washButton, String description) {
        click(washButton);
        // Without this tap the popup would sit above the list that tapRow reads.
        tap("OK");   // the services info popup
        tapRow(R.id.promotionListView, description);
    }

    private String text(int id) {
        // Reads the view from the top screen only. It throws if that screen does not have the id.
        return ((TextView) top().getView().findViewById(id)).getText().toString();
    }

    /** The machines of the services a list shows, in its order. */
    private String machines(int listId) {
        ListView list = top().getView().findViewById(listId);
        List<String> machines = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Reads the Service object from the list's adapter rather than the drawn rows, so rows
            // off-screen are included too.
            machines.add(((app.booking.Service) list.getItemAtPosition(i)).machine);
        }
        return machines.toString();
    }

    /** The texts of the given views in each row of a list, a row's texts joined by spaces. */
    private String rows(int listId, int... ids) {
        ListView list = top().getView().findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Passing no view to reuse makes the adapter build a new row for each position, so
            // rows never share views.
            View row = list.getAdapter().getView(i, null, list);
            List<String> texts = new ArrayList<>();
            for (int id : ids) {
                texts.add(((TextView) row.findViewById(id)).getText().toString());
            }
            // Texts are joined even when one of them is empty, which leaves a double or trailing
            // space.
            rows.add(String.join(" ", texts));
        }
        return rows.toString();
    }

    private Spinner spinner() {
        // Looked up again on every call, so it always reads the spinner of whichever screen is on
        // top now.
        return top().getView().findViewById(R.id.promotion_spinner);
    }

    private String spinnerTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < spinner().getCount(); i++) {
            titles.add(spinner().getItemAtPosition(i).toString());
        }
        return titles.toString();
    }

    private String spinnerSelected() {
        return spinner().getSelectedItem().toString();
    }

    /** Picks the spinner's row with that title, as a tap in its list does. */
    private void selectPromotion(String title) {
        for (int i = 0; i < spinner().getCount(); i++) {
            if (spinner().getItemAtPosition(i).toString().equals(title)) {
                // Settling after setSelection lets the spinner's selection listener run, as it
                // would after a real tap.
                spinner().setSelection(i);
                host.settle();
                return;
            }
        }
        // Fails with the titles actually offered, which makes a wrong title easy to spot.
        throw new AssertionError("no promotion " + title + " in " + spinnerTitles());
    }

    /** Types a code into the enter-code dialog and applies it. */
    private void enterCode(String code) {
        // Takes the newest showing dialog, which is assumed to be the code dialog. With no dialog
        // showing, this would be the top screen.
        View dialog = roots().get(0);
        ((EditText) dialog.findViewById(R.id.edit_input)).setText(code);
        dialog.findViewById(R.id.btn_positive).performClick();
        host.settle();
    }

    /** Closes every popup that offers only "OK". */
    private void dismissPopups() {
        // Each tap settles, which can open another popup. The loop runs until no showing dialog
        // holds the OK text.
        while (showingDialogsWith("OK") > 0) {
            tap("OK");
        }
    }

    /** The bank's page reports its result: the page goes to one of the bank's result addresses. */
    private void bankSays(WebView web, String url) {
        // Calls the page's WebViewClient directly, as if the page had navigated to that address.
        // The return value is not used.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        // Idling for 1.5 s covers the 1 s delay, so checkout has moved on before settling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));   // checkout goes on 1 s later
        host.settle();
    }

    private String cardIds() {
        List<String> ids = new ArrayList<>();
        for (JSONObject card : host.server.account("luis@example.com").cards) {
            // optString gives an empty string for a card without an id_pago field.
            ids.add(card.optString("id_pago"));
        }
        return ids.toString();
    }

    private String toolbarTitle() {
        // The title is read from the activity's toolbar, not from the top screen.
        return ((TextView) host.current.findViewById(R.id.toolbar_title)).getText().toString();
    }

    /** The address the last web page screen opened. */
    private String lastWebPage() {
        String url = null;
        // The last WebFragment in the manager's order wins. The result is null when there is none.
        for (Fragment f : ((FragmentActivity) host.current).getSupportFragmentManager().getFragments()) {
            if (f instanceof WebFragment) {
                url = f.getArguments().getString("url");
            }
        }
        return url;
    }

    /** The screen on top: the last BaseFragment the activity shows. */
    private Fragment top() {
        // The last visible BaseFragment in the manager's order counts as the screen on top. Hidden
        // screens further back in the stack are skipped.
        Fragment top = null;
        for (Fragment f : ((FragmentActivity) host.current).getSupportFragmentManager().getFragments()) {
            if (f instanceof BaseFragment && f.isVisible()) {
                // The result is null when no such screen is visible, for example before the first
                // screen is added.
                top = f;
            }
        }
        return top;
    }

    /** Clicks the view with that id on the top screen (or the activity) and lets the app settle. */
    private void click(int id) {
        // Falls back to the activity's views when there is no top screen or the id is not in it.
        // It throws if neither has the id.
        View view = top() != null ? top().getView().findViewById(id) : null;
        (view != null ? view : host.current.findViewById(id)).performClick();
        host.settle();
    }

    /** Clicks the view with that id in the top dialog. */
    private void tap(int id) {
        List<View> roots = roots();
        // The id must be in the newest showing dialog, or on the top screen when no dialog is
        // showing.
        roots.get(0).findViewById(id).performClick();
        host.settle();
    }

    /** Clicks the text (or what holds it) in the top dialog, else on the top screen. */
    private void tap(String text) {
        View found = null;
        // The newest dialog is searched first, so a popup text wins over the same text on the
        // screen below it.
        for (View root : roots()) {
            found = find(root, text);
            if (found != null) {
                break;
            }
        }
        while (found != null && !found.isClickable()) {
            found = (View) found.getParent();
        }
        // On failure, the message lists the texts on the screen, taken from host.screenTexts.
        assertNotNull("no " + text + " in " + host.screenTexts(), found);
        found.performClick();
        host.settle();
    }

    /** The top dialog's window first, then the top screen. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks from the newest dialog back to the oldest and keeps only those still showing.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                roots.add(dialogs.get(i).getWindow().getDecorView());
            }
        }
        // The screen always comes last, so a dialog is always searched before it.
        roots.add(top() != null ? top().getView() : host.current.getWindow().getDecorView());
        return roots;
    }

    private static View find(View view, String text) {
        // Anything not VISIBLE, including GONE, is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Only an exact match of the whole text counts, and the view itself is checked before its
        // children.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // Children are searched from last to first, so among equal texts the view drawn later
            // is found.
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the row of the list that shows the text. */
    private void tapRow(int listId, String text) {
        ListView list = top().getView().findViewById(listId);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (find(row, text) != null) {
                // Both the position and the id passed are the row index, and the row is the one
                // built for the search.
                list.performItemClick(row, i, i);
                host.settle();
                return;
            }
        }
        // The list is searched through its adapter, and the test fails if no row shows the text.
        throw new AssertionError("no row " + text);
    }

    private int showingDialogsWith(String text) {
        // Counts each showing dialog that holds the text once.
        Set<Dialog> found = new HashSet<>();   // a dialog shown twice is listed twice
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null) {
                found.add(dialog);
            }
        }
        return found.size();
    }

    private static JSONObject last(List<JSONObject> list) {
        // Takes the newest entry, and throws if the list is empty.
        return list.get(list.size() - 1);
    }
}
