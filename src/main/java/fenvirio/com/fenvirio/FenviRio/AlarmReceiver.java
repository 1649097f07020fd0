/*
 * Turns an alarm broadcast into a system notification. Its text comes from the intent extras
 * "Ticker", "ContentTitle" and "ContextText", and tapping it opens WelcomeActivity on top of that
 * activity's parent stack. The notification always uses id 0, so each new alarm replaces the one
 * still showing.
 */
package fenvirio.com.fenvirio.FenviRio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import app.screens.AppUtils;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppUtils.logInfo("NotiTemps " + "AlarmReciver" + " BroadcastReceiver");

        // A missing extra comes back as null; the builder receives that null as is, and the log
        // prints it as "null".
        String Ticker = intent.getStringExtra("Ticker");
        String ContentTitle = intent.getStringExtra("ContentTitle");
        String ContextText = intent.getStringExtra("ContextText");

        AppUtils.logInfo("NotiTemps " + "AlarmReciver" + " BroadcastReceiver " +
                "      Ticker: " + Ticker +
                " -.- ContentTitle: " + ContentTitle +
                " -.- ContextText: " + ContextText);

        Intent resultIntent = new Intent(context, WelcomeActivity.class);
        // The task stack is built from WelcomeActivity's declared parents, so pressing back from
        // it returns to the parent screen instead of leaving the app.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(WelcomeActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every alarm and
        // refreshes its extras instead of creating a new one.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        android.app.Notification notification;
        // Before Lollipop the full app icon is the small icon; from Lollipop on the separate
        // notification_icon drawable is used. Both branches are otherwise identical.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            notification = new NotificationCompat.Builder(context)
                    .setContentTitle(ContentTitle)
                    .setContentText(ContextText)
                    .setTicker(Ticker)
                    .setSmallIcon(R.drawable.app_icon)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon))
                    .setDefaults(1)
                    .setPriority(2)

                    .setContentIntent(resultPendingIntent)
                    .build();
        }
        else {
            notification = new NotificationCompat.Builder(context)
                    .setContentTitle(ContentTitle)
                    .setContentText(ContextText)
                    .setTicker(Ticker)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon))
                    .setDefaults(1)
                    .setPriority(2)

                    .setContentIntent(resultPendingIntent)
                    .build();
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, notification);
    }
}
