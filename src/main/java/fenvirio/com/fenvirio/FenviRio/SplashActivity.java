/*
 * Start-up screen that decides where the app goes next. onCreate reads store and service codes
 * from a VIEW deep link. If the saved credentials are incomplete, it opens LoginActivity after one
 * second. If they are complete but there is no network, it also opens LoginActivity after one
 * second, with the NoHayInternet error. With credentials and a network, it starts ValidateMailTask
 * with them. Like LoginActivity, it publishes its in-front state in resumed and in AppState, and
 * onDestroy cancels any pending timer.
 */
package fenvirio.com.fenvirio.FenviRio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;

import app.screens.AppUtils;
import app.screens.ConditionChecker;
import app.screens.SessionPrefs;
import app.state.AppState;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity implements ConditionChecker {
    /**
     * Static handle to the most recently created splash, passed to ValidateMailTask as its
     * activity.
     */
    static Activity instance;

    Context appContext;
    Timer splashTimer;
    String savedUser = null;
    String savedPassword = null;

    private boolean resumed = false;

    private String serviceCode = null;
    private String storeCode = null;

    /**
     * Returns [storeCode, serviceCode] only when the link carried both; if either is missing, the
     * list is empty.
     */
    public ArrayList getDeepLinkParams() {
        if(storeCode != null && serviceCode != null) {
            ArrayList al = new ArrayList();

            al.add(storeCode);
            al.add(serviceCode);

            return al;
        }

        return new ArrayList();
    }

    @Override
    public boolean opensLoginOnFailure() {
        return true;
    }

    @Override
    public boolean isInFront() {
        return resumed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash_activity);

        Intent appLinkIntent = getIntent();
        String appLinkAction = appLinkIntent.getAction();

        if (Intent.ACTION_VIEW.equals(appLinkAction)) {
            Uri appLinkData2 = appLinkIntent.getData();
            if(appLinkData2 != null) {
                // A link with ?tienda=12&servicio=7 gives storeCode "12" and serviceCode "7"; a
                // parameter that is absent stays null.
                storeCode = appLinkData2.getQueryParameter("tienda");
                serviceCode = appLinkData2.getQueryParameter("servicio");
            }
        }

        appContext = getApplicationContext();
        instance = this;

        String[] credentials = SessionPrefs.getCredentials(this);

        ConnectivityManager cm =  (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        boolean isConnected = (networkInfo != null && networkInfo.isConnected());

        AppUtils.logInfo("XXXYY Splash onCreate");

        // Set here and not only in onResume, so isInFront already reports true when
        // ValidateMailTask is started below, before onResume has run.
        resumed = true;

        // Fewer than two entries, or a null or empty username or password, counts as no saved
        // login.
        if(credentials == null || credentials.length < 2 || credentials[0] == null || credentials[1] == null || credentials[0].equals("") || credentials[1].equals("")) {
            splashTimer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // A TimerTask runs on the Timer's own thread, not the main thread, so
                    // startActivity and finish are called from there.
                    Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                    startActivity(intent);

                    finish();
                }
            };
            splashTimer.schedule(timerTask, 1000);
        }
        else {
            // Connectivity matters only when credentials exist; without credentials the user goes
            // to login whether online or not.
            if (isConnected) {
                savedUser = credentials[0];
                savedPassword = credentials[1];

                try {
                    ValidateMailTask validateMailTask = new ValidateMailTask(instance);

                    String[] params = new String[2];
                    params[0] = savedUser;
                    params[1] = savedPassword;

                    // The thread pool executor keeps this task from waiting behind other
                    // AsyncTasks.
                    validateMailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                } catch (Exception error) {
                }
            }
            else {
                splashTimer = new Timer();
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                        // LoginActivity reads this enum from the "control" extra and shows the
                        // no-internet popup.
                        intent.putExtra("control" , LoginActivity.LoginError.NoHayInternet);
                        startActivity(intent);

                        finish();
                    }
                };
                splashTimer.schedule(timerTask, 1000);
            }
        }
    }

    @Override
    public void onPause(){
        AppUtils.logInfo("XXXYY Splash onPause");

        resumed = false;
        super.onPause();
        AppState.getInstance().resumed = false;
        AppState.getInstance().activity = null;
    }

    @Override
    public void onResume(){
        AppUtils.logInfo("XXXYY Splash onResume");

        super.onResume();
        resumed = true;
        AppState.getInstance().resumed = true;
        AppState.getInstance().activity = this;
    }

    @Override
    protected void onDestroy() {
        // A splash left before its timer fired opens no login screen.
        if (splashTimer != null)
            splashTimer.cancel();
        super.onDestroy();
    }
}
