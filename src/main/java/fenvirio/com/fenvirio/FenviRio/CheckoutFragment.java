/*
 * Runs the checkout screen for one service or ticket order: it shows the price and lets the user
 * pick a quantity, a promotion and wallet balance, then drives payment through a chain of
 * background tasks. updateTotals is the single place that recomputes amounts into the shared order
 * object and remainingAmount, and every change of quantity, promotion or wallet acceptance calls
 * it. Choosing a payment type first checks the server time. Checkout then uses a saved payment,
 * creates a new charge that is previewed and handed to a web payment screen, or confirms directly
 * when nothing is left to pay. Each task's result is applied only while isActive is true.
 */
package fenvirio.com.fenvirio.FenviRio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.api.ApiResponse;
import app.booking.Center;
import app.booking.Charge;
import app.booking.Payment;
import app.booking.Promotion;
import app.booking.Service;
import app.forms.MenuSheet;
import app.forms.SelectionListener;
import app.net.CenterApi;
import app.net.ServerApi;
import app.screens.AppUtils;
import app.screens.NetworkUtils;
import app.screens.SessionPrefs;
import app.screens.SpinnerItem;
import app.screens.SpinnerItemAdapter;
import app.screens.WindowFocusListener;

import app.state.AppState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import fenvirio.com.fenvirio.fields.CustomSpinner;

/**
 * Implements several dialog and selection callbacks so that pop-ups, the payment selection screen,
 * the spinner and the window focus all report back into this fragment, which owns the order being
 * built.
 */
public class CheckoutFragment extends BaseFragment implements MessageDialogFragment.MessageDialogListener, ServiceFragment.ServiceSelectedListener, WindowFocusListener, SelectionListener, PopUpDialogFragment.DialogResultListener {
    TextView nameLabel;                     //Text Label for order name
    TextView descriptionLabel;              //Text label for order short description
    TextView codeLabel;                     //Text label for order description
    TextView amountLabel;
    TextView extraLabel;
    TextView quantityPriceLabel;            //Text label for the amounts per quantity
    TextView discountLabel;                 //Label for discounts benefits
    TextView discountAmountLabel;           //Text label for the center discount amount
    TextView baseAmountLabel;               //Text label for the promotion amount
    TextView totalLabel;                    //Text label for final total amount
    TextView balanceTitleLabel;             //Text label for the wallet balance title
    TextView balanceAmountLabel;            //Text label for the pending balance amount
    TextView titleLabel;                    //Text label for the center name
    TextView subtitleLabel;                 //Text label for the center town


    /**
     * Shared by every step that shows a blocking progress dialog; whichever task finishes the step
     * dismisses it, and each new show replaces the reference.
     */
    private ProgressDialog progressDialog = null;




    /**
     * Backing list of the promotion spinner. Positions 0 to 2 are fixed entries and promotions
     * start at position 3, so a promotion's position is its item id plus one.
     */
    private ArrayList<SpinnerItem> spinnerItems;    //Array of spinnerItems to be managed
    CustomSpinner promotionSpinner;
    /**
     * Promotion currently applied to the totals, or null for none; the hint, no-promotion and
     * enter-code entries clear it.
     */
    Promotion selectedPromotion;

    //BUTTONS - QUANTITIES
    private LinearLayout quantityLayout;
    private RadioButton quantity1Radio;     // first option
    private RadioButton quantity2Radio;      
    private RadioButton quantity3Radio;     
    private RadioButton quantity4Radio;     
    private RadioButton quantity5Radio;     





    Button paymentButton;                   //Button to select type of payment
    /**
     * The order being checked out; updateTotals writes amounts, cycles and the promotion code into
     * it, and the payment tasks send it to the server.
     */
    Service order;
    /**
     * True for a ticket: the quantity choice is hidden and promotions with serviceType 1 are kept;
     * false keeps serviceType 2.
     */
    boolean ticketMode;
    /**
     * Number of cycles picked, 1 to 5. Zero means none picked yet, which blocks payment for
     * non-ticket orders and makes updateTotals charge a single price.
     */
    int selectedQuantity;

    /**
     * Promotion to preselect once the list loads; an empty string means none.
     */
    String promotionId;
    float walletBalance;                    //Wallet balance loaded from the server, not confirmed by user yet
    float pendingWalletAmount;              //Wallet amount the user accepted to apply to the order
    float remainingAmount;                  //Amount required after promos and wallet discount

    /**
     * Set to this in onCreateView and passed as the listener of the payment selection screen.
     */
    CheckoutFragment fragmentRef;
    /**
     * Type 1 uses a saved payment when the user has one. Types 1, 2 and 3 map to charge types when
     * a new payment is requested.
     */
    int paymentType;         //Payment type chosen by the user
    private boolean isActive = false; //True while the fragment is resumed


