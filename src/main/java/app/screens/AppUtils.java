/*
 * Static helpers with no state of their own, so each call stands alone. Most are thin wrappers
 * over platform and AndroidX calls. The ones with logic are the MD5 hex digest, accent stripping,
 * date parsing, the UTC timestamp and the alarm that later makes AlarmReceiver post a
 * notification.
 */
package app.screens;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.Patterns;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import fenvirio.com.fenvirio.FenviRio.AlarmReceiver;
import fenvirio.com.fenvirio.FenviRio.FenviRioAplication;

/**
 * Small helpers shared by the screens: logging, popups, compat lookups of colours and drawables,
 * hashing, dates and the wash-finished alarm.
 */
public abstract class AppUtils {

    /**
     * Every log line goes under this one tag, so one logcat filter shows them all.
     */
    private static final String TAG = "FenviRio";

    public static void logInfo(String message) {
        Log.i(TAG, message);
    }

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }

    /**
     * A dialog with the title, the message and one OK button that closes it.
     */
    public static void showPopup(Activity activity, String title, String message) {
        // The dialog is built and shown at once, so the activity must still be running when this
        // is called.
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setTitle(title);
        dialog.setMessage(message);
        // The single neutral button has the fixed label OK, not a localized string.
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface popup, int which) {
                popup.dismiss();
            }
        });
        dialog.show();
    }

    public static int getColorCompat(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    public static Drawable getDrawableCompat(Context context, int drawableId) {
        return ContextCompat.getDrawable(context, drawableId);
    }

    /**
     * A null theme means theme attributes inside the drawable are not resolved.
     */
    public static Drawable loadDrawable(Resources resources, int drawableId) {
        return ResourcesCompat.getDrawable(resources, drawableId, null);
    }

    public static void setBackgroundCompat(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    public static void setTranslationXCompat(View view, float translationX) {
        view.setTranslationX(translationX);
    }

    /**
     * Lower-case hex MD5 of the UTF-8 text, 32 characters.
     */
    public static String md5(String text) {
        try {
            // MD5 is present on every Java platform, so the catch below only wraps an exception
            // that is not expected.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // b & 0xff turns the signed byte into 0–255, so a byte of -1 prints as ff rather
                // than ffffffff.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The text without its diacritics ("Cádiz" becomes "Cadiz"); case is kept.
     */
    public static String stripAccents(String text) {
        if (text == null) {
            return "";
        }
        // NFD splits an accented letter into its base letter plus combining marks, which \p{M}
        // removes; ñ becomes n the same way. A null gives "".
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    /**
     * Reads a date written as dd/MM/yyyy, as DatePickerFragment writes it. The user data gives
     * dd-MM-yyyy, which is read the same way. Text that is no date gives today.
     */
    public static Date parseDate(String text) {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        // Non-lenient parsing refuses impossible dates such as day 31 of a 30-day month, which
        // then give today instead of rolling into the next month.
        format.setLenient(false);
        try {
            // Surrounding spaces are trimmed and dashes become slashes, so both forms share one
            // pattern.
            return format.parse(text.trim().replace('-', '/'));
        } catch (ParseException e) {
            return new Date();
        }
    }

    /**
     * The current UTC time as yyyyMMddHHmmss, the date the signed requests hash with.
     */
    public static String getUtcTimestamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        // UTC is set explicitly so the 14-digit stamp does not follow the device's time zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * Sets an alarm that, after the given minutes, makes AlarmReceiver post a notification with
     * this ticker, title and text.
     */
    public static void scheduleNotification(Context context, String ticker, String title, String text, int minutes) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("Ticker", ticker);
        intent.putExtra("ContentTitle", title);
        // The text goes under the key ContextText, and AlarmReceiver has to read that same key.
        intent.putExtra("ContextText", text);
        // The product is computed as a long, e.g. 30 minutes gives 1,800,000 ms after now.
        long triggerAt = System.currentTimeMillis() + minutes * 60000L;
        // Its own request code, so that a later alarm does not replace one still pending.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) triggerAt, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // set is not an exact alarm, so the system may deliver it somewhat later.
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
    }

    public static boolean isValidEmail(String text) {
        // A null gives false instead of throwing.
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    /**
     * The app's versionName from its package info, or "" when it cannot be read.
     */
    public static String getVersionName() {
        try {
            Context context = FenviRioAplication.getAppContext();
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version != null ? version : "";
        } catch (Exception e) {
            return "";
        }
    }
}
