/*
 * Part of the stand-in for Xiaomi's ad SDK, an ad service that is not rebuilt here: loads a full-
 * screen interstitial for a placement. A non-empty placement id gets a placeholder ad, any other
 * an error; the answer comes on the main thread, posted.
 */
package com.xiaomi.ad.mediation.fullscreeninterstitial;

import android.content.Context;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.internal.PlaceholderAd;

public class MMAdFullScreenInterstitial {
    private final String mPlacementId;

    public interface FullScreenInterstitialAdListener {
        void onFullScreenInterstitialAdLoaded(MMFullScreenInterstitialAd ad);

        void onFullScreenInterstitialAdLoadError(MMAdError error);
    }

    public MMAdFullScreenInterstitial(Context context, String placementId) {
        mPlacementId = placementId;
    }

    public void onCreate() {
    }

    public void load(MMAdConfig config, final FullScreenInterstitialAdListener listener) {
        PlaceholderAd.MAIN.post(() -> {
            if (mPlacementId == null || mPlacementId.isEmpty()) {
                listener.onFullScreenInterstitialAdLoadError(new MMAdError("interstitial placement id is empty"));
            } else {
                listener.onFullScreenInterstitialAdLoaded(new MMFullScreenInterstitialAd());
            }
        });
    }
}
