/*
 * Login screen: it takes a username and password and checks them through ValidateMailTask, and it
 * also offers registration, a password reminder and a password visibility toggle. onCreate wires
 * every control. It then shows an error popup when the starting intent carries a LoginError under
 * "control", as SplashActivity sends when there is no network. onResume and onPause publish
 * whether this screen is in front in two places: the resumed field, read through isInFront and by
 * RememberPasswordTask, and the shared AppState, which MyFirebaseMessagingService reads to show
 * popups. Social login results arrive through onActivityResult and are handed to callbackManager,
 * which onCreate creates.
 */
package fenvirio.com.fenvirio.FenviRio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.api.ApiResponse;
import app.booking.User;
import app.net.ServerApi;
import app.screens.AppUtils;
import app.screens.ConditionChecker;
import app.screens.NetworkUtils;
import app.screens.RegistrationFragment;
import app.screens.SessionPrefs;
import app.social.LoginCallbacks;
import app.social.SocialSdk;
import app.state.AppState;

public class LoginActivity extends FragmentActivity implements ConditionChecker {
    private EditText userField;
    private EditText passwordField;
    private TextView forgotPasswordView;
    private ImageView eyeIcon;
    /**
     * False means the password is masked; togglePasswordVisibility flips this flag and the field's
     * input type together.
     */
    private boolean passwordVisible;
    private Button loginButton;
    private Button registerButton;
    /**
     * Created in onCreate. onActivityResult forwards every result to it, so it has to exist before
     * any result can arrive.
     */
    LoginCallbacks callbackManager;
    /**
     * Holds this activity so the anonymous listeners and the inner task can pass it wherever an
     * activity is needed.
     */
    private LoginActivity activity;
    /**
     * True only between onResume and onPause; RememberPasswordTask checks it before it shows any
     * popup.
     */
    private boolean resumed = false;

    @Override
    public boolean opensLoginOnFailure() {
        return false;
    }

    @Override
    public boolean isInFront() {
        return resumed;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Passed as the "control" extra to choose which error popup onCreate shows when the screen
     * opens.
     */
    public enum LoginError {NoHayInternet, NoHayConexionServidor, LoginIncorrect};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SocialSdk.init(getApplicationContext());

        AppUtils.logDebug("hello facebook");
        Log.v("mappit", "facebook hello log");
        callbackManager = LoginCallbacks.Factory.create();

        activity = this;
        setContentView(R.layout.login_activity);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        loginButton = findViewById(R.id.loginButton);

        userField = findViewById(R.id.userField);
        passwordField = findViewById(R.id.passwordField);

        // A saved username is filled in; if none is stored, the field stays empty.
        String currentUser = SessionPrefs.getUser(this);
        if(currentUser != null)
            userField.setText(currentUser);

        Typeface tf = Typeface.createFromAsset(getAssets(),
                "HelveticaNeueNormal.ttf");

        userField.setTypeface(tf);
        passwordField.setTypeface(tf);

        forgotPasswordView = findViewById(R.id.forgotPasswordText);

        registerButton = findViewById(R.id.registerButton);

        forgotPasswordView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Without a network the reminder dialog is not shown at all; only an error popup
                // appears.
                if(!NetworkUtils.isNetworkAvailable(activity)) {
                    AppUtils.showPopup(activity , activity.getString(R.string.errorTitle) , activity.getString(R.string.noInternet));
                }
                else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);

                    AlertDialog alertDialog = alert.create();

