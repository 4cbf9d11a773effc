/*
 * Stand-in for Xiaomi's game SDK (sign-in and billing are not rebuilt): the payment listener.
 */
package com.xiaomi.gamecenter.sdk;

public interface OnPayProcessListener {
    void finishPayProcess(int code);
}
