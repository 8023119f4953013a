/*
 * Stand-in for Smaato's ad callbacks: there is no ad server here.
 */
package com.smaato.SOMA;

public interface AdListener {
	void onReceiveAd(AdDownloader downloader, SOMAReceivedBanner banner);

	void onFailedToReceiveAd(AdDownloader downloader, ErrorCode error);
}
