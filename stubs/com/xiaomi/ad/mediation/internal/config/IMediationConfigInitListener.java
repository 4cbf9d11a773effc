/*
 * Part of the stand-in for Xiaomi's ad SDK, an ad service that is not rebuilt here: the answer to
 * MiMoNewSdk.init.
 */
package com.xiaomi.ad.mediation.internal.config;

public interface IMediationConfigInitListener {
    void onSuccess();

    void onFailed(int errorCode);
}
