/*
 * Part of the stand-in for Xiaomi's ad SDK, an ad service that is not rebuilt here: the plain
 * placeholder that a shown ad puts on screen (one solid colour, a word saying what it is, a close
 * button), and the main-thread handler that every answer is posted to.
 */
package com.xiaomi.ad.mediation.internal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class PlaceholderAd extends FrameLayout {
    public static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static final int BANNER_COLOUR = 0xFF1565C0;
    public static final int INTERSTITIAL_COLOUR = 0xFF2E7D32;
    public static final int VIDEO_COLOUR = 0xFF6A1B9A;

    public PlaceholderAd(Context context, String word, int colour, final Runnable onClick, final Runnable onClose) {
        super(context);
        setBackgroundColor(colour);
        TextView label = new TextView(context);
        label.setText(word);
        label.setTextColor(Color.WHITE);
        label.setTextSize(20);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        Button close = new Button(context);
        close.setText("关闭");
        addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setOnClickListener(v -> onClick.run());
        close.setOnClickListener(v -> {
            remove();
            onClose.run();
        });
    }

    /** A placeholder over the whole activity, as a full-screen ad shows. */
    public static PlaceholderAd cover(Activity activity, String word, int colour, Runnable onClick, Runnable onClose) {
        PlaceholderAd view = new PlaceholderAd(activity, word, colour, onClick, onClose);
        activity.addContentView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return view;
    }

    public void remove() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
