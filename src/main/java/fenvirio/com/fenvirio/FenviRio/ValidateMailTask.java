/*
 * Checks stored email and password credentials on a worker thread, keeping a non-cancelable
 * progress dialog up from construction until the result arrives. Background work runs only while
 * the activity is in front and the network is available, and it loads the centers when AppState
 * has none. On the UI thread, showResult then opens WelcomeActivity or reports the failure. The
 * activity must implement ConditionChecker, which decides whether failures return to LoginActivity
 * or show a popup.
 */
package fenvirio.com.fenvirio.FenviRio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.ArrayList;

import app.net.CenterApi;
import app.net.ServerApi;
import app.screens.AppUtils;
import app.screens.ConditionChecker;
import app.screens.NetworkUtils;
import app.screens.SessionPrefs;
import app.state.AppState;

public class ValidateMailTask extends AsyncTask<String, Void, Void> {

    private ProgressDialog progressDialog = null;
    Activity activity = null;
    /**
     * Stays false when the activity was not in front or had no network. In both cases showResult
     * takes the no-internet path.
     */
    private boolean validSession;
    /**
     * Read only when validSession is true, and in that case authenticate has always set it.
     */
    private int responseCode;
    String email;
    String password;

    /**
     * Expects params[0] as the email and params[1] as the password; passing fewer than two values
     * throws an index error. Credentials are saved and centers loaded only on a 200 response.
     */
    protected Void validateCredentials(String... params) {
        boolean inFront = ((ConditionChecker)activity).isInFront();
        if (!inFront) {
            return null;
        }

        //Check network connection
        validSession = NetworkUtils.isNetworkAvailable(activity);
        if(!validSession){
            return null;
        }

        email = params[0];
        password = params[1];

        //Authenticate
        responseCode = ServerApi.authenticate(email, password, activity.getString(R.string.auth_param));
        if(responseCode == 200){
            // Initial data needed

            if (AppState.getInstance().centers == null || AppState.getInstance().centers.size() == 0) {
                CenterApi.loadCenters();
            }
            SessionPrefs.saveCredentials(activity, email, password);

        }
        return null;
    }


    /**
     * UI thread. The dialog is dismissed first. No session leads to the no-internet path, 200 to
     * WelcomeActivity, 402 to wrong credentials, and any other code to a server error.
     * opensLoginOnFailure() chooses between restarting at LoginActivity and showing a popup, and the
     * popup appears only when isInFront() is true.
     */
    protected void showResult(Void result) {
        super.onPostExecute(result);
        if(!(progressDialog == null))
            progressDialog.dismiss();


        AppUtils.logInfo("XXXYY Splash ValidateMail.onPostExecute");


        Intent intent;
        // Read again here because the activity may have left the foreground while the request ran.
        boolean inFront = ((ConditionChecker)activity).isInFront();

        if (!validSession) {
            if (((ConditionChecker)activity).opensLoginOnFailure()) {
                intent = new Intent(activity, LoginActivity.class);
                intent.putExtra("control", LoginActivity.LoginError.NoHayInternet);
                activity.startActivity(intent);
                activity.finish();
            } else {
                if (inFront) {
                    AppUtils.showPopup(activity, activity.getString(R.string.error_title), activity.getString(R.string.error_internet_perdida));
                }
            }

        } else {
            switch (responseCode) {
                case 200:

                    AppUtils.logInfo("XXXYY Splash ValidateMail.onPostExecute.OKResponseServer");
                    SessionPrefs.saveCredentials(activity, email, password);
                    intent = new Intent(activity, WelcomeActivity.class);
                    // Deep-link values are forwarded only when the task was started from
                    // SplashActivity.
                    if (activity instanceof SplashActivity) {
                        SplashActivity splashActivity = (SplashActivity) activity;
                        ArrayList<String> params = splashActivity.getDeepLinkParams();
                        // Exactly two values are required, taken as store then service, and the
                        // intent is marked single-top. Any other count opens WelcomeActivity
                        // without extras.
                        if (params.size() == 2) {
                            intent.putExtra("tienda", params.get(0));
                            intent.putExtra("servicio", params.get(1));
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        }
                    }
                    activity.startActivity(intent);
                    activity.finish();
                    break;
                case 402:

                    if (((ConditionChecker)activity).opensLoginOnFailure()) {
                        intent = new Intent(activity, LoginActivity.class);
                        intent.putExtra("control", LoginActivity.LoginError.LoginIncorrect);
                        activity.startActivity(intent);
                        activity.finish();
                    } else {
                        if (inFront) {
                            AppUtils.showPopup(activity, activity.getString(R.string.error_title), activity.getString(R.string.wrong_credentials));
                        }
                    }
                    break;
                default:
                    if (((ConditionChecker)activity).opensLoginOnFailure()) {
                        intent = new Intent(activity, LoginActivity.class);
                        intent.putExtra("control", LoginActivity.LoginError.NoHayConexionServidor);
                        activity.startActivity(intent);
                        activity.finish();
                    } else {
                        if (inFront) {
                            AppUtils.showPopup(activity, activity.getString(R.string.error_title), activity.getString(R.string.error_server_connection));
                        }
                    }
            }
        }
    }

    /**
     * The type check runs before the dialog is shown, so a wrong activity throws without leaving a
     * dialog on screen. The dialog is indeterminate and cannot be cancelled.
     */
    public ValidateMailTask(Activity activity) throws Exception {
        try {
            if(!(activity instanceof ConditionChecker))
                throw new Exception("Error. La actividad debe implementar IValidate");

            this.activity = activity;
            progressDialog = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.loading_message), true, false);


        } catch (Exception io) {
            throw io;
        }

    }


    /**
     * Worker thread. All the network work happens in validateCredentials, which always returns
     * null; the outcome is kept in fields.
     */
    @Override
    protected Void doInBackground(String... params) {
        return validateCredentials(params);
    }

    protected void onPreExecute() {
        super.onPreExecute();
    }


    /**
     * UI thread. The fields set in the background drive the navigation in showResult.
     */
    @Override
    protected void onPostExecute(Void result) {
        showResult(result);
    }

}
