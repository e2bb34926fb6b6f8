// Stand-in for the ad SDK's native prepare info: the views the app registers for one ad.
package com.anythink.nativead.api;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ATNativePrepareInfo {
    List<View> clickViews = new ArrayList<>();

    /**
     * Ignored, as are other view setters; the SDK keeps them.
     */
    public void setParentView(View view) {
    }

    public void setMainImageView(View view) {
    }

    public void setAdLogoView(View view) {
    }

    public void setTitleView(View view) {
    }

    public void setCtaView(View view) {
    }

    public void setAdFromView(View view) {
    }

    public void setClickViewList(List<View> views) {
        clickViews = views;
    }
}
