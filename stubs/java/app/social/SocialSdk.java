/*
 * Stand-in for the social sign-in SDK that LoginActivity starts in onCreate. The real SDK cannot be
 * had here; this one only keeps the application context it was started with and logs the start.
 * It talks to no service, and no screen offers a social sign-in button.
 */
package app.social;

import android.content.Context;
import android.util.Log;

public class SocialSdk {

    private static Context context;

    public static void init(Context c) {
        context = c.getApplicationContext();
        Log.d("SocialSdk", "sign-in SDK started for " + context.getPackageName());
    }
}