                    LayoutInflater inflater = activity.getLayoutInflater();
                    View view = inflater.inflate(R.layout.remember_password_dialog, null);
                    final EditText input = view.findViewById(R.id.emailInput);
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    alertDialog.setView(view);

                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.accept), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The email is sent as typed, with no trimming or format check, and an
                            // empty text also starts the task.
                            String email = input.getText().toString();

                            RememberPasswordTask rememberPasswordTask = new RememberPasswordTask(email);
                            // The task runs on AsyncTask's default executor, and its result popup
                            // appears only if this screen is still in front.
                            rememberPasswordTask.execute();
                        }
                    });

                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    alertDialog.setMessage(getString(R.string.rememberPasswordPrompt));

                    alertDialog.show();

                    // The buttons are styled after show(), because AlertDialog.getButton returns
                    // the buttons only once the dialog is shown.
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(AppUtils.getColorCompat(activity, R.color.dialogButton));
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(AppUtils.getColorCompat(activity, R.color.dialogButton));
                }
            };
        });

        registerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showFragment(null, null);
            }
        });

        loginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {

                String u = null;

                // An empty field leaves its value null, which leads to the missing credentials
                // popup below.
                if(userField.getText() != null && !userField.getText().toString().equals("")) {
                    u = userField.getText().toString().trim();
                }


                String p = null;

                if(passwordField.getText() != null && !passwordField.getText().toString().equals("")) {
                    // Only the MD5 hash of the trimmed password is passed on, never the typed
                    // text.
                    p = AppUtils.md5(passwordField.getText().toString().trim());
                }

                if(u == null || p == null) {
                    AppUtils.showPopup(activity , getResources().getString(R.string.errorTitle) , getResources().getString(R.string.missingCredentials));
                }
                else {
                    try {
                        ValidateMailTask validateMailTask = new ValidateMailTask(activity);

                        // ValidateMailTask gets the username at index 0 and the hashed password at
                        // index 1, the same order SplashActivity uses for saved credentials.
                        String[] params = new String[2];
                        params[0] = u;
                        params[1] = p;

                        // THREAD_POOL_EXECUTOR runs the task in parallel instead of queueing it
                        // behind other AsyncTasks on the default serial executor.
                        validateMailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                    } catch (Exception error) {
                    }
                }
            }
        });

        eyeIcon = findViewById(R.id.passwordToggle);
        eyeIcon.setVisibility(View.VISIBLE);
        eyeIcon.setColorFilter(getResources().getColor(R.color.iconInactive));
        eyeIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePasswordVisibility();
            }
        });

        Bundle b = activity.getIntent().getExtras();
        if (b != null && b.get("control") != null) {

            // The extra holds a serialized LoginError enum; any other type stored under "control"
            // would fail this cast.
            switch ((LoginError) b.get("control")) {
                case NoHayInternet: {
                    // No hay internet
                    AppUtils.showPopup(activity , getResources().getString(R.string.errorTitle) , getResources().getString(R.string.noInternet));
                    break;
                }

                case NoHayConexionServidor: {
                    // No hay conexion servidor
                    AppUtils.showPopup(activity , getResources().getString(R.string.errorTitle) , getResources().getString(R.string.serverConnectionError));
                    break;
                }

                case LoginIncorrect: {
                    // Login incorrect
                    AppUtils.showPopup(activity , getResources().getString(R.string.errorTitle) , getResources().getString(R.string.loginIncorrect));
                    break;
                }
            }
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode,event);
        }
        else {
            return super.onKeyDown(keyCode,event);
        }
    }

    @Override
    public void onPause(){
        resumed = false;
        super.onPause();
        // Clearing AppState.activity here stops push messages from showing popups on a screen that
        // is no longer visible.
        AppState.getInstance().resumed = false;
        AppState.getInstance().activity = null;
    }

    @Override
    public void onResume(){
        super.onResume();
        resumed = true;
        // Publishing this activity lets MyFirebaseMessagingService show incoming messages as a
        // popup here instead of a system notification.
        AppState.getInstance().resumed = true;
        AppState.getInstance().activity = this;
    }

    private void showFragment(String register, String service) {
        RegistrationFragment fragment = RegistrationFragment.newInstance(register, service);
        // The fragment is added over the login layout and put on the back stack, so back removes
        // it and returns to this screen.
        getSupportFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .setCustomAnimations(R.anim.fragment_enter, 0, 0, R.anim.fragment_pop_exit)
                .add(R.id.fragmentContainer, fragment)
                .addToBackStack(null)
                .commit();
    }

    private void togglePasswordVisibility() {
        if (passwordVisible) {
            eyeIcon.setColorFilter(getResources().getColor(R.color.iconInactive));
            // Masking again needs the text class combined with the password variation; the plain
            // text class alone shows the characters.
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            eyeIcon.setColorFilter(getResources().getColor(R.color.iconActive));
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        passwordVisible = !passwordVisible;
    }

    /**
     * Asks the server to send a password reminder for an email address. onPreExecute records
     * connectivity on the main thread, and doInBackground calls ServerApi.signUp only when
     * connected. onPostExecute then picks the popup from that state and the response.
     */
    private class RememberPasswordTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set once in onPreExecute and read by both later steps; response stays null whenever this
         * is false.
         */
        private boolean connected;

        private ApiResponse response;

        private String username;

        private RememberPasswordTask(String username) {
            this.username = username;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (connected) {
                User user = new User();
                user.email = username;
                // The request reuses the sign-up call and is marked by this fixed password string
                // in place of a real password.
                user.password = "rememberPassword";

                response = ServerApi.signUp(user);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A result that arrives while the screen is paused is dropped, with no popup.
            if (resumed) {
                if (!connected) {
                    AppUtils.showPopup(activity , getString(R.string.errorTitle) , getString(R.string.noInternet));
                } else {
                    if (response.isSuccess()) {
                        String title = "";
                        String message = getString(R.string.rememberPasswordSent);

                        AppUtils.showPopup(activity , title , message);
                    } else {
                        // Status 205 gets its own rejection message; any other failure is reported
                        // as a server connection error.
                        if (response.getStatusCode() == 205) {
                            AppUtils.showPopup(activity , getString(R.string.errorTitle) , getString(R.string.rememberPasswordRejected));
                        } else {
                            AppUtils.showPopup(activity , getString(R.string.errorTitle) , getString(R.string.serverConnectionError));
                        }
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            connected = NetworkUtils.isNetworkAvailable(activity);
        }
    }
}
