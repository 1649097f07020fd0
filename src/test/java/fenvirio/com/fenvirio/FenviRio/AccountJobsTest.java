/*
 * Drives whole account flows through the screens under Robolectric, using a fixed small-phone
 * configuration. Each test gets a new AppHost, which starts the app against the stub booking
 * server. The test types into fields found by hint, taps views found by text, and checks the
 * screen on top, the dialogs shown and what the server stored. View lookups walk the window's view
 * tree from the last child, so the topmost visible match wins, and text taps look in shown dialogs
 * before the screen. host.settle follows each tap so that posted work and screen changes finish
 * before anything is asserted.
 */
package fenvirio.com.fenvirio.FenviRio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.screens.AppUtils;
import app.screens.SessionPrefs;
import app.screens.WebFragment;
import app.state.AppState;

/**
 * Account jobs, each from the app's start against the stub booking server: log in,
 * forgotten password, register, log out, my data (view, edit, change password) and the order
 * history.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountJobsTest {
    /**
     * Replaced before every test; its current field is the activity on screen, and every helper
     * searches it.
     */
    private AppHost host;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // The timer is static and so outlives the test, which is why it is cancelled before the
        // host stops.
        if (HomeFragment.animTimer != null) {
            HomeFragment.animTimer.cancel();
        }
        host.stop();
    }

    @Test
    public void loginChecksCredentialsSavesThemAndTheNextStartLogsInByItself() throws Exception {
        // An empty password gets the missing-credentials message and the app stays on the login
        // screen.
        host.login("ana@example.com", "");
        assertTrue(host.current instanceof LoginActivity);
        assertTrue(host.shows(s(R.string.missingCredentials)));

        host.login("ana@example.com", "mala");
        assertTrue(host.current instanceof LoginActivity);
        assertTrue(host.shows(s(R.string.wrong_credentials)));

        home("ana@example.com", "secreto1");
        assertTrue(top() instanceof HomeFragment);
        assertEquals("Ana Pérez", AppState.getInstance().user.name);
        assertEquals("ana@example.com", SessionPrefs.getUser(host.current));
        assertEquals(AppUtils.md5("secreto1"), SessionPrefs.getPassword(host.current));

        // With the user cleared, a restart must log in from the saved credentials alone and land
        // on WelcomeActivity.
        AppState.getInstance().user = null;
        host.startApp();
        host.settle();
        assertTrue(host.current instanceof WelcomeActivity);
        assertEquals("ana@example.com", AppState.getInstance().user.email);
    }

    @Test
    public void forgotPasswordSendsTheEmailAndAnUnknownOneIsRejected() {
        host.startApp();
        host.settle();
        askReminder("luis@example.com");
        assertTrue(host.shows(s(R.string.rememberPasswordSent)));
        // Only the known email reaches the server's reminder list.
        assertEquals(List.of("luis@example.com"), host.server.passwordReminders());

        askReminder("nadie@example.com");
        assertTrue(host.shows(s(R.string.rememberPasswordRejected)));
        assertEquals(1, host.server.passwordReminders().size());
    }

    @Test
    public void registerChecksMailAndTermsThenTheNewUserCanLogIn() {
        host.startApp();
        host.settle();
        host.current.findViewById(R.id.registerButton).performClick();
        host.settle();
        type(s(R.string.nameLabel), "Pepa Gil");
        // An address with no dot after the @ is refused with the invalid-mail dialog.
        type(s(R.string.emailLabel), "pepa@example");
        type(s(R.string.passwordLabel), "nueva9");
        type(s(R.string.welcomeCodeLabel), "BIENVENIDA5");
        click(s(R.string.registerButton));
        assertTrue(host.shows(s(R.string.dialog_mail_notvalid)));
        dismissDialogs();

        type(s(R.string.emailLabel), "pepa@example.com");
        click(withHint(s(R.string.birthDateLabel)));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 4 is May and the field shows 12/05/1990.
        picker.updateDate(1990, 4, 12);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals("12/05/1990", withHint(s(R.string.birthDateLabel)).getText().toString());

        // The terms open in a WebFragment; going back returns to the form with its fields kept,
        // which the later register taps rely on.
        click(s(R.string.termsLabel));
        assertTrue(host.shows(s(R.string.termsTitle)));
        assertTrue(fragments().stream().anyMatch(f -> f instanceof WebFragment));
        host.current.onBackPressed();
        host.settle();

        click(s(R.string.registerButton));
        assertTrue(host.shows(s(R.string.termsNotAccepted)));
        dismissDialogs();

        // Tapping onPanel is what lets the next register tap pass the terms check.
        click(host.current.findViewById(R.id.onPanel));
        type(s(R.string.emailLabel), "ana@example.com");   // taken: 205
        click(s(R.string.registerButton));
        assertTrue(host.shows(s(R.string.status205Message)));
        dismissDialogs();

        type(s(R.string.emailLabel), "pepa@example.com");
        click(s(R.string.registerButton));
        assertTrue(host.shows(s(R.string.registrationSuccess)));
        // The server stores the birth date as yyyy-MM-dd, and the welcome code credits the wallet
        // with 5.0.
        assertEquals("1990-05-12", host.server.account("pepa@example.com").profile.optString("fecha_nacimiento"));
        assertEquals(5.0, host.server.walletBalance("pepa@example.com"), 0.001);

        dismissDialogs();   // back on the login screen
        ((EditText) host.current.findViewById(R.id.userField)).setText("pepa@example.com");
        ((EditText) host.current.findViewById(R.id.passwordField)).setText("nueva9");
        // The newly registered account logs in from the login screen.
        click(host.current.findViewById(R.id.loginButton));
        assertTrue(host.current instanceof WelcomeActivity);
        assertEquals("Pepa Gil", AppState.getInstance().user.name);
    }

    @Test
    public void logoutAsksThenClearsTheSessionAndReturnsToLogin() throws Exception {
        home("luis@example.com", "clave2");
        openCard(6);
        assertTrue(host.shows(s(R.string.logout_message)));
        click(s(R.string.logout_accept));
        assertTrue(host.current instanceof LoginActivity);
        // Logout keeps the email in the login field but drops the saved password, so the next
        // start stays on LoginActivity.
        assertEquals("luis@example.com", ((TextView) host.current.findViewById(R.id.userField)).getText().toString());
        assertEquals(null, SessionPrefs.getPassword(host.current));

        host.startApp();
        host.settle();
        assertTrue(host.current instanceof LoginActivity);
    }

    @Test
    public void myDataShowsFieldsAndCardsAndAnEditIsSavedAndShown() throws Exception {
        home("luis@example.com", "clave2");
        openCard(1);
        DataViewFragment view = (DataViewFragment) top();
        assertEquals("Luis García", view.nameText.getText().toString());
        assertEquals("luis@example.com", view.emailText.getText().toString());
        assertEquals("B11223344", view.invoiceTaxIdText.getText().toString());
        assertEquals("Transportes García SL", view.invoiceNameText.getText().toString());
        // Both stored cards are listed with masked numbers, and one shows its alias.
        assertTrue(host.shows("************1111") && host.shows("Empresa") && host.shows("************5555"));

        // On the data view, back_button leads to the edit form, DataFormFragment.
        click(host.current.findViewById(R.id.back_button));
        assertTrue(top() instanceof DataFormFragment);
        type(s(R.string.name), "Luis García Ruiz");
        type(s(R.string.postal_code), "41002");
        click(host.current.findViewById(R.id.optionCheck));   // no invoice any more
        click(s(R.string.save));

        // Saving returns to the same DataViewFragment instance, now showing the edited values.
        assertTrue(top() == view);
        assertEquals("Luis García Ruiz", view.nameText.getText().toString());
        assertEquals("41002", view.postalCodeText.getText().toString());
        assertFalse(view.invoiceCheck.isChecked());
        // With invoicing off, the tax id field is hidden as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, view.invoiceTaxIdText.getVisibility());
        JSONObject stored = host.server.account("luis@example.com").profile;
        assertEquals("Luis García Ruiz", stored.getString("nombre"));
        assertEquals("41002", stored.getString("codigopostal"));
        assertEquals("0", stored.getString("factura"));
        // The birth date, which was not edited, is still sent, and the server keeps it as
        // yyyy-MM-dd.
        assertEquals("1979-11-30", stored.getString("fecha_nacimiento"));
    }

    @Test
    public void changePasswordRefusesWrongMismatchedAndSameThenTheNewOneLogsIn() throws Exception {
        home("marta@example.com", "clave3");
        openCard(2);
        assertTrue(top() instanceof ChangePasswordFragment);
        // The refusals come in this order: a wrong current password, new passwords that differ,
        // and a new password equal to the current one.
        changePassword("otra", "nueva33", "nueva33");
        assertTrue(host.shows(s(R.string.wrongPasswordMessage)));
        changePassword("clave3", "nueva33", "nueva34");
        assertTrue(host.shows(s(R.string.passwordMismatchMessage)));
        changePassword("clave3", "clave3", "clave3");
        assertTrue(host.shows(s(R.string.samePasswordMessage)));
        changePassword("clave3", "nueva33", "nueva33");
        // Success closes the password screen and stores the hash of the new password.
        assertFalse(top() instanceof ChangePasswordFragment);
        assertEquals(AppUtils.md5("nueva33"), SessionPrefs.getPassword(host.current));

        openCard(6);
        click(s(R.string.logout_accept));
        host.login("marta@example.com", "clave3");
        // After the change, the old password is refused and the new one logs in.
        assertTrue(host.shows(s(R.string.wrong_credentials)));
        host.login("marta@example.com", "nueva33");
        assertTrue(host.current instanceof WelcomeActivity);
    }

    @Test
    public void orderHistoryListsTheTicketsWithDateDescriptionCenterAndAmount() throws Exception {
        home("ana@example.com", "secreto1");
        host.controller().pause();   // the list loads while the app is behind another one
        openCard(3);
        host.controller().resume();
        // Settling after the resume lets the list loaded in the background reach the screen.
        host.settle();
        assertTrue(top() instanceof ItemListFragment);
        ListView list = host.current.findViewById(R.id.list_items);
        assertEquals(2, list.getAdapter().getCount());
        // The date is shown as dd/MM/yyyy and the center by its name. The amount is built with
        // String.format so the expected text has the same two decimals and euro sign as the row.
        assertEquals(List.of("10/06/2024", "Lavado completo", "Lavado Sevilla Norte", String.format("%.2f \u20ac", 9f)), row(list, 0));
        assertEquals(List.of("03/05/2024", "Lavado rápido", "Lavadero Cádiz Centro", String.format("%.2f \u20ac", 0f)), row(list, 1));
    }

    // ------------------------------------------------------------------ helpers

    private void home(String email, String password) throws Exception {
        WelcomeActivity w = (WelcomeActivity) host.login(email, password);
        // Polls for up to 8 seconds of wall time until main_layer is visible, settling each round.
        // It returns without failing if time runs out, so the caller's next assertion is what
        // fails.
        long end = System.currentTimeMillis() + 8000;
        while (w.findViewById(R.id.main_layer).getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            host.settle();
        }
    }

    /** Opens the drawer and taps a card: 0 home, 1 my data, 2 password, 3 orders, 4 info, 5 contact, 6 logout. */
    private void openCard(int index) {
        host.current.findViewById(R.id.menu_button).performClick();
        host.settle();
        // Cards 0 to 5 sit in options_container; index 6 is the first child of
        // bottom_option_container.
        ViewGroup cards = host.current.findViewById(index < 6 ? R.id.options_container : R.id.bottom_option_container);
        click(cards.getChildAt(index < 6 ? index : 0));
    }

    private BaseFragment top() {
        List<?> screens = ((WelcomeActivity) host.current).getActiveScreens();
        // The last active screen is the one on top.
        return (BaseFragment) screens.get(screens.size() - 1);
    }

    private void changePassword(String current, String fresh, String again) {
        // Closes the message from the previous attempt so that the next check sees only the new
        // one.
        dismissDialogs();
        type(s(R.string.currentPasswordLabel), current);
        type(s(R.string.newPasswordLabel), fresh);
        type(s(R.string.confirmPasswordLabel), again);
        click(s(R.string.saveLabel));
    }

    private void dismissDialogs() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            d.dismiss();
        }
    }

    private List<String> row(ListView list, int position) {
        // With no view to reuse, getView builds a fresh row for the given position.
        View row = list.getAdapter().getView(position, null, list);
        return List.of(text(row, R.id.dateText), text(row, R.id.descriptionText), text(row, R.id.centerText), text(row, R.id.priceText));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }


    private void askReminder(String email) {
        host.current.findViewById(R.id.forgotPasswordText).performClick();
        // The forgot-password dialog is taken to be the latest alert dialog shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.emailInput)).setText(email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    private String s(int id) {
        return app.getString(id);
    }

    private List<androidx.fragment.app.Fragment> fragments() {
        return ((androidx.fragment.app.FragmentActivity) host.current).getSupportFragmentManager().getFragments();
    }

    private void type(String hint, String text) {
        withHint(hint).setText(text);
    }

    /** Taps the text on top: in the newest dialog showing it, else on the screen. */
    private void click(String text) {
        java.util.function.Predicate<View> match = v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text);
        View found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Dialogs are visited in the order they were shown, and a later showing dialog with a
            // match replaces an earlier one, so the newest dialog wins over older ones and over
            // the screen.
            View inDialog = d.isShowing() ? find(d.getWindow().getDecorView(), match) : null;
            found = inDialog != null ? inDialog : found;
        }
        click(found != null ? found : find(host.current.getWindow().getDecorView(), match));
    }

    private void click(View view) {
        // A missing view fails here as an assertion instead of a NullPointerException.
        assertNotNull(view);
        view.performClick();
        host.settle();
    }

    private TextView withHint(String hint) {
        return (TextView) find(host.current.getWindow().getDecorView(),
                v -> v instanceof TextView && ((TextView) v).getHint() != null && ((TextView) v).getHint().toString().equals(hint));
    }

    /** The last visible match in drawing order: the one on top. */
    private static View find(View v, java.util.function.Predicate<View> test) {
        // A hidden or gone view is skipped together with all of its children.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof ViewGroup) {
            // Children are tried from last to first, so the view drawn on top is found first; a
            // group is tested itself only when none of its children matched.
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) v).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return test.test(v) ? v : null;
    }
}
