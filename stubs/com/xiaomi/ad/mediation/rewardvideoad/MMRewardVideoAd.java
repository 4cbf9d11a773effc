/*
 * Part of the stand-in for Xiaomi's ad SDK, an ad service that is not rebuilt here: a loaded
 * reward video. Shown, a placeholder covers the activity; REWARD_DELAY_MS later the video
 * completes and rewards. A tap on it is a click; its close button removes it and closes the ad,
 * with no reward when closed before that.
 */
package com.xiaomi.ad.mediation.rewardvideoad;

import android.app.Activity;

import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.internal.PlaceholderAd;

public class MMRewardVideoAd {
    static final long REWARD_DELAY_MS = 3000;

    private RewardVideoAdInteractionListener mListener;

    public interface RewardVideoAdInteractionListener {
        void onAdShown(MMRewardVideoAd ad);

        void onAdClicked(MMRewardVideoAd ad);

        void onAdError(MMRewardVideoAd ad, MMAdError error);

        void onAdVideoComplete(MMRewardVideoAd ad);

        void onAdClosed(MMRewardVideoAd ad);

        void onAdReward(MMRewardVideoAd ad, MMAdReward reward);

        void onAdVideoSkipped(MMRewardVideoAd ad);
    }

    MMRewardVideoAd() {
    }

    public void setInteractionListener(RewardVideoAdInteractionListener listener) {
        mListener = listener;
    }

    public void showAd(Activity activity) {
        final RewardVideoAdInteractionListener listener = mListener;
        final Runnable reward = () -> {
            listener.onAdVideoComplete(this);
            listener.onAdReward(this, new MMAdReward());
        };
        PlaceholderAd.cover(activity, "激励视频广告", PlaceholderAd.VIDEO_COLOUR,
                () -> listener.onAdClicked(this), () -> {
                    PlaceholderAd.MAIN.removeCallbacks(reward);
                    listener.onAdClosed(this);
                });
        PlaceholderAd.MAIN.post(() -> listener.onAdShown(this));
        PlaceholderAd.MAIN.postDelayed(reward, REWARD_DELAY_MS);
    }
}
