/*
 * Base class for screens hosted by an activity that implements OnFragmentInteractionListener.
 * onAttach casts the host to that listener and registers the fragment with it, and onDetach drops
 * the reference. The resumed flag mirrors onResume and onPause, so subclasses can tell whether a
 * finished background task may touch the UI.
 */
package fenvirio.com.fenvirio.FenviRio;

import android.app.Activity;
import android.content.res.Resources;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public abstract class BaseFragment extends Fragment {

    /**
     * Non-null only between onAttach and onDetach; subclasses check it before calling back from
     * async work.
     */
    protected OnFragmentInteractionListener listener;
    /**
     * True only between onResume and onPause.
     */
    protected boolean resumed = false;

    public abstract boolean shouldShowBackButton();
    public abstract String getTitle(Resources res);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	this.listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with the activity's name, so a host without the interface fails at attach
            // time.
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        listener.registerFragment(this);
    }

    @Override
    public void onDestroyView() {

    	super.onDestroyView();
    	// Fires onFragmentResumed on the host each time this view is destroyed while the fragment
    	// is still attached.
    	if (listener != null)
            listener.onFragmentResumed();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {

        this.resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
        this.resumed = true;
    }

    /**
     * Uses add, not replace, so every call appends another child into the same container.
     */
    protected void replaceFragment(int containerId, Fragment newFragment) {

        FragmentTransaction transaction = this.getParentFragmentManager().beginTransaction();
        transaction.add(containerId, newFragment);
        transaction.commit();
    }
    
	protected void showMessageDialog(String titol, String msg) {

        PopUpDialogFragment pop = PopUpDialogFragment.newInstance(false, msg, "OK", "");
        pop.show(this.getActivity().getFragmentManager(), "PopUp");
	}

    public interface OnFragmentInteractionListener {

    	public void onStepChanged(int currentStep);
        public int getScreenWidth();
        public void onSwitchFragment(Fragment targetFragment);
        public void onNotificationsChanged();
        public void onBack();
        public void onFinish();
        public void onFragmentResumed();
        public void registerFragment(Fragment fragment);
    }
}
