/*
 * Home screen of the app: it shows the selected center's name and photo, a count from the
 * promotions request, the user's balance and a ticker that scrolls stored service notifications,
 * while its tiles hand navigation to listener. refreshView is the central pass, called from
 * onCreateView and again from onDataReady with a non-null center; it runs readNotifications,
 * starts OrdersCountTask and PhotoLoadTask, may fetch release info, and posts BalanceTask one
 * second later. The ticker loops through scrollText, which schedules TextScrollTask on the static
 * animTimer, and TextScrollStep, which calls readNotifications again once the text has left the
 * screen. Wash tiles go through WashRequestTask, which fetches a UTC hour off the UI thread and
 * lets checkAndProceed test it against the center's closing time with isTimeAllowed before
 * changing step.
 */
package fenvirio.com.fenvirio.FenviRio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import app.analytics.Analytics;
import app.api.ApiResponse;
import app.booking.Center;
import app.net.CenterApi;
import app.net.ServerApi;
import app.screens.AppUtils;
import app.screens.DataCallback;
import app.screens.LocationHelper;
import app.screens.NetworkUtils;
import app.screens.SessionPrefs;
import app.state.AppState;
import v4.Billing;
import v4.BillingEvent;

public class HomeFragment extends BaseFragment implements DataCallback, PopUpDialogFragment.DialogResultListener {
    RelativeLayout mainLayout;
    RelativeLayout introLayout;
    LinearLayout walletLayout;
    LinearLayout historyLayout;
    LinearLayout ordersLayout;
    LinearLayout helpLayout;
    LinearLayout quickWashLayout;
    LinearLayout fullWashLayout;
    TextView countText;
    TextView titleText;
    TextView notificationText;
    ImageView statusIcon;
    /**
     * Shared by every instance; obtainTimer cancels the previous timer before replacing it, and
     * TextScrollStep cancels it when the text has scrolled off.
     */
    static Timer animTimer;
    /**
     * Current horizontal translation of notificationText in pixels; scrollText sets it and each
     * TextScrollStep lowers it by 0.12.
     */
    float textOffsetX;
    ImageView photoView;
    RelativeLayout statusLayout;
    ImageView refreshButton;
    ImageView closeButton;
    TextView priceText;
    RelativeLayout messageLayout;
    /**
     * Set in onCreateView; the popup check, the release dialog and the store link all use it, so
     * those paths need the view to have been created.
     */
    Activity hostActivity;
    /**
     * Self reference set in onCreateView; NewReleaseRunnable registers it as the release dialog's
     * listener so that onConfirm receives the result.
     */
    HomeFragment homeFragment;

    /**
     * Runs the closing-time check at once with step -99, which makes checkAndProceed report the
     * verdict to welcomeActivity.onQrScanResult and then, only if allowed, also pass -99 to
     * listener.onStepChanged.
     */
    public void attachActivity(WelcomeActivity welcomeActivity){
        this.welcomeActivity = welcomeActivity;
        new WashRequestTask(-99).execute();
    }

    @Override
    public String getTitle(Resources resources){
        return resources.getString(R.string.title_home);
    }

    @Override
    public boolean shouldShowBackButton(){
        return false;
    }

    /**
     * A null center is ignored so the current selection stays; otherwise it replaces the shared
     * AppState selection and the whole header is redrawn.
     */
    @Override
    public void onDataReady(Center data){
        if (data != null){
            AppState.getInstance().selectedCenter = data;
            refreshView();
        }
    }

    /**
     * Opens MapFragment at LocationHelper.lastLocation, handing it this fragment, which implements
     * DataCallback and so can receive onDataReady.
     */
    private void openScreen(){
        MapFragment mapFragment = MapFragment.newInstance(this, LocationHelper.lastLocation);
        this.listener.onSwitchFragment(mapFragment);
    }

    WelcomeActivity welcomeActivity;

