/*
 * Part of the stand-in for Xiaomi's ad SDK, an ad service that is not rebuilt here: a loaded
 * interstitial. Shown, a placeholder covers the activity; a tap on it is a click, its close button
 * removes it and closes the ad.
 */
package com.xiaomi.ad.mediation.fullscreeninterstitial;

import android.app.Activity;

import com.xiaomi.ad.mediation.internal.PlaceholderAd;

public class MMFullScreenInterstitialAd {
    private FullScreenInterstitialAdInteractionListener mListener;
    private PlaceholderAd mView;

    public interface FullScreenInterstitialAdInteractionListener {
        void onAdShown(MMFullScreenInterstitialAd ad);

        void onAdClicked(MMFullScreenInterstitialAd ad);

        void onAdClosed(MMFullScreenInterstitialAd ad);

        void onAdRenderFail(MMFullScreenInterstitialAd ad, int errorCode, String message);

        void onAdVideoComplete(MMFullScreenInterstitialAd ad);

        void onAdVideoSkipped(MMFullScreenInterstitialAd ad);
    }

    MMFullScreenInterstitialAd() {
    }

    public void setInteractionListener(FullScreenInterstitialAdInteractionListener listener) {
        mListener = listener;
    }

    public void showAd(Activity activity) {
        final FullScreenInterstitialAdInteractionListener listener = mListener;
        mView = PlaceholderAd.cover(activity, "插屏广告", PlaceholderAd.INTERSTITIAL_COLOUR,
                () -> listener.onAdClicked(this), () -> listener.onAdClosed(this));
        PlaceholderAd.MAIN.post(() -> listener.onAdShown(this));
    }

    public void onDestroy() {
        if (mView != null) {
            mView.remove();
            mView = null;
        }
    }
}
