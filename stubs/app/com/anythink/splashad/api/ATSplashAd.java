// Stand-in for the ad SDK's splash ad: a load answers loaded, and show puts a plain placeholder in
// the container, answers shown and then closed. Every callback is posted to the main looper.
package com.anythink.splashad.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdSourceStatusListener;

public class ATSplashAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String placementId;
    private final ATSplashExListener listener;
    private boolean ready;

    public ATSplashAd(Context context, String placementId, ATSplashExListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void setAdSourceStatusListener(ATAdSourceStatusListener listener) {
    }

    /**
     * Always answers loaded, with timerExpired false; it never times out or reports no ad.
     */
    public void loadAd() {
        main.post(() -> {
            ready = true;
            listener.onAdLoaded(false);
        });
    }

    public boolean isAdReady() {
        return ready;
    }

    public void show(Activity activity, ViewGroup container) {
        ready = false;
        TextView creative = new TextView(activity);
        creative.setText("开屏广告");
        creative.setGravity(Gravity.CENTER);
        creative.setTextColor(Color.WHITE);
        creative.setBackgroundColor(Color.rgb(25, 110, 210));
        container.addView(creative, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ATAdInfo info = new ATAdInfo(placementId);
        main.post(() -> listener.onAdShow(info));
        // Dismissed straight after shown, with no countdown or skip.
        main.post(() -> listener.onAdDismiss(info, new ATSplashAdExtraInfo()));
    }
}
