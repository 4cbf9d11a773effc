/*
 * Part of the stand-in for Xiaomi's ad SDK, an ad service that is not rebuilt here: a loaded
 * banner. Shown, it puts a placeholder into the config's banner container; a tap on it is a click,
 * its close button removes it and dismisses the banner.
 */
package com.xiaomi.ad.mediation.bannermimo;

import android.content.Context;
import android.view.ViewGroup;

import com.xiaomi.ad.mediation.internal.PlaceholderAd;

public class MMBannerAd {
    private final Context mContext;
    private final ViewGroup mContainer;
    private PlaceholderAd mView;

    public interface AdBannerActionListener {
        void onAdShow();

        void onAdClicked();

        void onAdDismissed();

        void onAdRenderFail(int errorCode, String message);
    }

    MMBannerAd(Context context, ViewGroup container) {
        mContext = context;
        mContainer = container;
    }

    public void show(final AdBannerActionListener listener) {
        if (mContainer == null) {
            PlaceholderAd.MAIN.post(() -> listener.onAdRenderFail(-1, "no banner container"));
            return;
        }
        destroy();
        mView = new PlaceholderAd(mContext, "横幅广告", PlaceholderAd.BANNER_COLOUR,
                listener::onAdClicked, listener::onAdDismissed);
        mContainer.addView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        PlaceholderAd.MAIN.post(listener::onAdShow);
    }

    public void destroy() {
        if (mView != null) {
            mView.remove();
            mView = null;
        }
    }
}
