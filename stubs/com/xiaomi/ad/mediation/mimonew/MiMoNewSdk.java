/*
 * Part of the stand-in for Xiaomi's ad SDK, an ad service that is not rebuilt here: the SDK's
 * start. It reaches no server: a non-empty app id succeeds, any other fails. The answer comes on
 * the main thread, posted.
 */
package com.xiaomi.ad.mediation.mimonew;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.xiaomi.ad.mediation.internal.config.IMediationConfigInitListener;

public class MiMoNewSdk {
    private static final String TAG = "MiMoNewSdk";
    static final int ERROR_NO_APP_ID = -1;

    public static void init(Context context, String appId, String appKey, MIMOAdSdkConfig config,
                            final IMediationConfigInitListener listener) {
        Log.i(TAG, "init with app id " + appId);
        final boolean ok = appId != null && !appId.isEmpty();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ok) {
                listener.onSuccess();
            } else {
                listener.onFailed(ERROR_NO_APP_ID);
            }
        });
    }
}
