/*
 * Part of the stand-in for Xiaomi's ad SDK, an ad service that is not rebuilt here: loads a reward
 * video for a placement. A non-empty placement id gets a placeholder video, any other an error;
 * the answer comes on the main thread, posted.
 */
package com.xiaomi.ad.mediation.rewardvideoad;

import android.content.Context;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.internal.PlaceholderAd;

public class MMAdRewardVideo {
    private final String mPlacementId;

    public interface RewardVideoAdListener {
        void onRewardVideoAdLoaded(MMRewardVideoAd ad);

        void onRewardVideoAdLoadError(MMAdError error);
    }

    public MMAdRewardVideo(Context context, String placementId) {
        mPlacementId = placementId;
    }

    public void onCreate() {
    }

    public void load(MMAdConfig config, final RewardVideoAdListener listener) {
        PlaceholderAd.MAIN.post(() -> {
            if (mPlacementId == null || mPlacementId.isEmpty()) {
                listener.onRewardVideoAdLoadError(new MMAdError("reward video placement id is empty"));
            } else {
                listener.onRewardVideoAdLoaded(new MMRewardVideoAd());
            }
        });
    }
}