    /**
     * Stores the arguments both in fields and in the bundle; onCreate reads the bundle copy back,
     * which also serves a fragment recreated by the system. The promotion argument is an empty
     * string so populatePromotions can compare it without a null check.
     */
    public static CheckoutFragment newInstance(Service ticket, boolean isTicket) {
        CheckoutFragment fragment = new CheckoutFragment();
        fragment.order = ticket;
        fragment.ticketMode = isTicket;
        Bundle args = new Bundle();
        args.putParcelable("ser", ticket);
        args.putBoolean("tipo", isTicket);
        args.putString("promotion", "");
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as newInstance, plus a promotion id that populatePromotions preselects if it is among
     * the loaded promotions.
     */
    public static CheckoutFragment newInstanceWithPromotion(Service order, boolean ticketMode, String IniciPromotionId) {
        CheckoutFragment fragment = new CheckoutFragment();
        fragment.order = order;
        fragment.ticketMode = ticketMode;
        Bundle args = new Bundle();
        args.putParcelable("ser", order);
        args.putBoolean("tipo", ticketMode);
        args.putString("promotion", IniciPromotionId);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the fields set by the factory with the bundle values, so a fragment rebuilt
        // without the factory still has its order, mode and initial promotion.
        if (getArguments() != null) {
            order = getArguments().getParcelable("ser");
            ticketMode = getArguments().getBoolean("tipo");
            promotionId = getArguments().getString("promotion");
        }
    }



    /**
     * Continues checkout once the server time is known. With something left to pay and payment
     * type 1, the user's saved payments decide the path: several open the selection screen, and
     * exactly one is used directly. Any other type, or no saved payment, clears idCard and
     * requests a new charge for remainingAmount. When nothing is left to pay,
     * onServiceSelected(null) goes straight to the confirmation dialog.
     */
    private void proceedToPayment(String utcHour) {

        //1. VERIFY IF THE CENTER IS OPEN
        if (utcHour != "") {

            // Stops here when the selected center does not allow the current server hour.
            if (!HomeFragment.isTimeAllowed(AppState.getInstance().selectedCenter, utcHour)) {
                showGenericError();
                return;
            }

        }



        //2. SELECT PAYMENT MODE
        if (remainingAmount > 0) {

            //2. User needs a payment method:
            if (AppState.getInstance().user.payments.size() > 1 && paymentType == 1) {

                //Several saved payment methods: let the user choose
                ServiceFragment serviceFragment = ServiceFragment.newInstance();
                // The selection screen reports the chosen payment back through onServiceSelected.
                serviceFragment.setSelectedListener(fragmentRef);
                listener.onSwitchFragment(serviceFragment);
            } else if (AppState.getInstance().user.payments.size() == 1 && paymentType == 1) {
                onServiceSelected((Payment) AppState.getInstance().user.payments.get(0));
            } else {

                // Cleared so no previously chosen saved payment id travels with the new charge.
                order.idCard = "";

                // This dialog stays open through PaymentRequestTask on success; PreviewPaymentTask
                // dismisses it when it finishes.
                progressDialog = ProgressDialog.show(getActivity(), "",
                        getString(R.string.processing_payment), true, false);


                //3. New Payment is required:
                new PaymentRequestTask(paymentType, remainingAmount).execute();


            }
        } else {


            ///4. Fully free service:
            onServiceSelected(null);

        }
    }


    /**
     * Hands the payment id, the chosen type and the remaining amount to the web payment screen,
     * passing this fragment along with them.
     */
    private void openTicketScreen(String IniciPaymentId) {
        PaymentWebFragment webFragment = PaymentWebFragment.newInstanceWithPayment(paymentType, remainingAmount, IniciPaymentId, this);
        listener.onSwitchFragment(webFragment);
    }


    /**
     * Asks the user for a promotion code; this fragment is registered as the dialog's listener.
     */
    private void showOptionsDialog() {


        MessageDialogFragment dialog = MessageDialogFragment.newInstance(3,
                getString(R.string.promo_code_title),
                getString(R.string.promo_code_message),
                getString(R.string.promo_code_accept));
        dialog.setListener(this);
        dialog.show(getActivity().getFragmentManager(), "CustomDialog");


    }

    /**
     * Shown when the center does not allow the current server hour.
     */
    private void showGenericError() {
        showMessageDialog("", getString(R.string.time_not_allowed));
    }

    /**
     * Starts from the generic payment message and replaces it when the response JSON carries an
     * id_ticket code from one of the known sets. Each code matches at most one branch, so the
     * order of the checks does not change the result. A null response, missing JSON or empty code
     * keeps the generic message.
     */
    private void showPaymentError(ApiResponse response) {
        String message = getString(R.string.payment_error);

        if (response != null && response.getJsonObject() != null && !response.getJsonObject().optString("id_ticket").isEmpty()) {
            String code = response.getJsonObject().optString("id_ticket");
            if (code.equals("-10") || code.equals("-3") || code.equals("-60"))
                message = getString(R.string.ticket_error_10);
            if (code.equals("-6"))
                message = getString(R.string.ticket_error_6);
            if (code.equals("-8"))
                message = getString(R.string.ticket_error_8);
            if (code.equals("-7"))
                message = getString(R.string.ticket_error_7);
            if (code.equals("-70") || code.equals("-80"))
                message = getString(R.string.ticket_error_70);

            if (code.equals("-90"))
                message = getString(R.string.ticket_error_90);

            if (code.equals("-91"))
                message = getString(R.string.ticket_error_91);

            if (code.equals("-92"))
                message = getString(R.string.ticket_error_92);


        }

        PopUpDialogFragment newFragment = PopUpDialogFragment.newInstance(false, message, "OK", "");
        newFragment.show(getActivity().getFragmentManager(), "PopUp");
    }



    /**
     * Fetches the server's UTC hour off the main thread behind a progress dialog, then continues
     * in proceedToPayment with it.
     */
    private class ServerTimeTask extends AsyncTask<Void, Void, Void> {
        private String utcHour;

        //Constructor:
        private ServerTimeTask() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Starts empty; if getUtcHour also returns an empty string, proceedToPayment skips the
            // opening hours check.
            utcHour = "";

            progressDialog = ProgressDialog.show(getActivity(), "",
                    getActivity().getResources().getString(R.string.checking_time), true, false);

        }

        @Override
        protected Void doInBackground(Void... params) {
            utcHour = CenterApi.getUtcHour();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog != null) progressDialog.dismiss();

            //4. Proceed with the order confirmation
            proceedToPayment(utcHour);
        }



    }

    /**
     * Creates a charge on the server for the given payment mode and amount, and passes the
     * returned reference to startPayment.
     */
    private class PaymentRequestTask extends AsyncTask<Void, Void, Void> {


        Charge paymentRequest;
        int mode;
        float amount;
        ApiResponse response;

        //Constructor:
        private PaymentRequestTask(int mode, float amount) {

            this.mode = mode;
            this.amount = amount;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Modes 1, 2 and 3 select charge types TYPE_2, TYPE_6 and TYPE_5 and carry the amount.
            // Mode 0 or below keeps TYPE_1 with amount 0, and any other positive mode keeps TYPE_1
            // with the amount. For example, mode 3 with amount 4.50 sends TYPE_5 for 4.50.
            paymentRequest = new Charge();
            paymentRequest.type = Charge.ChargeType.TYPE_1;
            paymentRequest.amount = 0;

            if (mode > 0) {

                if (mode == 2)
                    paymentRequest.type = Charge.ChargeType.TYPE_6;
                if (mode == 1)
                    paymentRequest.type = Charge.ChargeType.TYPE_2;
                if (mode == 3)
                    paymentRequest.type = Charge.ChargeType.TYPE_5;


                paymentRequest.amount = amount;
            }


        }

        @Override
        protected Void doInBackground(Void... params) {
            response = ServerApi.createPayment(paymentRequest);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // A paused fragment is handled like a failed request. On success, the returned Charge
            // replaces the request object and its reference becomes the payment id.
            if (isActive && response.isSuccess()) {

                paymentRequest = (Charge) response.getData();
                String payId = paymentRequest.reference;
                startPayment(payId);

            } else {
                //Notify payment was not created:
                if (progressDialog != null) progressDialog.dismiss();
                // The sentinel string makes startPayment show the payment error instead of
                // continuing.
                startPayment("errorPayment");

            }


        }
    }

    /**
     * Reads the wallet balance in the background; onWalletBalanceLoaded decides whether to offer
     * it.
     */
    private class BalanceTask extends AsyncTask<Void, Void, Void> {


        private float balance;

        //Constructor:
        private BalanceTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            balance = 0;
        }

        @Override
        protected Void doInBackground(Void... params) {
            balance = ServerApi.getBalance();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onWalletBalanceLoaded(balance);
        }
    }

    /**
     * Loads the center's promotions and keeps those whose serviceType is 0 or matches the order
     * kind: 1 for tickets, 2 for services.
     */
    private class PromotionsTask extends AsyncTask<Void, Void, Void> {

        private ApiResponse response;
        private boolean hasNetwork;
        private String CentersPromosId;
        private boolean ticketMode;
        ArrayList<Promotion> all;

        private PromotionsTask(String CentersPromosId, boolean ticketMode) {
            this.CentersPromosId = CentersPromosId;
            this.ticketMode = ticketMode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Network is checked on the main thread before the request; without it, nothing is
            // requested and onPostExecute shows a no-connection popup.
            hasNetwork = NetworkUtils.isNetworkAvailable(getActivity());
            response = null;
            // Hidden while loading; populatePromotions shows it again.
            promotionSpinner.setVisibility(View.INVISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            //Load the center promotions:
            if (hasNetwork) {
                response = ServerApi.loadPromotions(CentersPromosId);

                //Filter available promotions:
                if (response != null && response.isSuccess()) {

                    // all is only created on a successful response, so a failed request leaves it
                    // null and populatePromotions builds no list.
                    all = new ArrayList<>();
                    ArrayList<Promotion> promotions = (ArrayList<Promotion>) response.getData();
                    int mode = 2;
                    if (ticketMode)
                        mode = 1;

                    for (Promotion pr : promotions) {
                        if (pr.serviceType == mode || pr.serviceType == 0)
                            all.add(pr);
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Results are dropped if the fragment is paused.
            if (isActive) {
                if (!hasNetwork) {
                    AppUtils.showPopup(getActivity(), getString(R.string.error_title), getString(R.string.no_connection));
                } else {
                    populatePromotions(all);
                }
            }

        }
    }

    /**
     * Rebuilds the spinner with three fixed entries, ids -1 (hint), 0 (no promotion) and 1 (enter
     * code), followed by each promotion with ids from 2. If the promotion id given at creation is
     * found, its position is selected. Otherwise the first promotion is selected and applied. A
     * null list keeps the current adapter and only makes the spinner visible.
     */
    private void populatePromotions(ArrayList<Promotion> promotions) {

        if (promotions != null) {
            spinnerItems = new ArrayList<>();
            int indexFound = -1;
            //1. Default option:
            spinnerItems.add(new SpinnerItem(-1, getString(R.string.promotion_hint), null, false));
            spinnerItems.add(new SpinnerItem(0, getString(R.string.no_promotion), null, true));
            spinnerItems.add(new SpinnerItem(1, getString(R.string.enter_code), null, true));


            //2. Add all promotions
            int index = 2;
            for (Promotion pr : promotions) {

                if (!promotionId.equals("") && promotionId.equals(pr.promotionId)) {
                    //Initial Promotion:
                    AppUtils.logInfo("promo IniciPromotionId " + promotionId + "   pr.promotionId " + pr.promotionId);
                    // Position is id plus one because of the three fixed entries: the first
                    // promotion has id 2 and sits at position 3.
                    indexFound = index + 1; //Saving 2 positions for code entry items
                }

                spinnerItems.add(new SpinnerItem(index, pr.title, pr, true));
                index++;
            }

            //3. Display array of items in a list
            promotionSpinner.setAdapter(new SpinnerItemAdapter(getActivity(), R.layout.spinner_item, spinnerItems));


            //4. Check for Initial promotion to preload
            if (indexFound > 0) {
                // selectedPromotion is left to the spinner's item listener, which reacts to this
                // selection.
                promotionSpinner.setSelection(indexFound);
            } else if (promotions.size() > 0) {
                //5. Select first promotion by default (if there's at least one promotion)
                selectedPromotion = promotions.get(0);
                promotionSpinner.setSelection(3);
                updateTotals();
            }


        }

        //Show list of promotions:
        promotionSpinner.setVisibility(View.VISIBLE);

    }


    /**
     * Sends the order with the flag true, using the given token and payment id, and on success
     * opens the web payment screen for that id. It dismisses the progress dialog left open by
     * PaymentRequestTask.
     */
    private class PreviewPaymentTask extends AsyncTask<Void, Void, Void> {

        private ApiResponse response;
        private boolean autoCharge;
        private Service order;
        private String cardToken;
        private String paymentId;

        private PreviewPaymentTask(Service order, String cardToken, String paymentId) {
            this.order = order;
            this.cardToken = cardToken;
            this.paymentId = paymentId;
            // Writes the payment id into the order passed in before any request, so it is already
            // set when the order is later confirmed.
            order.paymentMovementId = paymentId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // False means no request is made and response stays null, which is why this flag is
            // tested before response is read.
            autoCharge = NetworkUtils.isNetworkAvailable(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            //Send the order and user to server for processing:
            if (autoCharge)
                response = ServerApi.sendTicket(order, cardToken, true);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {


            if (progressDialog != null) progressDialog.dismiss();

            if (isActive) {
                if (!autoCharge) {
                    showMessageDialog(getString(R.string.error_title), getString(R.string.no_connection));
                } else {
                    if (response.isSuccess()) {
                        openTicketScreen(paymentId);
                    } else {

                        // A 405 status has its own message; any other failure goes through the
                        // code mapping in showPaymentError.
                        if (response.getStatusCode() == 405) {
                            showMessageDialog(getString(R.string.error_title), getString(R.string.error_405));
                        } else {
                            showPaymentError(response);
                        }
                    }
                }


            }
        }
    }

    /**
     * Looks up a single promotion by the code the user typed, then applies it through
     * selectPromotion or shows the invalid promotion popup.
     */
    private class PromotionCodeTask extends AsyncTask<Void, Void, Void> {

        private boolean ok;
        private ApiResponse response;
        private String code;
        Promotion promotion;

        private PromotionCodeTask(String code) {
            this.code = code;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ok = NetworkUtils.isNetworkAvailable(getActivity());
            response = null;
            promotion = null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            //Look up the promotion code:
            if (ok) {
                response = ServerApi.loadPromotion(code);

                if (response != null && response.isSuccess()) {
                    promotion = (Promotion) response.getData();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (isActive) {
                if (!ok) {
                    AppUtils.showPopup(getActivity(), getString(R.string.error_title), getString(R.string.no_connection));
                } else {

                    // A successful response without promotion data is treated as an invalid code.
                    if (response.isSuccess() && promotion != null) {
                        selectPromotion(promotion);
                    } else {
                        showNoPromotionMessage();
                    }
                }


            }
        }
    }

    /**
     * Sends the order with the flag false to complete it. On success it stores a notification
     * record, schedules a notification using order.duration, tells the listener and opens the
     * confirmation screen.
     */
    private class ConfirmPaymentTask extends AsyncTask<Void, Void, Void> {

        private boolean ok;
        private ApiResponse response;
        private Service order;
        private String cardToken;

        private ConfirmPaymentTask(Service order, String cardToken) {
            this.order = order;
            this.cardToken = cardToken;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ok = NetworkUtils.isNetworkAvailable(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            //Send the order and user to server for processing:
            if (ok)
                response = ServerApi.sendTicket(order, cardToken, false);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (progressDialog != null) progressDialog.dismiss();

            if (isActive) {
                if (!ok) {
                    showMessageDialog(getString(R.string.error_title), getString(R.string.no_connection));
                } else {
                    if (response.isSuccess()) {
                        //Save Notification:
                        String type = order.serviceType.matches(Service.ServiceType.TYPE_2) ? getString(R.string.notification_title_alt) : getString(R.string.notification_title);
                        String title = type;
                        String machine = order.machine;
                        // Refreshes the order's dates before endDate is formatted into the record.
                        order.updateDates(); //Update Dates
                        String dateStr = new SimpleDateFormat("yyyyMMdd_HHmmss").format(order.endDate);
                        // Each record is title, machine and end time joined by '#', and records
                        // are joined by ';' in the stored list, so an empty list gets no leading
                        // separator.
                        String notificationInfo = title + "#" + machine + "#" + dateStr;
                        String prevList = SessionPrefs.getNotifications(getActivity());
                        if (!prevList.equals(""))
                            notificationInfo = prevList + ";" + notificationInfo;
                        SessionPrefs.saveNotifications(getActivity(), notificationInfo);

                        //Send Notification;
                        String message = String.format(getString(R.string.notification_message), title, machine);
                        // Requires the host activity to be a WelcomeActivity.
                        AppUtils.scheduleNotification((WelcomeActivity) getActivity(), getString(R.string.notification_header), getString(R.string.notification_header), message, order.duration);

                        if (listener != null)
                            listener.onNotificationsChanged();

                        ConfirmationFragment fragment = ConfirmationFragment.newInstance(true);
                        listener.onSwitchFragment(fragment);

                    } else {
                        //Charge could not be completed!

                        if (response.getStatusCode() == 405) {
                            showMessageDialog(getString(R.string.error_title), getString(R.string.error_405));
                        } else {
                            showPaymentError(response);
                        }
                    }
                }


            }
        }
    }

    /**
     * Entry to the time check; checkout continues from ServerTimeTask.onPostExecute.
     */
    private void fetchServerTime() {
        new ServerTimeTask().execute();
    }

    /**
     * Continues with a created charge, sending the second stored credential as the token together
     * with the payment id. The errorPayment sentinel shows the payment error instead.
     */
    private void startPayment(String paymentId) {
        if (!Objects.equals(paymentId, "errorPayment")) {


            String eml;
            String[] credentials = SessionPrefs.getCredentials(getActivity());

            eml = credentials[1];

            new PreviewPaymentTask(order, eml, paymentId).execute();

        } else {
            showMessageDialog(getString(R.string.error_title), getString(R.string.payment_error));
        }
    }

    /**
     * Position 0 is the hint entry; its id -1 makes the spinner listener clear any promotion and
     * recompute totals.
     */
    @Override
    public void onAccept2() {
        promotionSpinner.setSelection(0);
    }

    /**
     * Closes the promotion drop-down if it is still open when the window regains focus.
     */
    public void onWindowFocusChanged(boolean hasFocus) {


        if (promotionSpinner.isOpen() && hasFocus)
            promotionSpinner.dismissDropDown();

    }

    @Override
    public void onAccept() {
        AppUtils.logInfo("SPINNER x closed");
    }

    @Override
    public void onDismiss() {
        AppUtils.logInfo("SPINNER x open");
    }


    @Override
    public boolean shouldShowBackButton() {
        return true;
    }

    /**
     * Clears the chosen saved payment id from the order.
     */
    @Override
    public void onConfirm() {
        order.idCard = "";
    }


    /**
     * A null payment leaves idCard unchanged; proceedToPayment passes null when nothing remains to
     * pay. Either way, the confirmation dialog follows.
     */
    @Override
    public void onServiceSelected(Payment service) {

        if (service != null)
            order.idCard = service.paymentId;


        showConfirmPaymentDialog();
    }


    private void showNoPromotionMessage() {
        AppUtils.showPopup(getActivity(), getString(R.string.error_title), getString(R.string.promotion_not_valid));
    }

    /**
     * Compares the AppUtils.md5 hash of the entered text with the stored password value. On a
     * match, the entered text itself becomes the token sent with ConfirmPaymentTask. On a
     * mismatch, an error dialog appears whose OK button reopens the confirmation dialog.
     */
    @Override
    public void onConfirmWithText(String confirmText) {


        AppUtils.logInfo("PAGAMENT ACCEPTAT");

        String hash = AppUtils.md5(confirmText);
        if (hash.equals(SessionPrefs.getPassword(getActivity()))) {
            progressDialog = ProgressDialog.show(getActivity(), "",
                    getString(R.string.processing_payment), true, false);
            new ConfirmPaymentTask(order, confirmText).execute();
        } else {
            //Show message the password does not match:
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setTitle(getString(R.string.error_title));
            alertDialog.setMessage(getString(R.string.wrong_password));
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    showConfirmPaymentDialog();
                }
            });
            // The dialog's button and message view exist only after show(), so styling has to come
            // after it.
            AlertDialog alertDialog2 = alertDialog.show();
            Button btn = alertDialog2.getButton(DialogInterface.BUTTON_POSITIVE);
            btn.setTextColor(AppUtils.getColorCompat(getActivity(), R.color.accent));
            TextView textView = alertDialog2.findViewById(android.R.id.message);
            textView.setGravity(Gravity.CENTER);
            alertDialog2.show();
        }

    }




    /**
     * Declining the wallet pop-up drops any wallet amount accepted earlier.
     */
    @Override
    public void onCancel(String Id) {
        if (Id == "PopUpActualizarSaldoMonedero") {
            pendingWalletAmount = 0;
        }

    }

    /**
     * Dispatches by the pop-up's Id. The payment confirmation sends the order with the second
     * stored credential as token. The wallet pop-up applies the whole loaded balance and
     * recomputes totals, which cap it at the amount due.
     */
    @Override
    public void onConfirm(String Id) {

        if (Id == "PopUpConfirmarPago") {
            progressDialog = ProgressDialog.show(getActivity(), "",
                    getString(R.string.processing_payment), true, false);


            new ConfirmPaymentTask(order, SessionPrefs.getCredentials(getActivity())[1]).execute();
        } else if (Id == "PopUpActualizarSaldoMonedero") {

            pendingWalletAmount = walletBalance;
            updateTotals();


        }

    }

    /**
     * Always stores the balance, but offers it only when it is positive and the fragment is
     * active; the tag matches the Id checked in onConfirm and onCancel.
     */
    private void onWalletBalanceLoaded(float balance) {
        walletBalance = balance;
        if (isActive) {
            if (walletBalance > 0) {

                PopUpDialogFragment newFragment = PopUpDialogFragment.newInstance(true, getString(R.string.use_wallet_balance), getString(R.string.accept), getString(R.string.cancel));
                newFragment.setListener(this);
                newFragment.show(getActivity().getFragmentManager(), "PopUpActualizarSaldoMonedero");

            }
        }

    }


    /**
     * Completes a payment one second later on the main thread: stores the id on the order, clears
     * idCard and runs ConfirmPaymentTask with the second stored credential. A null id shows the
     * payment error instead.
     */
    public void scheduleCardPayment(String paymentId) {
        final String payId = paymentId;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (payId != null) {
                    order.paymentMovementId = payId;
                    order.idCard = "";
                    progressDialog = ProgressDialog.show(getActivity(), "",
                            getString(R.string.processing_payment), true, false);
                    new ConfirmPaymentTask(order, SessionPrefs.getCredentials(getActivity())[1]).execute();
                } else {
                    showMessageDialog(getString(R.string.error_title), getString(R.string.payment_error));
                }
            }
        }, 1000);


    }

    @Override
    public String getTitle(Resources res) {
        return ticketMode ? res.getString(R.string.title_ticket) : res.getString(R.string.title_service);
    }

    @Override
    public void onResume() {
        super.onResume();
        isActive = true;
    }

    @Override
    public void onPause() {

        // Cleared before super.onPause so task results that arrive from here on are ignored.
        isActive = false;
        super.onPause();
    }

    /**
     * Binds views, sets up the quantity choices and the promotion spinner, then starts the
     * promotion and wallet balance loads and computes initial totals.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_checkout, container, false);

        // Consumes taps on the root so they do not reach views underneath.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Prevent Click:
            }
        });

        //Reset working variables:
        balanceTitleLabel = v.findViewById(R.id.balance_title);
        balanceAmountLabel = v.findViewById(R.id.balance_amount);
        balanceTitleLabel.setVisibility(View.INVISIBLE);
        balanceAmountLabel.setVisibility(View.INVISIBLE);
        selectedQuantity = 0;  // by default no selection



        //Field labels:
        promotionSpinner = v.findViewById(R.id.promotion_spinner);
        promotionSpinner.setSpinnerEventsListener(this);
        nameLabel = v.findViewById(R.id.name);
        descriptionLabel = v.findViewById(R.id.description);
        codeLabel = v.findViewById(R.id.code);
        quantityPriceLabel = v.findViewById(R.id.quantity_price);
        extraLabel = v.findViewById(R.id.extra);
        baseAmountLabel = v.findViewById(R.id.base_amount);
        discountLabel = v.findViewById(R.id.discount);
        discountAmountLabel = v.findViewById(R.id.discount_amount);
        amountLabel = v.findViewById(R.id.amount);
        totalLabel = v.findViewById(R.id.total);

        nameLabel.setText(order.machine);
        descriptionLabel.setText(order.shortDescription);
        codeLabel.setText(order.description);

        quantityLayout = v.findViewById(R.id.quantity_layout);
        quantity1Radio = v.findViewById(R.id.quantity_1);
        // Each radio sets its quantity only when checked, but recomputes totals on both check and
        // uncheck.
        quantity1Radio.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    selectedQuantity = 1; // initial
                }
                updateTotals();
            }
        });

        quantity2Radio = v.findViewById(R.id.quantity_2);
        quantity2Radio.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    selectedQuantity = 2;
                }
                updateTotals();
            }
        });

        quantity3Radio = v.findViewById(R.id.quantity_3);
        quantity3Radio.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    selectedQuantity = 3;
                }
                updateTotals();
            }
        });

        quantity4Radio = v.findViewById(R.id.quantity_4);
        quantity4Radio.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    selectedQuantity = 4;
                }
                updateTotals();
            }
        });

        quantity5Radio = v.findViewById(R.id.quantity_5);
        quantity5Radio.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    selectedQuantity = 5;
                }
                updateTotals();
            }
        });

        if (ticketMode){
            quantityLayout.setVisibility(View.GONE);
        } else {
            quantityLayout.setVisibility(View.VISIBLE);
            // Labels show total minutes per choice: a duration of 30 gives 30, 60, 90, 120 and
            // 150.
            quantity1Radio.setText(String.format("%d", order.duration));
            quantity2Radio.setText(String.format("%d", order.duration * 2));
            quantity3Radio.setText(String.format("%d", order.duration * 3));
            quantity4Radio.setText(String.format("%d", order.duration * 4));
            quantity5Radio.setText(String.format("%d", order.duration * 5));
            // maxCycles hides the choices above it: 2 leaves two buttons, 3 leaves three, 4 leaves
            // four, and 5 or more shows all. A maxCycles of 1 or less hides the buttons, fixes the
            // quantity at 1 and shows the single duration.
            if (order != null && order.maxCycles>1) {
                   ((TextView)v.findViewById(R.id.duration)).setVisibility(View.GONE);
                if (order.maxCycles==2) {
                    quantity3Radio.setVisibility(View.GONE);
                    quantity4Radio.setVisibility(View.GONE);
                    quantity5Radio.setVisibility(View.GONE);
                }
                else if (order.maxCycles==3) {
                    quantity4Radio.setVisibility(View.GONE);
                    quantity5Radio.setVisibility(View.GONE);
                }
                else if (order.maxCycles==4) {
                    quantity5Radio.setVisibility(View.GONE);
                }
            }
            else {
                selectedQuantity = 1; // initial
                //SHOW ONLY TOTAL "QUANTITY" SIMPLIFIFED LABEL
                RadioGroup rG = v.findViewById(R.id.quantity_group);
                rG.setVisibility(View.GONE);
                String extraDuration = String.format("%d", order.duration) + " min";
                ((TextView) v.findViewById(R.id.duration)).setText(extraDuration);
            }
        }

        fragmentRef = this;
        // Ids below 2 are the fixed entries: -1 and 0 clear the promotion, and 1 clears it and
        // opens the code dialog. Higher ids carry a Promotion, which is applied only when it
        // differs from the current one, so selecting the same entry again does not recompute.
        promotionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (adapterView != null) {
                    SpinnerItem item = (SpinnerItem) adapterView.getItemAtPosition(i);

                    if (item.getId() < 2) {

                        if (item.getId() <= 0) {
                            AppUtils.logInfo("SPINER - " + item.getId());
                            //Default option:
                                if (selectedPromotion != null) {
                                    selectedPromotion = null;
                                    updateTotals();
                                }


                        } else {
                            //Enter Code
                            selectedPromotion = null;
                            showOptionsDialog();
                        }
                    } else {
                        //Promotion selected from list:
                        if (selectedPromotion != null){
                            if (selectedPromotion.promotionId!=item.getData().promotionId){
                                // DIFFERENT PROMO SELECTED
                                selectedPromotion = item.getData();
                                updateTotals();
                            }
                        }
                        else {
                            // FIRST ONE SELECTED
                            selectedPromotion = item.getData();
                            updateTotals();
                        }

                        AppUtils.logInfo("PROMOTION_SELECTED: " + selectedPromotion.amountDiscount + "   --  " + selectedPromotion.discountType.getCode());
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        paymentButton = v.findViewById(R.id.payment_button);

        final CheckoutFragment host = this;
        paymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The sheet receives this fragment as its host.
                MenuSheet sheet = new MenuSheet(host);
                sheet.show(getActivity().getSupportFragmentManager(), sheet.getTag());

            }
        });

        //Load Promotions:
        if (AppState.getInstance().selectedCenter != null) {
            Center center = AppState.getInstance().selectedCenter;
            // PromotionsTask hides the spinner in onPreExecute, so it must start only after
            // promotionSpinner is bound above.
            PromotionsTask promosTask = new PromotionsTask(center.centerId, ticketMode);
            promosTask.execute();
        }

        titleLabel = v.findViewById(R.id.title);
        subtitleLabel = v.findViewById(R.id.subtitle);
        if (AppState.getInstance().selectedCenter != null) {
            Center center = AppState.getInstance().selectedCenter;
            titleLabel.setText(center.name);
            subtitleLabel.setText(center.town);
        }
        //Update fonts:
        Typeface lightFont = Typeface.createFromAsset(getActivity().getAssets(), "HelveticaBold.ttf");
        ((TextView) v.findViewById(R.id.total_title)).setTypeface(lightFont);
        amountLabel.setTypeface(lightFont);
        totalLabel.setTypeface(lightFont);


        //Update totals in fields:
        updateTotals();

        //Check Balance pending:
        BalanceTask balanceTask = new BalanceTask();
        // The wallet offer arrives asynchronously; accepting it triggers another updateTotals.
        balanceTask.execute();

        return v;
    }

    /**
     * Recomputes every amount from price, quantity, promotion, center discount and accepted wallet
     * amount, writes them to the labels and the order, and sets remainingAmount. Example: price
     * 2.50 × quantity 3 = 7.50. A center discount of "10" gives round(7.50 × 10 / 100 × 100) / 100
     * = 0.75. A plain promotion of 1.00 brings the total to 5.75. An accepted wallet amount of
     * 10.00 is capped at 5.75, leaving 0 to pay.
     */
    private void updateTotals(){
        // 1. BASIC INIT
        Center center = AppState.getInstance().selectedCenter;
        // Quantity 0 means none chosen: one price is charged and order.cycles keeps its value.
        if(selectedQuantity>0){
            order.totalAmount = order.price * selectedQuantity;
            order.cycles = selectedQuantity;
        } else {
            order.totalAmount = order.price;
        }
        quantityPriceLabel.setText(String.format("%.2f€", order.totalAmount));


        // 2. PROMOTION DISCOUNT
        float promotionDisc = 0;
        if (selectedPromotion != null) {
            // A validation error resets the spinner to the hint and returns, leaving the later
            // labels and order fields as the previous run set them.
            HashMap promotionError = order.validatePromotion(selectedPromotion, getResources());
            String promotionErrorText = promotionError != null ? (String) promotionError.get(Service.PROMOTION_ERROR_KEY) : null;

            if (promotionErrorText != null) {
                promotionSpinner.setSelection(0);
                AppUtils.showPopup(getActivity(), getString(R.string.error_title), getString(R.string.promotion_not_valid));
                return;
            } else {
                order.promotionCode = selectedPromotion.promotionId;
                // For TYPE_2 and TYPE_3 the promotion amount is shown without a minus sign and
                // added to the total, because promotionDisc is negated; other types are
                // subtracted. order.promotionAmount is read as it stands after validatePromotion;
                // this method only writes it when no promotion is selected.
                baseAmountLabel.setText(String.format("%s%.2f€", selectedPromotion.discountType.matches(Promotion.DiscountType.TYPE_2) || selectedPromotion.discountType.matches(Promotion.DiscountType.TYPE_3) ? "" : "-", order.promotionAmount));
                promotionDisc = (selectedPromotion.discountType.matches(Promotion.DiscountType.TYPE_2) || selectedPromotion.discountType.matches(Promotion.DiscountType.TYPE_3)) ? -order.promotionAmount : order.promotionAmount;

            }
        } else {
            baseAmountLabel.setText(String.format("%.2f€", (float) 0));
            order.promotionAmount = 0;
            order.promotionCode = "";
        }


        // 3. CENTERS DISCOUNT
        float centerDiscount = 0;
        discountLabel.setVisibility(View.INVISIBLE);
        discountAmountLabel.setVisibility(View.INVISIBLE);
        if (center != null) {
            float percent = 0;
            // A center discount that does not parse leaves percent at 0, so no center discount is
            // shown or applied.
            try {
                percent = Float.parseFloat(center.discount);
            } catch (Exception e) {
            }
            if (percent > 0) {
                // Rounds to cents: 7.50 at 10 percent is 0.75, and 3.33 at 15 percent is 0.4995,
                // stored as 0.50.
                centerDiscount = (float) Math.round(order.totalAmount * percent / 100 * 100) / 100;
                discountLabel.setText(String.format("%s (%.0f%s)", getString(R.string.center_discount), (float) percent, "%"));
                discountAmountLabel.setText(String.format("-%.2f€", (Float) centerDiscount));
                discountLabel.setVisibility(View.VISIBLE);
                discountAmountLabel.setVisibility(View.VISIBLE);

            }
        }
        // 4. TOTALS
        float total = order.totalAmount - centerDiscount - promotionDisc;
        // Discounts larger than the amount are clamped so nothing negative is charged.
        if (total < 0)
            total = 0;


        // The wallet covers at most what is left. With 5.75 due and 10.00 accepted, 5.75 is used
        // and the total becomes 0. With 5.75 due and 2.00 accepted, 2.00 is used and 3.75 remains.
        if (pendingWalletAmount > 0 && total > 0) {
            balanceTitleLabel.setVisibility(View.VISIBLE);
            balanceAmountLabel.setVisibility(View.VISIBLE);
            float walletAmount = pendingWalletAmount;
            if (pendingWalletAmount > total)
                walletAmount = total;

            balanceAmountLabel.setText(String.format("-%.2f%c", walletAmount, '€'));
            order.walletAmount = walletAmount;
            //Update real amount:
            if (pendingWalletAmount > total)
                total = 0;
            else
                total = total - walletAmount;
        } else {
            order.walletAmount = 0;
            balanceTitleLabel.setVisibility(View.INVISIBLE);
            balanceAmountLabel.setVisibility(View.INVISIBLE);
        }

        // proceedToPayment uses remainingAmount to decide whether a payment is needed and how much
        // to charge.
        remainingAmount = total;
        totalLabel.setText(String.format("%.2f€", (Float) total));
        order.discountAmount = centerDiscount;
        order.chargedAmount = total;

        // Sets totalAmount back to price times quantity, so it ends as the undiscounted amount
        // regardless of changes made during this method.
        if(selectedQuantity>0){
            order.totalAmount = order.price * selectedQuantity;
        } else {
            order.totalAmount = order.price;
        }
    }








    /**
     * Shown with the PopUpConfirmarPago tag, which onConfirm compares to decide to send the order.
     */
    public void showConfirmPaymentDialog() {
        PopUpDialogFragment newFragment = PopUpDialogFragment.newInstance(true, getString(R.string.confirm_payment), getString(R.string.accept), getString(R.string.cancel));
        newFragment.setListener(this);
        newFragment.show(getActivity().getFragmentManager(), "PopUpConfirmarPago");
    }


    /**
     * Non-ticket orders need a quantity first. Otherwise, a selected center starts the server time
     * check; without a center, an error asks for one. Only the error paths reach the message
     * dialog.
     */
    public void onPaymentTypeSelected(int type) {
        paymentType = type;
        String title;
        String message;
        if (!ticketMode && selectedQuantity == 0) {
            //A quantity must be chosen first
            title = getString(R.string.error_title);
            message = getResources().getString(R.string.select_quantity);
        } else {
            if (AppState.getInstance().selectedCenter != null) {
                fetchServerTime();
                return;
            }
            title = getString(R.string.error_title);
            message = getString(R.string.select_center);
        }
        showMessageDialog(title, message);
    }



    /**
     * Checks the typed promotion code on the server.
     */
    @Override
    public void onAcceptWithText(String code) {

        new PromotionCodeTask(code).execute();
    }



    /**
     * Finds the promotion by id among the spinner items. If it is missing, it is appended as a new
     * item and the adapter is rebuilt. Its position is then selected and the promotion applied.
     * The new item's id is its position minus one, matching populatePromotions: after the loop,
     * index equals the list size, so a list of five gets id 4 at position 5.
     */
    private void selectPromotion(Promotion code) {

        //1. FIND PROMOTION
        int itemFound = -1;

        int index = 0;
        for (SpinnerItem item : spinnerItems) {
            if (item.getData() != null && item.getData().promotionId.equals(code.promotionId)) {
                itemFound = index;
            }
            index++;
        }

        if (itemFound < 0) {
            spinnerItems.add(new SpinnerItem(index - 1, code.title, code, false));
            promotionSpinner.setAdapter(new SpinnerItemAdapter(getActivity(), R.layout.spinner_item, spinnerItems));
            itemFound = spinnerItems.size() - 1;
        }

        promotionSpinner.setSelection(itemFound);

        selectedPromotion = code;
        updateTotals();
    }







}
