/*
 * Runs the app under Robolectric as a fresh process would, for the tests in this package. The
 * constructor clears the static app state and starts the stub server before any activity exists.
 * `launch` sets up each new activity and moves the one below through pause, stop and, if it is
 * finishing, destroy, keeping `current` and its controller in step. `settle` advances the main
 * looper in 50 ms steps, follows activity starts inside the app's package and returns once the
 * visible texts stop changing. `screenTexts`, `shows` and `screenshot` read whatever `settle` left
 * in front, and `stop` must be called after each test to shut the server down.
 */
package fenvirio.com.fenvirio.FenviRio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.shadows.ShadowDialog;

import app.screens.LocationHelper;
import app.state.AppState;
import stubserver.StubBookingServer;

/**
 * Runs the app under Robolectric as the system would: starts the stub booking server and points the
 * app at it, launches each activity the app starts (pausing the one below and destroying it when
 * it finished), and lets the main looper, timers and background tasks run until the screen
 * settles.
 */
public class AppHost {
    public final StubBookingServer server;
    /**
     * Replaced on every launch, including launches made inside settle, so an activity a test kept
     * from before may no longer be the one in front.
     */
    public Activity current;
    /**
     * Paired with current; launch reads it as the activity being left before overwriting it.
     */
    private ActivityController<? extends Activity> currentController;

    public AppHost() throws Exception {
        // Robolectric keeps static fields from one test to the next: start as a new process would.
        AppState state = AppState.getInstance();
        state.user = null;
        state.centers = new ArrayList<>();
        state.selectedCenter = null;
        state.deviceToken = null;
        state.resumed = false;
        state.activity = null;
        LocationHelper.lastLocation = null;
        FenviRioAplication.bitmap = null;
        // The server is started and assigned before the Firebase provider runs, so this instance
        // is the one stop() later shuts down.
        server = StubBookingServer.start().pointAppHere();
        // The system starts the providers the manifest declares; Firebase's makes the default app.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
    }

    public void stop() {
        server.stop();
    }

    /** The current activity's controller, to pause and resume it as the system does. */
    public ActivityController<? extends Activity> controller() {
        return currentController;
    }

    /** Starts the app from its launcher, as a person would. */
    public Activity startApp() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
    }

    /** Starts the app with no saved session and logs in through the login screen. */
    public Activity login(String email, String password) {
        startApp();
        settle();
        ((EditText) current.findViewById(R.id.userField)).setText(email);
        ((EditText) current.findViewById(R.id.passwordField)).setText(password);
        current.findViewById(R.id.loginButton).performClick();
        return settle();
    }

    public Activity launch(Intent intent) {
        Class<? extends Activity> cls;
        try {
            // Only the component's class name is used, so an implicit intent with no component
            // fails here with a NullPointerException, and an unknown class becomes an
            // IllegalStateException.
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> previous = currentController;
        if (previous != null) {
            // The old activity is paused before the new one is created but stopped only
            // afterwards, which is the lifecycle order when one activity starts another.
            previous.pause();
        }
        currentController = Robolectric.buildActivity(cls, intent).setup();
        current = currentController.get();
        if (previous != null) {
            previous.stop();
            // Only a finishing activity is destroyed; any other stays stopped underneath, and the
            // host keeps no controller for it once this method returns.
            if (previous.get().isFinishing()) {
                previous.destroy();
            }
        }
        return current;
    }

    /** Runs until nothing on screen has changed for a second and a half (at most 20 s). */
    public Activity settle() {
        // A wall-clock cap, so a screen that never goes quiet, such as one stuck behind a progress
        // dialog, still returns after 20 s.
        long end = System.currentTimeMillis() + 20000;
        String last = null;
        long stableSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            // Advancing the looper's clock by 50 ms on each pass lets posted delays and timers
            // fire as simulated time passes, while the real sleep below gives background threads
            // time to finish network work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Starts aimed at other packages are popped and dropped here, so a test that checks an
            // outside start such as maps or the store must read it before calling settle.
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                launch(next);
                // Clearing last makes the new screen count as a change, so the quiet period starts
                // again from this activity.
                last = null;
                continue;
            }
            // The fingerprint is the activity class plus every visible text in order, so a change
            // of screen or of any label resets the timer.
            String now = current.getClass().getName() + "\n" + String.join("\n", screenTexts());
            if (waiting()) {
                // The nanoTime suffix makes every pass differ while a progress dialog shows, so
                // settle never treats a pending request as settled; it waits until the dialog goes
                // or the 20 s cap ends the loop.
                now += "\n" + System.nanoTime();
            }
            if (!now.equals(last)) {
                last = now;
                stableSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - stableSince > 1500) {
                break;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared, then the loop goes on until it
                // settles or times out.
                Thread.currentThread().interrupt();
            }
        }
        return current;
    }

    /** A progress dialog is showing: a request is still under way. */
    private static boolean waiting() {
        // ShadowDialog's list can still contain dialogs that were dismissed, hence the isShowing
        // check.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && d.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** The texts of the current screen and of the dialogs showing over it, top dialog last. */
    public List<String> screenTexts() {
        List<String> texts = new ArrayList<>();
        // The activity's own tree comes first, then dialogs in the order ShadowDialog recorded
        // them.
        collect(current.getWindow().getDecorView(), texts);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null) {
                collect(d.getWindow().getDecorView(), texts);
            }
        }
        return texts;
    }

    private static void collect(View v, List<String> out) {
        // A view that is invisible or gone hides its whole subtree, so none of its children are
        // collected.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().toString();
            // An empty EditText contributes its hint, so a blank form can still be found by its
            // field labels.
            if (text.isEmpty() && t instanceof EditText && t.getHint() != null) {
                text = t.getHint().toString();
            }
            // Texts are trimmed, and ones that are only whitespace are skipped, so layout spacing
            // never shows up as an entry.
            if (!text.trim().isEmpty()) {
                out.add(text.trim());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    public boolean shows(String text) {
        for (String t : screenTexts()) {
            // Each view's text is matched on its own, so a phrase split across two views is not
            // found.
            if (t.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Draws the current screen into a PNG file. */
    public void screenshot(String file) throws Exception {
        View root = current.getWindow().getDecorView();
        // Width and height are raised to at least 1 because a root not yet laid out measures 0,
        // and createBitmap rejects a zero size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * A spinner as on a device: setSelection tells the listener after the next layout. Robolectric's
     * own shadow tells it at once, inside the caller, which a device never does. Set for every test
     * in robolectric.properties.
     */
    @Implements(AbsSpinner.class)
    public static class DeviceSpinner extends ShadowAbsSpinner {
        @RealObject
        private AbsSpinner spinner;

        @Implementation
        protected void setSelection(int position) {
            // The one-argument call is sent to the real two-argument overload with no animation;
            // the class comment relies on that overload to tell the listener only after layout.
            spinner.setSelection(position, false);
        }
    }
}
