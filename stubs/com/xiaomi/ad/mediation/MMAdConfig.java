/*
 * Part of the stand-in for Xiaomi's ad SDK, an ad service that is not rebuilt here: what a load
 * asks for. Of it the stand-in uses only the banner container, where a shown banner goes.
 */
package com.xiaomi.ad.mediation;

import android.app.Activity;
import android.view.ViewGroup;

public class MMAdConfig {
    public boolean supportDeeplink;
    public int imageWidth;
    public int imageHeight;
    public int viewWidth;
    public int viewHeight;

    private ViewGroup mBannerContainer;

    public void setBannerContainer(ViewGroup container) {
        mBannerContainer = container;
    }

    public ViewGroup getBannerContainer() {
        return mBannerContainer;
    }

    public void setBannerActivity(Activity activity) {
        // Unused: a shown ad takes its activity from showAd, a banner its place from the container.
    }

    public void setInsertActivity(Activity activity) {
        // Unused: a shown ad takes its activity from showAd, a banner its place from the container.
    }

    public void setRewardVideoActivity(Activity activity) {
        // Unused: a shown ad takes its activity from showAd, a banner its place from the container.
    }
}
