package fenvirio.com.fenvirio.FenviRio;

import android.app.Activity;
import android.content.res.Resources;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public abstract class BaseFragment extends Fragment {

    protected OnFragmentInteractionListener listener;
    protected boolean resumed = false;

    public abstract boolean shouldShowBackButton();
    public abstract String getTitle(Resources res);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	this.listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void L0() {

    	super.L0();
    	if (listener != null)
            listener.onFragmentResumed();
    }

    @Override
    public void O0() {
        super.O0();
        listener = null;
    }

    @Override
    public void W0() {

        this.resumed = false;
        super.W0();
    }

    @Override
    public void b1() {

        super.b1();
        this.resumed = true;
    }

    protected void replaceFragment(int containerId, Fragment newFragment) {

        FragmentTransaction transaction = this.N().m();
        transaction.b(containerId, newFragment);
        transaction.h();
    }
    
	protected void showMessageDialog(String titol, String msg) {

        MessageDialogFragment2 pop = MessageDialogFragment2.newInstance(false, msg, "OK", "");
        pop.show(this.y().getFragmentManager(), "PopUp");
	}

    public interface OnFragmentInteractionListener {

    	public void onStepChanged(int currentStep);
        public int getStepIndex();
        public void onSwitchFragment(Fragment targetFragment);
        public void onReset();
        public void onBack();
        public void onFinish();
        public void onFragmentResumed();
    }
}
