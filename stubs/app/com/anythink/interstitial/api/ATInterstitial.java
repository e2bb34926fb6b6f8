// Stand-in for the ad SDK's interstitial ad: a load answers loaded and the ad is then ready; show
// answers shown and then closed. Every callback is posted to the main looper.
package com.anythink.interstitial.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdSourceStatusListener;

public class ATInterstitial {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String placementId;
    private ATInterstitialExListener listener;
    private boolean ready;

    public ATInterstitial(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(ATInterstitialExListener listener) {
        this.listener = listener;
    }

    /**
     * The listener is dropped, so no per-source callbacks come, though the SDK sends them.
     */
    public void setAdSourceStatusListener(ATAdSourceStatusListener listener) {
    }

    public void load() {
        main.post(() -> {
            ready = true;
            listener.onInterstitialAdLoaded();
        });
    }

    public boolean isAdReady() {
        return ready;
    }

    public void show(Activity activity) {
        ready = false;
        ATAdInfo info = new ATAdInfo(placementId);
        main.post(() -> listener.onInterstitialAdShow(info));
        main.post(() -> listener.onInterstitialAdClose(info));
    }
}
