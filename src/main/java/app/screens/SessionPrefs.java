/*
 * Static helpers over one private SharedPreferences file, FENVIRIO, holding saved credentials, a
 * notification string, the time of the last pop-up and a rated flag. Every method opens the file
 * itself, so callers need only an Activity. Every write uses commit, which saves synchronously
 * before returning.
 */
package app.screens;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public abstract class SessionPrefs {

  public static void saveNotifications(final Activity activity, String content) {
    SharedPreferences prefs = activity.getSharedPreferences(
    "FENVIRIO", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();

    editor.putString("notif", content);
    editor.commit();
  }

  /**
   * Overwrites both keys in one commit; savePassword changes only the password.
   */
  public static void saveCredentials(final Activity activity, String user, String password) {
    SharedPreferences prefs = activity.getSharedPreferences(
    "FENVIRIO", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();

    editor.putString("user", user);
    editor.putString("password", password);

    editor.commit();
  }

  public static void savePassword(final Activity activity, String password) {
    SharedPreferences prefs = activity.getSharedPreferences(
    "FENVIRIO", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();

    editor.putString("password", password);

    editor.commit();
  }

  /**
   * Returns an empty string when nothing is stored, while getUser and getPassword return null.
   */
  public static String getNotifications(final Activity activity) {
    SharedPreferences prefs = activity.getSharedPreferences(
    "FENVIRIO", Context.MODE_PRIVATE);
    return prefs.getString("notif", "");
  }

  public static String getUser(final Activity activity) {
    SharedPreferences prefs = activity.getSharedPreferences(
    "FENVIRIO", Context.MODE_PRIVATE);
    return prefs.getString("user", null);
  }

  public static String getPassword(final Activity activity) {
    SharedPreferences prefs = activity.getSharedPreferences(
    "FENVIRIO", Context.MODE_PRIVATE);
    return prefs.getString("password", null);
  }

  public static void clearNotifications(final Activity activity) {
    SharedPreferences prefs = activity.getSharedPreferences(
    "FENVIRIO", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();

    // Removing the key makes getNotifications return its empty default.
    editor.remove("notif");
    editor.commit();
  }

  public static boolean isPopUpDue(final Activity activity) {
    SharedPreferences prefs = activity.getSharedPreferences(
      "FENVIRIO", Context.MODE_PRIVATE);
    // Times are whole seconds since the epoch; with no stored time previous is 0, so the first
    // check is always due.
    Long previous = prefs.getLong("lastPopUpUpdate", 0);

    Long curTime = System.currentTimeMillis() / 1000;
    Long delta = curTime - previous;
    // Strictly greater: a stored 1000 with now at 4600 gives 3600 and is not due, while 4601 is.
    if (delta > 3600) {// more than an hour, in seconds
      return true;
    }
    return false;
  }

  public static void markPopUpUpdated(final Activity activity) {
    Long curTime = System.currentTimeMillis() / 1000;
    SharedPreferences prefs = activity.getSharedPreferences(
      "FENVIRIO", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putLong("lastPopUpUpdate", curTime);
    editor.commit();
  }

  public static boolean isPopUpRated(final Activity activity) {
    SharedPreferences prefs = activity.getSharedPreferences(
      "FENVIRIO", Context.MODE_PRIVATE);

    // Only the value "1" written by markPopUpRated counts; a missing key reads as an empty string
    // and gives false.
    if (prefs.getString("popuprated", "").equalsIgnoreCase("1"))
      return true;
    return false;
  }

  public static void markPopUpRated(final Activity activity) {
    SharedPreferences prefs = activity.getSharedPreferences(
      "FENVIRIO", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();

    editor.putString("popuprated", "1");
    editor.commit();
  }

    /**
     * Returns a two-element array that stays {null, null} unless both user and password are
     * stored, so callers can test either slot.
     */
    public static String[] getCredentials(final Activity activity) {
      SharedPreferences prefs = activity.getSharedPreferences(
      "FENVIRIO", Context.MODE_PRIVATE);
      String[] creds = new String[2];
      String currUser = prefs.getString("user", null);
      String currPsw = prefs.getString("password", null);
      if ((currUser != null) && (currPsw != null)) {
        creds[0] = currUser;
        creds[1] = currPsw;
      }
      return creds;
    }
      
    /**
     * fullClear also removes the user name; password, google and notif are always removed, while
     * the pop-up time and rated flag survive.
     */
    public static void clearSession(final Activity activity, boolean fullClear) {
      SharedPreferences prefs = activity.getSharedPreferences(
      "FENVIRIO", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();

      if (fullClear)
        editor.remove("user");

      editor.remove("password");
      editor.remove("google");
      editor.remove("notif");
      editor.commit();
    }
}
