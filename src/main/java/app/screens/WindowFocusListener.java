/*
 * Callback for window focus changes, passed on from the hosting activity.
 */
package app.screens;

/**
 * A screen that wants the activity's window focus changes. WelcomeActivity forwards them only to
 * the topmost registered screen.
 */
public interface WindowFocusListener {
    void onWindowFocusChanged(boolean hasFocus);
}
