/*
 * Stand-in for the maker's analytics Application, which is not available here. It starts no
 * analytics service: initAnalytics only notes in the log that analytics started.
 */
package com.nowheregames.sdanalytics;

import android.app.Application;
import android.util.Log;

public class ACRAApplication extends Application {
    private static final String TAG = "ACRAApplication";

    public void initAnalytics() {
        Log.i(TAG, "analytics started");
    }
}