    /**
     * Stored entries are separated by ';'. Entries that yield no text are removed from storage,
     * and listener.onNotificationsChanged runs whenever the stored list changes. Returns true when
     * text was started scrolling.
     */
    final boolean readNotifications(){
        // Set only once the ticker has started; an exception before that point leaves it false.
        boolean hasUpdates = false;
        try {
            AppUtils.logInfo("readNotificacions: hola ");
            //Recollir missatge de les notificacions
            String totalNotifications = SessionPrefs.getNotifications(getActivity());
            AppUtils.logInfo("readNotificacions: Totalnotificacions " + totalNotifications);
            // An empty store hides the ticker and returns before touching storage or the listener.
            if (totalNotifications.equals("")){
                notificationText.setVisibility(View.INVISIBLE);
                return false;
            }
            String messageList = "";
            String actualNotifications = "";
            // Example: stored "A;B" where B finished more than 30 minutes ago gives text from A
            // only and actualNotifications "A", which differs from the stored value, so it is
            // written back and the listener is told.
            if (totalNotifications.contains(";")){
                String[] notifications = totalNotifications.split(";");
                for (String notificationItem: notifications){
                    String notifyMessage = buildNotificationText(getResources(),notificationItem);
                    if (!notifyMessage.equals("")){
                        if (messageList.equals(""))
                            messageList = notifyMessage;
                        else
                            messageList += " - " + notifyMessage;

                        // Surviving raw entries are rejoined with ';' in their original order,
                        // giving the list to store back.
                        if (actualNotifications.equals(""))
                            actualNotifications = notificationItem;
                        else
                            actualNotifications += ";" + notificationItem;
                    }
                }
            }else{
                // Without ';' the whole value is one entry; it is kept only if it still produces
                // text, otherwise actualNotifications stays empty and storage is cleared below.
                messageList = buildNotificationText(getResources(), totalNotifications);
                if (!messageList.equals("")){
                    actualNotifications = totalNotifications;
                }
            }

            // A non-empty list restarts the ticker even if the same text is already scrolling,
            // because scrollText replaces the timer.
            if (messageList.equals("")){
                notificationText.setVisibility(View.INVISIBLE);
            }else{
                hasUpdates = true;
                // The text starts just past the screen width.
                scrollText(notificationText, getResources().getDisplayMetrics().widthPixels, messageList);
            }

            // An empty result means every entry expired or produced no text, so storage is cleared
            // outright.
            if (actualNotifications.equals("")){
                SessionPrefs.clearNotifications(getActivity());
                if (this.listener != null){
                    this.listener.onNotificationsChanged();
                }
            }else{
                // Write back only when some entry was dropped, so an unchanged list does not
                // trigger onNotificationsChanged.
                if (!actualNotifications.equals(totalNotifications)){
                    SessionPrefs.saveNotifications(getActivity(), actualNotifications);
                    if (this.listener != null){
                        this.listener.onNotificationsChanged();
                    }
                }
            }
        }catch (Exception e){
            // An entry with fewer than three '#' fields throws outside buildNotificationText's own
            // try and lands here, so the method returns false and storage is left as it was.
            AppUtils.logInfo("readNotificacions: Exception " + e.toString());
        }
        return hasUpdates;
    }

    /**
     * Each entry holds three '#'-separated fields: the first two go into the message and the third
     * is a time in yyyyMMdd_HHmmss, parsed in the device's default time zone. A past time yields
     * the finished message with elapsed time, or "" once more than 30 whole minutes have passed; a
     * future time yields the active message with time remaining. An empty entry or an unparseable
     * time returns "", which readNotifications treats as an entry to drop.
     */
    public static String buildNotificationText(Resources resources, String totalNotifications){
        String messageList = "";
        if (!totalNotifications.equals("")) {
            //Recollir missatge de les notificacions
            String[] notifications = totalNotifications.split("#");
            String startDate = notifications[2];
            DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
            try {
                Date start = df.parse(startDate);
                final Calendar c = Calendar.getInstance();
                Date now = new Date(c.getTimeInMillis());

                if (now.getTime() >= start.getTime()) {
                    AppUtils.logInfo("readNotificacions: Servei acabat ");
                    // Whole minutes truncate: 119 seconds gives 1, so the singular minute unit is
                    // used; under 60 seconds gives 0 and the count is redone in seconds below.
                    int minutes = (int) ((now.getTime() - start.getTime()) / 60000);
                    if (minutes>30) return ""; //ja han passat mes de 30 minuts no el volem notificar
                    // Two or more minutes use minutes, exactly one uses minute, and zero falls
                    // back to a recount in seconds, where one second or less picks the singular
                    // second.
                    int messageId = (minutes > 1) ? R.string.minutes : (minutes == 1) ? R.string.minute : R.string.seconds;
                    if (messageId == R.string.seconds) {
                        minutes = (int) ((now.getTime() - start.getTime()) / 1000);
                        messageId = (minutes > 1) ? R.string.seconds : R.string.second;
                    }
                    String units = resources.getString(messageId);
                    messageList = String.format(resources.getString(R.string.finished_notification), notifications[0],
                            notifications[1], minutes, units);
                    AppUtils.logInfo("readNotificacions: " + messageList);
                } else {
                    AppUtils.logInfo("readNotificacions: Servei en curs ");
                    //Falten minuts per acabar
                    int minutes = (int) ((start.getTime() - now.getTime()) / 60000);
                    int messageId = (minutes > 1) ? R.string.minutes : (minutes == 1) ? R.string.minute : R.string.seconds;
                    if (messageId == R.string.seconds) {
                        minutes = (int) ((start.getTime() - now.getTime()) / 1000);
                        messageId = (minutes > 1) ? R.string.seconds : R.string.second;
                    }
                    String units = resources.getString(messageId);
                    messageList = String.format(resources.getString(R.string.active_notification), notifications[0],
                            notifications[1], minutes, units);
                    AppUtils.logInfo("readNotificacions: " + messageList);
                }
            } catch (Exception e) {
                AppUtils.logInfo("readNotificacions: Exception2 " + e.toString());
            }
        }
        return messageList;
    }

