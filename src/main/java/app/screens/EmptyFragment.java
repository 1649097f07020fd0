/*
 * Builds a full-size frame in code with a centered indeterminate spinner, so a container shows a
 * loading state while data is fetched; whoever added the cover removes it later.
 */
package app.screens;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

/**
 * Loading placeholder: fills its container with a spinning progress indicator until the screen
 * that placed it removes it. It is not a screen of its own, so it never registers with the
 * activity.
 */
public class EmptyFragment extends Fragment {

    /**
     * Takes no arguments, so every instance looks the same.
     */
    public static EmptyFragment newInstance() {
        return new EmptyFragment();
    }

    /**
     * The public no-argument constructor lets the framework recreate the fragment.
     */
    public EmptyFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(inflater.getContext());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Taps on the placeholder don't reach the views under it.
        layout.setClickable(true);
        ProgressBar progressBar = new ProgressBar(inflater.getContext());
        progressBar.setIndeterminate(true);
        // Gravity.CENTER in the child's layout params keeps the spinner centered whatever the
        // container's size.
        layout.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return layout;
    }
}
