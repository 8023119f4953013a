/*
 * Stand-in for Smaato's ad loader: there is no ad server here.
 */
package com.smaato.SOMA;

public interface AdDownloader {
	void addAdListener(AdListener listener);

	void removeAdListener(AdListener listener);

	void asyncLoadNewBanner();
}
