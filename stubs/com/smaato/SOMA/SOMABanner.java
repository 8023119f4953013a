/*
 * Stand-in for Smaato's banner view: there is no ad server here. A load answers the listeners
 * later on the main thread with a blank banner, which shows as a solid strip in the background
 * colour set on the view. The ids, gender and keywords have no server to go to.
 */
package com.smaato.SOMA;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class SOMABanner extends View implements AdDownloader {
	private final List<AdListener> listeners = new ArrayList<AdListener>();

	public SOMABanner(Context context) {
		super(context);
	}

	public void addAdListener(AdListener listener) {
		listeners.add(listener);
	}

	public void removeAdListener(AdListener listener) {
		listeners.remove(listener);
	}

	public void asyncLoadNewBanner() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// Every load succeeds here; unlike a real ad server, this never calls
				// onFailedToReceiveAd.
				for (AdListener listener : new ArrayList<AdListener>(listeners))
					listener.onReceiveAd(SOMABanner.this, new SOMAReceivedBanner());
			}
		});
	}

	public void setSOMABackgroundColor(int color) {
		setBackgroundColor(color);
	}

	public void setFontColor(int color) {
	}

	public void setAdSpaceId(int id) {
	}

	public void setPublisherId(int id) {
	}

	public void setAutoRefresh(boolean refresh) {
	}

	public void setGender(String gender) {
	}

	public void setKeywordList(String keywords) {
	}
}
