// Stand-in for the map renderer's map fragment (the real map SDK can't run here). Its view is an
// empty surface; the map (a MapController) is handed to the callbacks once that view exists.
package maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class MapHostFragment extends Fragment {

    private final MapController controller = new MapController();
    private final ArrayList<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean mapReady = false;

    public static MapHostFragment newInstance() {
        return new MapHostFragment();
    }

    public MapHostFragment() {}

    /**
     * The callback runs on the main thread, after this call returns, once the map's view exists.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (mapReady) {
            deliver(callback);
        } else {
            pendingCallbacks.add(callback);
        }
    }

    /**
     * The map of this fragment, to drive the stand-in (marker and info-window taps).
     */
    public MapController getController() {
        return controller;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout surface = new FrameLayout(inflater.getContext());
        surface.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return surface;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mapReady = true;
        for (OnMapReadyCallback callback : pendingCallbacks) {
            deliver(callback);
        }
        pendingCallbacks.clear();
    }

    @Override
    public void onDestroyView() {
        mapReady = false;
        super.onDestroyView();
    }

    private void deliver(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Dropped when the map went away before the post ran.
                if (mapReady) {
                    callback.onMapReady(controller);
                }
            }
        });
    }
}