    /**
     * Always returns a fresh Timer: a cancelled java.util.Timer cannot schedule again, and
     * cancelling the old one stops any scroll still running before a new one starts.
     */
    private static Timer obtainTimer() {
        AppUtils.logInfo("Timer: getTimer()");
        if (animTimer == null){
            AppUtils.logInfo("Timer: getTimer() is null");
            animTimer = new Timer();
        }
        else{
            AppUtils.logInfo("Timer: getTimer() is NOT null");
            animTimer.cancel();
            animTimer = new Timer();
        }
        return animTimer;
    }

    /**
     * Sizes the view to the text's natural width plus 4 px, places it past the right edge and
     * schedules TextScrollTask every 1 ms on the shared timer. Example: screenWidth 1080 and a
     * measured width of 500 give width 504 and start offset 1084; at 0.12 px per step the scroll
     * ends once offset + 504 drops below 0, after about 13,234 steps.
     */
    private void scrollText(TextView t, int screenWidth, String text){
        t.setText(text);
        t.setVisibility(View.VISIBLE);
        textOffsetX = 0;
        // measure(0, 0) passes UNSPECIFIED specs, so the measured width is that of the whole
        // unwrapped text.
        t.measure(0, 0);
        double stringWidth = t.getMeasuredWidth();
        double foo = stringWidth;
        stringWidth = 4 + Math.round(foo);
        // A fixed width equal to the text lets the full line be drawn even when it is wider than
        // the screen.
        t.setLayoutParams(new android.widget.LinearLayout.LayoutParams((int)stringWidth, android.widget.LinearLayout.LayoutParams.MATCH_PARENT));

        t.setText(text);
        AppUtils.logInfo("readNotificacions MyTranslateX:: " + text + " --> "
                + foo + " ScreenWidth " + screenWidth);
        textOffsetX = screenWidth + 4;
        AppUtils.setTranslationXCompat(t, textOffsetX);

        animTimer = HomeFragment.obtainTimer();
        Context c = this.getContext();
        animTimer.scheduleAtFixedRate(
                new TextScrollTask(this, c, t, (int) stringWidth),
                0, 1);
    }

    /**
     * Fetches the server's UTC hour off the UI thread behind a non-cancelable progress dialog,
     * then hands it and the step the task was created with to checkAndProceed.
     */
    private class WashRequestTask extends AsyncTask<Void, Void, Void> {
        private int step;
        private String utcHour;
        private WashRequestTask(int step) { this.step = step; }
        @Override protected void onPreExecute() {
            super.onPreExecute();
            this.utcHour = "";
            progressDialog = ProgressDialog.show(getActivity(),"", getActivity().getResources().getString(R.string.wait), true, false);
        }
        @Override protected Void doInBackground(Void... params) {
            this.utcHour = CenterApi.getUtcHour();
            return null;
        }
        @Override protected void onPostExecute(Void result) {
            if (progressDialog != null){
                progressDialog.dismiss();
            }
            checkAndProceed(this.utcHour, this.step);
        }
    }

