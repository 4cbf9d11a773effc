package com.xiaomi.gamecenter.sdk;

import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

/** Test code alone may make the game-SDK stand-in answer a payment other than unpaid. */
public final class TestPayments {
    public static final int PAID = 0;
    public static final int CANCELLED = -18004;

    private TestPayments() {
    }

    public static void answer(final int code) {
        MiCommplatform.sInstance = new MiCommplatform() {
            @Override
            protected int payResult(MiBuyInfo buyInfo) {
                return code;
            }
        };
    }

    public static void reset() {
        MiCommplatform.sInstance = new MiCommplatform();
    }
}
