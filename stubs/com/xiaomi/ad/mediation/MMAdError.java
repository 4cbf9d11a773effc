/*
 * Part of the stand-in for Xiaomi's ad SDK, an ad service that is not rebuilt here: why a load
 * failed.
 */
package com.xiaomi.ad.mediation;

public class MMAdError {
    public String errorMessage;

    public MMAdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