    /**
     * Called from each WashRequestTask: the -99 step from attachActivity also reports the verdict
     * to the activity, then any step, -99 included, goes to listener.onStepChanged when allowed
     * and brings up the off-hours dialog otherwise.
     */
    private void checkAndProceed(String utcHour, int step){
        boolean timeOk = true;
        if (utcHour != ""){
            Center center = AppState.getInstance().selectedCenter;
            timeOk = isTimeAllowed(center, utcHour);
        }

        if (step == -99){
            if (welcomeActivity != null){
                welcomeActivity.onQrScanResult(timeOk);
            }
        }

        if (timeOk){
            listener.onStepChanged(step);
        }
        else{
            showDefaultMessage();
        }
    }

    /**
     * Pads closingTime and compares it as a string, so utcHour must be zero-padded HH:mm:ss. For
     * example, "21:00" becomes "21:00:00": a utcHour of "21:15:00" returns false, and an equal time
     * is allowed. A null center or blank closing time is allowed.
     */
    public static boolean isTimeAllowed(Center center, String utcHour){
        if (center != null){
            String centerTime = center.closingTime;
            if (centerTime != null && !centerTime.isEmpty()){
                String[] parts = centerTime.split(":");
                String closingTime = "";
                for (String part : parts) {
                    String separator = closingTime == "" ? "" : ":";
                    // Each part is left-padded to two digits, so "9:5" becomes "09:05" before the
                    // seconds are added.
                    closingTime = closingTime + separator + (part.length() < 2 ? "0" : "") + part;
                }
                // A closing time that already has three parts keeps its own seconds; one or two
                // parts get ":00" appended.
                if (parts.length <= 2) closingTime += ":00";

                int result = closingTime.compareTo(utcHour);
                if (result < 0){
                    return false;
                }
            }
        }
        return true;
    }

    private void showDefaultMessage(){
        String msg = getString(R.string.wash_off_hours);
        showMessageDialog("", msg);
    }

    /**
     * Shared by WashRequestTask runs: each run overwrites it and dismisses it when finished.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Fetches the balance off the UI thread; showBalance drops the result if the fragment is no
     * longer resumed.
     */
    private class BalanceTask extends AsyncTask<Void, Void, Void> {
        private float balance;
        @Override protected void onPreExecute() {
            super.onPreExecute();
            balance = 0.0f;
        }
        @Override protected Void doInBackground(Void... params) {
            balance = ServerApi.getBalance();
            return null;
        }
        @Override protected void onPostExecute(Void result) {
            showBalance(balance);
        }
    }

    /**
     * Loads promotions for a center id ("0" when none is selected) and shows how many came back in
     * countText. Connectivity is checked on the UI thread first; with no network the request is
     * skipped and a no-connection popup appears instead. Results are ignored once the fragment is
     * not resumed, and a failed response or null data hides the count.
     */
    private class OrdersCountTask extends AsyncTask<Void, Void, Void> {
        private String centerId;
        private ApiResponse response;
        private boolean hasConnection;

        private OrdersCountTask(String centerId) { this.centerId = centerId; }
        @Override protected void onPreExecute() {
            super.onPreExecute();
            hasConnection = NetworkUtils.isNetworkAvailable(getActivity());
            response = null;
        }
        @Override protected Void doInBackground(Void... params) {
            if (hasConnection){
                response = ServerApi.loadPromotions(centerId);
            }
            return null;
        }
        @Override protected void onPostExecute(Void result) {
            if (resumed){
                if (!hasConnection){
                    String title = getString(R.string.no_connection);
                    PopUpDialogFragment.newInstance(false, title, "OK", "")
                            .show(getActivity().getFragmentManager(), "PopUp");
                }
                else{
                    if (response != null && response.isSuccess()){
                        ArrayList results = (ArrayList)response.getData();
                        if (results != null){
                            countText.setText(results.size() + "");
                            countText.setVisibility(View.VISIBLE);
                        }
                        else
                            countText.setVisibility(View.INVISIBLE);
                    }
                    else{
                        countText.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Downloads and decodes an image from the given URL in the background; any exception or an
     * undecodable stream yields null, which leaves the view untouched.
     */
    private class PhotoLoadTask extends AsyncTask<String, Void, Bitmap> {
        ImageView photo;
        public PhotoLoadTask(ImageView photo){
            this.photo = photo;
        }
        @Override protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override protected Bitmap doInBackground(String... params) {

            String urlString = params[0];
            Bitmap bitmap = null;
            try{
                URL url = new URL(urlString);
                try (InputStream in = url.openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            }catch (Exception ignored) {}
            return bitmap;
        }

        @Override protected void onPostExecute(Bitmap result) {
            if (result != null){
                showBitmap(result);
            }
        }

        private void showBitmap(Bitmap b){
            photo.setVisibility(View.VISIBLE);
            photo.setImageBitmap(b);
        }
    }

    /**
     * Formats with two decimals in the default locale, e.g. 12.5 shows as "12.50 €" (with a comma
     * where the locale uses one); nothing changes when the fragment is not resumed.
     */
    private void showBalance(float balance){
        if (resumed){
            priceText.setText(String.format("%.2f", balance) + " €");
            priceText.setVisibility(View.VISIBLE);
        }
    }

    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        homeFragment = this;
        final View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        hostActivity = this.getActivity();
        notificationText = rootView.findViewById(R.id.notification_text);
        priceText = rootView.findViewById(R.id.price);
        messageLayout = rootView.findViewById(R.id.notification);

        // The edit button and the hidden close button both open the map screen.
        refreshButton = rootView.findViewById(R.id.edit);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                openScreen();
            }
        });

        closeButton = rootView.findViewById(R.id.close);
        closeButton.setVisibility(android.view.View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                openScreen();
            }
        });

