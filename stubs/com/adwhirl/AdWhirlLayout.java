/*
 * Stand-in for AdWhirl's ad layout: there is no ad mediation service here. It holds the one
 * network's banner that an adapter hands it; with no other network to roll over to, a failed
 * network leaves it empty.
 */
package com.adwhirl;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adwhirl.obj.Extra;

import java.lang.ref.WeakReference;

public class AdWhirlLayout extends FrameLayout {
	public final WeakReference<Activity> activityReference;
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final AdWhirlManager adWhirlManager = new AdWhirlManager();
	public final Extra extra = new Extra();

	public AdWhirlLayout(Activity activity) {
		super(activity);
		activityReference = new WeakReference<Activity>(activity);
	}

	/** No other network to turn to: the layout is left empty. */
	public void rollover() {
		removeAllViews();
	}

	/** One network only: nothing to rotate to. */
	public void rotateThreadedDelayed() {
	}

	/** Shows an adapter's banner in the layout. */
	public static class ViewAdRunnable implements Runnable {
		private final AdWhirlLayout layout;
		private final ViewGroup nextView;

		public ViewAdRunnable(AdWhirlLayout layout, ViewGroup nextView) {
			this.layout = layout;
			this.nextView = nextView;
		}

		public void run() {
			layout.removeAllViews();
			layout.addView(nextView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}
}
