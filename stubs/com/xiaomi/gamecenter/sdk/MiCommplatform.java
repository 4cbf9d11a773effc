/*
 * Stand-in for Xiaomi's game SDK, a sign-in and billing service that is not rebuilt here. Login
 * signs in a local account once the user has agreed, payment always answers unpaid (no store is
 * reached), and exit asks with a plain confirm dialog. Every answer comes on the main thread,
 * posted, as from the real SDK.
 */
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.security.SecureRandom;
import java.util.UUID;

public class MiCommplatform {
    static final int LOGIN_OK = 0;
    static final int LOGIN_NOT_AGREED = -1;
    static final int PAY_UNPAID = -1;
    static final int EXIT_CONFIRMED = 10001;
    static final int EXIT_CANCELLED = -1;

    private static final String PREFS_NAME = "mi_game_sdk";
    private static final String KEY_AGREED = "user_agreed";
    private static final String KEY_UID = "uid";

    /** Package-private, so that only code in this package can put another instance here. */
    static MiCommplatform sInstance = new MiCommplatform();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static MiCommplatform getInstance() {
        return sInstance;
    }

    public void onUserAgreed(Activity activity) {
        prefs(activity).edit().putBoolean(KEY_AGREED, true).apply();
    }

    public void miLogin(Activity activity, final OnLoginProcessListener listener) {
        SharedPreferences prefs = prefs(activity);
        if (!prefs.getBoolean(KEY_AGREED, false)) {
            mMainHandler.post(() -> listener.finishLoginProcess(LOGIN_NOT_AGREED, null));
            return;
        }
        String uid = prefs.getString(KEY_UID, null);
        if (uid == null) {
            uid = Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE);
            prefs.edit().putString(KEY_UID, uid).apply();
        }
        final MiAccountInfo account = new MiAccountInfo(uid, UUID.randomUUID().toString());
        mMainHandler.post(() -> listener.finishLoginProcess(LOGIN_OK, account));
    }

    public void miUniPay(Activity activity, MiBuyInfo buyInfo, final OnPayProcessListener listener) {
        final int code = payResult(buyInfo);
        mMainHandler.post(() -> listener.finishPayProcess(code));
    }

    /** No store is reached here, so nothing is ever paid. */
    protected int payResult(MiBuyInfo buyInfo) {
        return PAY_UNPAID;
    }

    public void miAppExit(final Activity activity, final OnExitListner listener) {
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setMessage("确定要退出游戏吗？")
                .setPositiveButton("退出", (dialog, which) -> mMainHandler.post(() -> listener.onExit(EXIT_CONFIRMED)))
                .setNegativeButton("取消", (dialog, which) -> mMainHandler.post(() -> listener.onExit(EXIT_CANCELLED)))
                .setCancelable(false)
                .show());
    }

    private static SharedPreferences prefs(Activity activity) {
        return activity.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
