/*
 * Shows incoming Firebase data messages to the user. onMessageReceived takes the "message" entry
 * of the data payload and ignores it when it is missing or empty. showNotification then shows the
 * text as a popup on the activity in AppState when one is in front; otherwise it posts a system
 * notification that opens SplashActivity. Because this class extends the token service, this one
 * service also handles token refreshes.
 */
package fenvirio.com.fenvirio.FenviRio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.screens.AppUtils;
import app.state.AppState;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends MyFirebaseInstanceIDService {

    private void showNotification(final String message) {
        // AppState.activity is read only when the delayed runnable runs, one second later on the
        // main thread, not when the message arrives.
        if (AppState.getInstance().resumed) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                @Override
                public void run() {
                    AppUtils.showPopup(AppState.getInstance().activity,  "", message);
                }
            }, 1000L);
        } else {
            Intent intent = new Intent(this, SplashActivity.class);
            // CLEAR_TOP removes the activities above an existing SplashActivity instead of
            // stacking another one on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // FLAG_ONE_SHOT lets this PendingIntent be used only once.
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent,PendingIntent.FLAG_ONE_SHOT);

            // One channel for every message, so they don't pile up in the app's settings.
            String channelId = "E1000";

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.drawable.notification_icon)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.app_icon))
                            .setContentTitle(getString(R.string.notificationTitle))
                            .setContentText(message)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(pIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Notification channels exist only from Android O on. Creating a channel that already
            // exists changes nothing, so calling this for every message still keeps a single
            // channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);

                notificationManager.createNotificationChannel(channel);
            }

            // Id 0 makes each new message replace the one still showing.
            notificationManager.notify(0, notificationBuilder.build());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        String message = remoteMessage.getData().get("message");
        if(message != null && !message.equals(""))
            showNotification(message);
    }
}
