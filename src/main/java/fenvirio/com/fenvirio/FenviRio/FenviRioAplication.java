/*
 * Application subclass that initializes Analytics when the process starts, keeps the application
 * context in a static field and downloads a shared bitmap off the main thread. loadBitmap runs a
 * BitmapLoader task. Its background step fetches and decodes the URL, and its post-execute step,
 * on the main thread, stores the result in the static bitmap field.
 */
package fenvirio.com.fenvirio.FenviRio;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import app.analytics.Analytics;

import java.io.InputStream;
import java.net.URL;

public class FenviRioAplication extends Application {

    private static Context appContext;
    public static Bitmap bitmap;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }

    public static void loadBitmap(String url) {
        FenviRioAplication.BitmapLoader loader = new FenviRioAplication.BitmapLoader(bitmap);

        loader.execute(new String[]{url});
    }

    public static class BitmapLoader extends AsyncTask {

        Bitmap bitmap;

        /**
         * Any failure while opening or decoding the stream is printed and gives null, and a stream
         * that is not an image also decodes to null.
         */
        protected Bitmap downloadBitmap(String... params) {

            String url = params[0];

            Bitmap mIcon11 = null;
            try {
                try (InputStream in = new URL(url).openStream()) {
                    mIcon11 = BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mIcon11;
        }

        protected void storeBitmap(Bitmap b) {
            // A failed download keeps the bitmap loaded before.
            if (b != null)
                FenviRioAplication.bitmap = b;
        }

        public BitmapLoader(Bitmap b) {
            bitmap = b;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return downloadBitmap((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            storeBitmap((Bitmap)result);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Analytics.initialize(this);

        appContext = getApplicationContext();
    }
}
