/*
 * Timer task from HomeFragment.scrollText; each tick posts a TextScrollStep through runOnUiThread,
 * so context must be an Activity, and width is the padded text width that ends the scroll.
 */
package fenvirio.com.fenvirio.FenviRio;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import java.util.TimerTask;

class TextScrollTask extends TimerTask {
	final HomeFragment homeFragment;
	final Context context;
	final TextView textView;
	final int width;

	TextScrollTask(HomeFragment fragment, Context context, TextView textView, int width) {
		this.homeFragment = fragment;
		this.context = context;
		this.textView = textView;
		this.width = width;
	}

   @Override
   public void run() {
	  ((Activity)context).runOnUiThread(new TextScrollStep(this));
   }
}
