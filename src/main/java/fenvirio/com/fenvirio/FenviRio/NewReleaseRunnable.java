/*
 * Shows the new-release popup for HomeFragment: if the fragment is still resumed, it calls
 * SessionPrefs.markPopUpUpdated, then shows a two-button PopUpDialogFragment tagged
 * "PopUpNewRelease" whose listener is the fragment, so accepting reaches HomeFragment.onConfirm.
 */
package fenvirio.com.fenvirio.FenviRio;

import app.screens.SessionPrefs;

class NewReleaseRunnable implements Runnable {
	final HomeFragment homeFragment;

	NewReleaseRunnable(HomeFragment fragment) {
		this.homeFragment = fragment;
	}

   @Override
   public void run() {
      int titleId = R.string.symbiosis;
      int acceptId = R.string.accept;
      // When not resumed, nothing is shown or marked.
      if(this.homeFragment.resumed) {
         SessionPrefs.markPopUpUpdated(this.homeFragment.hostActivity);
         PopUpDialogFragment dialogFragment = PopUpDialogFragment.newInstance(true, this.homeFragment.hostActivity.getResources().getString(titleId), this.homeFragment.hostActivity.getResources().getString(acceptId), this.homeFragment.hostActivity.getResources().getString(R.string.cancel));
         dialogFragment.setListener(this.homeFragment.homeFragment);
         dialogFragment.show(this.homeFragment.hostActivity.getFragmentManager(), "PopUpNewRelease");
      }

   }
}
