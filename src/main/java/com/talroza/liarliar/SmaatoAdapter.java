/*
 * Supplies Smaato banners to an AdWhirl rotation. handle builds a SOMABanner, registers this
 * adapter as its listener and requests a banner. It also wraps the banner in a FrameLayout and
 * applies the layout's colors and targeting. The listener callbacks report back to the
 * AdWhirlLayout. On failure, the layout rolls over to its next ad source. On success, it shows the
 * wrapping FrameLayout and schedules the next rotation.
 */
package com.talroza.liarliar;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlTargeting;
import com.adwhirl.adapters.AdWhirlAdapter;
import com.adwhirl.obj.Extra;
import com.adwhirl.obj.Ration;
import com.smaato.SOMA.AdDownloader;
import com.smaato.SOMA.AdListener;
import com.smaato.SOMA.ErrorCode;
import com.smaato.SOMA.SOMABanner;
import com.smaato.SOMA.SOMAReceivedBanner;

public class SmaatoAdapter extends AdWhirlAdapter implements
AdListener {
    SOMABanner adView;
    int pubId;
    int adId;

public SmaatoAdapter(AdWhirlLayout adWhirlLayout, Ration ration, int pubId, int adId) {
        super(adWhirlLayout, ration);
        this.pubId = pubId;
        this.adId = adId;
}

    @Override
    public void handle() {
        // If the layout or its activity is no longer held, the adapter returns without requesting
        // an ad.
        AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
        if (adWhirlLayout == null) {
                return;
        }
        Activity activity = adWhirlLayout.activityReference.get();
        if (activity == null) {
                return;
        }
        this.adView = new SOMABanner(activity);
        adView.setAdSpaceId(this.adId);
        adView.setPublisherId(this.pubId);
        // Auto-refresh is turned off so that refresh timing stays with AdWhirl's rotation.
        adView.setAutoRefresh(false);
        adView.addAdListener(this);
        adView.asyncLoadNewBanner();

        /*
         * Wrap the SOMABanner in a FrameLayout; that parent is what gets
         * shown once the ad has been received.
         */
        FrameLayout fl = new FrameLayout(adView.getContext());
        DisplayMetrics dm = adView.getContext().getResources().getDisplayMetrics();
        float scale = dm.density;
        // The banner is 50 density-independent pixels tall. For example, density 1.5 gives 75
        // pixels. onReceiveAd casts the banner's parent to FrameLayout, so the banner must remain
        // a child of fl.
        fl.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int)(50 * scale)));

        Extra extra = adWhirlLayout.extra;
        int bgColor = Color.rgb(extra.bgRed, extra.bgGreen, extra.bgBlue);
        int fgColor = Color.rgb(extra.fgRed, extra.fgGreen, extra.fgBlue);

        adView.setSOMABackgroundColor(bgColor);
        adView.setFontColor(fgColor);

        // Gender is passed only when it is FEMALE or MALE. Keywords are passed only when they are
        // non-empty.
        AdWhirlTargeting.Gender gender = AdWhirlTargeting.getGender();
        if (gender == AdWhirlTargeting.Gender.FEMALE) adView.setGender("female");
        else if (gender == AdWhirlTargeting.Gender.MALE) adView.setGender("male");

        String keywords = AdWhirlTargeting.getKeywords();
        if (!TextUtils.isEmpty(keywords)) adView.setKeywordList(keywords);
    }

    @Override
    public void onFailedToReceiveAd(AdDownloader downloader, ErrorCode errorCode) {
            Log.d("AdWhirl SDK", "Smaato failure");

            // Detaches this listener before handing off, so that this downloader sends no further
            // callbacks here.
            downloader.removeAdListener(this);

            AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
            if (adWhirlLayout == null) {
                    return;
            }
            adWhirlLayout.rollover();
    }

    @Override
public void onReceiveAd(AdDownloader downloader, SOMAReceivedBanner banner) {
        Log.d("AdWhirl SDK", "Smaato success");

        AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
        if (adWhirlLayout == null) {
                return;
        }
        // Clears the rollover state, then posts the display of the banner's container onto the
        // layout's handler thread.
        adWhirlLayout.adWhirlManager.resetRollover();
        adWhirlLayout.handler.post(new AdWhirlLayout.ViewAdRunnable(adWhirlLayout,
            (FrameLayout)adView.getParent()));
        adWhirlLayout.rotateThreadedDelayed();
}
}
