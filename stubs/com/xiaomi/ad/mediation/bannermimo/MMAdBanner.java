/*
 * Part of the stand-in for Xiaomi's ad SDK, an ad service that is not rebuilt here: loads a banner
 * for a placement. A non-empty placement id gets a placeholder banner, any other an error; the
 * answer comes on the main thread, posted.
 */
package com.xiaomi.ad.mediation.bannermimo;

import android.content.Context;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.internal.PlaceholderAd;

import java.util.Collections;
import java.util.List;

public class MMAdBanner {
    private final Context mContext;
    private final String mPlacementId;

    public interface BannerAdListener {
        void onBannerAdLoaded(List<MMBannerAd> ads);

        void onBannerAdLoadError(MMAdError error);
    }

    public MMAdBanner(Context context, String placementId) {
        mContext = context;
        mPlacementId = placementId;
    }

    public void onCreate() {
    }

    public void load(final MMAdConfig config, final BannerAdListener listener) {
        PlaceholderAd.MAIN.post(() -> {
            if (mPlacementId == null || mPlacementId.isEmpty()) {
                listener.onBannerAdLoadError(new MMAdError("banner placement id is empty"));
            } else {
                listener.onBannerAdLoaded(Collections.singletonList(new MMBannerAd(mContext, config.getBannerContainer())));
            }
        });
    }
}
