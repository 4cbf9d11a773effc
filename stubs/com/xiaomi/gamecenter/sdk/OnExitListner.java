/*
 * Stand-in for Xiaomi's game SDK (sign-in and billing are not rebuilt): the exit listener.
 */
package com.xiaomi.gamecenter.sdk;

public interface OnExitListner {
    void onExit(int code);
}
