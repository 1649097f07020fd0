/*
 * Stand-in for the analytics SDK the app starts (FenviRioAplication.onCreate, HomeFragment).
 * The real SDK cannot be had here; this one only keeps the application context it was started with
 * and logs the start. It sends nothing anywhere.
 */
package app.analytics;

import android.content.Context;
import android.util.Log;

public class Analytics {

    private static Context context;

    public static void initialize(Context c) {
        context = c.getApplicationContext();
        Log.d("Analytics", "analytics started for " + context.getPackageName());
    }
}