        introLayout = rootView.findViewById(R.id.intro_layer);
        mainLayout = rootView.findViewById(R.id.main_layer);
        // The cast requires the host to be a WelcomeActivity; clearing showIntro here makes the
        // next created view skip the intro overlay, which a timer hides after 3 seconds.
        WelcomeActivity welcomeActivity = (WelcomeActivity)getActivity();
        if (welcomeActivity.showIntro == false) {
            introLayout.setVisibility(android.view.View.GONE);
            mainLayout.setVisibility(android.view.View.VISIBLE);
        } else
        {
            introLayout.setVisibility(android.view.View.VISIBLE);
            mainLayout.setVisibility(android.view.View.GONE);
            welcomeActivity.showIntro = false;
            final Timer timer = new Timer();
            final Activity activity = welcomeActivity;
            // The first run comes after 3000 ms, and the UI-thread step cancels the timer, ending
            // the 1 ms repeats.
            timer.scheduleAtFixedRate(
                    new TimerTask() {
                        @Override
                        public void run() {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    introLayout.setVisibility(android.view.View.GONE);
                                    mainLayout.setVisibility(android.view.View.VISIBLE);
                                    timer.cancel();
                                }
                            });
                        }
                    },
                    3 * 1000, 1);
        }

        // Both wash tiles require a selected center; they differ only in the step, 30 or 100,
        // passed on after the closing-time check.
        quickWashLayout = rootView.findViewById(R.id.ll_quick_wash);
        quickWashLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (AppState.getInstance().selectedCenter != null) {
                    new WashRequestTask(30).execute();
                } else{
                    showMessageDialog("", getString(R.string.select_wash_first));
                }
            }
        });

        fullWashLayout = rootView.findViewById(R.id.ll_full_wash);
        fullWashLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (AppState.getInstance().selectedCenter != null) {
                    new WashRequestTask(100).execute();
                } else{
                    showMessageDialog("", getString(R.string.select_wash_first));
                }
            }
        });

        // The wallet, help and history tiles change step directly (40, 70 and 50) with no time
        // check.
        walletLayout = rootView.findViewById(R.id.ll_wallet);
        walletLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                listener.onStepChanged(40);
            }
        });

        ordersLayout = rootView.findViewById(R.id.ll_orders);
        ordersLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Users with at least one payment get CompactDataFragment; a missing user, a
                // missing list or an empty list goes to step 60.
                if (AppState.getInstance().user != null
                        && AppState.getInstance().user.payments != null
                        && AppState.getInstance().user.payments.size()>0){

                    CompactDataFragment dataFragment = CompactDataFragment.newInstance();
                    listener.onSwitchFragment(dataFragment);
                } else{
                    listener.onStepChanged(60);
                }
            }
        });

        helpLayout = rootView.findViewById(R.id.ll_help);
        helpLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                listener.onStepChanged(70);
            }
        });

        historyLayout = rootView.findViewById(R.id.ll_history);
        historyLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                listener.onStepChanged(50);
            }
        });
        historyLayout.setVisibility(View.VISIBLE);

        countText = rootView.findViewById(R.id.count);
        titleText = rootView.findViewById(R.id.name);
        statusIcon = rootView.findViewById(R.id.status_icon);
        photoView = rootView.findViewById(R.id.photo);
        statusLayout = rootView.findViewById(R.id.header);

        // Runs only after every view above is bound, because refreshView uses countText,
        // titleText, refreshButton and messageLayout without null checks.
        refreshView();

        Analytics.initialize(FenviRioAplication.getAppContext());
        // A failed token request is ignored; a successful one is stored in AppState before
        // ServerApi.registerDevice runs.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        if (!task.isSuccessful()) {
                            return;
                        }
                        // Get new Instance ID token
                        AppState.getInstance().deviceToken = (String)task.getResult();
                        ServerApi.registerDevice();
                    }
        });

        return rootView;
    }

    /**
     * Redraws the header from AppState.selectedCenter and restarts the data loads; each call
     * starts new tasks and timers. If the ticker started, the notification bar shows for 3 seconds
     * before a timer hides it, and the balance request waits one second on the main looper.
     */
    public void refreshView(){
        if (statusIcon != null){
            statusIcon.setAlpha(1.0f);
            statusIcon.setColorFilter(getContext().getResources().getColor(R.color.white));
        }

        if (readNotifications()){

            final Activity activity = getActivity();
            messageLayout.setVisibility(View.VISIBLE);
            final Timer timer = new Timer();
            timer.scheduleAtFixedRate(
                    new TimerTask() {
                        @Override
                        public void run() {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    messageLayout.setVisibility(android.view.View.GONE);
                                    timer.cancel();
                                }
                            });
                        }
                    },
                    3 * 1000, 1);
        }

        AppUtils.logInfo("DesencuarFragmentServeiPas3 updateView");

        // Hidden until OrdersCountTask answers, so a count from an earlier center is not left
        // showing.
        countText.setVisibility(View.INVISIBLE);

        Center center = AppState.getInstance().selectedCenter;
        if (center != null){
            titleText.setText(center.name);
            refreshButton.setImageDrawable(AppUtils.getDrawableCompat(getContext(), R.drawable.baseline_edit_white_48));

            // With a photo URL the header gravity is cleared and the image loads asynchronously;
            // otherwise the same gravity as the no-center branch is applied.
            if (center.photoUrl != null && !center.photoUrl.isEmpty()){
                statusLayout.setGravity(Gravity.NO_GRAVITY);
                new PhotoLoadTask(photoView).execute(center.photoUrl);
            }else{
                statusLayout.setGravity(4);
            }

            new OrdersCountTask(center.centerId).execute();
        } else{
            statusLayout.setGravity(4);
            titleText.setText(getString(R.string.wash_not_selected));
            refreshButton.setImageDrawable(AppUtils.getDrawableCompat(getContext(), R.drawable.baseline_edit_location_white_36));
            new OrdersCountTask("0").execute();
        }

        // Release info is fetched only when SessionPrefs reports the popup as due; the success
        // handler receives the result as a BillingEvent.
        if(SessionPrefs.isPopUpDue(hostActivity)){
            Billing.create(hostActivity).fetchReleaseInfo()
                    .addOnSuccessListener(result -> onNewReleaseEvent((BillingEvent) result));
        }

        Handler handler = new Handler( Looper.getMainLooper() );
        final Runnable r = new Runnable() {
            @Override public void run() {
                new BalanceTask().execute();
            }
        };
        handler.postDelayed(r, 1000);
    }

    /**
     * Only a status equal to newRelease posts NewReleaseRunnable, which shows the dialog only if
     * the fragment is resumed when it runs; other statuses do nothing.
     */
    private void onNewReleaseEvent(BillingEvent billingEvent) {
        int newRelease = 2;
        if(newRelease == billingEvent.getStatus()){
            // new Handler() binds to the looper of the calling thread, so the runnable runs on
            // that thread.
            Handler mainHandler = new Handler();
            mainHandler.post(new NewReleaseRunnable(this));
        }
    }

    /**
     * Reacts only to the "PopUpNewRelease" tag used by NewReleaseRunnable, opening this app's
     * store page by package name on the UI thread.
     */
    @Override public void onConfirm(String tag) {
        if(tag == "PopUpNewRelease"){
            // Try to revert to standard store, may fail if e.g. the device doesn't have the Play Store installed
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final String appPackageName = hostActivity.getPackageName();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }
            });
        }
    }
    /**
     * Cancelling any popup needs no action.
     */
    @Override public void onCancel(String tag) {}
}
