/*
 * Receives refreshed Firebase messaging tokens and stores each one in AppState.deviceToken. It
 * then calls ServerApi.registerDevice, which takes no argument, so the token is in AppState before
 * registration starts.
 */
package fenvirio.com.fenvirio.FenviRio;

import android.util.Log;

import app.net.ServerApi;
import app.screens.AppUtils;
import app.state.AppState;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseInstanceIDService extends FirebaseMessagingService {

    private void saveToken(String token) {
        AppState.getInstance().deviceToken = token;

        ServerApi.registerDevice();
    }

    @Override
    public void onNewToken(String token) {
        Log.d("MyFirebaseIIDService", "Refreshed token: " + token);

        AppUtils.logDebug("MyFireBaseXXX " + "refreshedToken" + " " + token);

        saveToken(token);
    }
}
