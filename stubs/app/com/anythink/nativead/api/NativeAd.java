// Stand-in for the ad SDK's native ad: its material has a title and a call to action; prepare
// answers impressed and starts the video, and a close button in the container calls the dislike
// listener. Every callback is posted to the main looper.
package com.anythink.nativead.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.IATThirdPartyMaterial;

public class NativeAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    private final ATAdInfo info;
    private ATNativeEventListener eventListener;
    private ATNativeDislikeListener dislikeListener;
    private ATNativeAdView view;
    private boolean videoPlaying;

    NativeAd(Context context, String placementId) {
        this.context = context;
        this.info = new ATAdInfo(placementId);
    }

    public IATThirdPartyMaterial getAdMaterial() {
        return new IATThirdPartyMaterial() {
            @Override
            public String getTitle() {
                return "信息流广告标题";
            }

            @Override
            public String getCallToActionText() {
                return "立即查看";
            }

            @Override
            public View getAdMediaView() {
                return null;
            }

            @Override
            public View getAdLogoView() {
                return null;
            }
        };
    }

    /**
     * Always false, so callers take the self-rendered path; the SDK answers true for its template
     * (express) ads.
     */
    public boolean isNativeExpress() {
        return false;
    }

    public void setNativeEventListener(ATNativeEventListener listener) {
        eventListener = listener;
    }

    public void setDislikeCallbackListener(ATNativeDislikeListener listener) {
        dislikeListener = listener;
    }

    public void renderAdContainer(ATNativeAdView container, View creative) {
        view = container;
        container.addView(creative);
        Button close = new Button(context);
        close.setText("关闭");
        close.setOnClickListener(v -> main.post(() -> dislikeListener.onAdCloseButtonClick(container, info)));
        container.addView(close, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP | Gravity.END));
    }

    public void prepare(ATNativeAdView container, ATNativePrepareInfo prepare) {
        for (View clickView : prepare.clickViews) {
            clickView.setOnClickListener(v -> main.post(() -> eventListener.onAdClicked(container, info)));
        }
        // Impression is answered at once on prepare, whether or not the container is on screen;
        // the SDK answers it when the ad is actually shown.
        main.post(() -> eventListener.onAdImpressed(container, info));
        resumeVideo();
    }

    public void pauseVideo() {
        videoPlaying = false;
    }

    public void resumeVideo() {
        if (!videoPlaying) {
            videoPlaying = true;
            main.post(() -> eventListener.onAdVideoStart(view));
        }
    }

    public void destory() {
        videoPlaying = false;
        if (view != null) {
            view.removeAllViews();
        }
    }
}
