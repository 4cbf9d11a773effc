/*
 * Part of the stand-in for Xiaomi's ad SDK, an ad service that is not rebuilt here: the SDK's
 * start options. The stand-in has no log or test server to switch, so the options change nothing.
 */
package com.xiaomi.ad.mediation.mimonew;

public class MIMOAdSdkConfig {
    public static class Builder {
        public Builder setDebug(boolean debug) {
            return this;
        }

        public Builder setStaging(boolean staging) {
            return this;
        }

        public MIMOAdSdkConfig build() {
            return new MIMOAdSdkConfig();
        }
    }
}
