/*
 * One ticker frame on the UI thread: moves the text 0.12 px left through the fragment's
 * textOffsetX, and once its right edge passes 0 it cancels the shared timer and reruns
 * readNotifications.
 */
package fenvirio.com.fenvirio.FenviRio;

import app.screens.AppUtils;

class TextScrollStep implements Runnable {
	final TextScrollTask scrollTask;

	TextScrollStep(TextScrollTask task) {
		this.scrollTask = task;
	}

   @Override
   public void run() {
	   scrollTask.homeFragment.textOffsetX = scrollTask.homeFragment.textOffsetX - 0.12F;
	   AppUtils.setTranslationXCompat(scrollTask.textView, scrollTask.homeFragment.textOffsetX);
	   if(scrollTask.homeFragment.textOffsetX + (float)scrollTask.width < 0.0F) {
		   HomeFragment.animTimer.cancel();
		   scrollTask.homeFragment.readNotifications();
	   }

   }
}
