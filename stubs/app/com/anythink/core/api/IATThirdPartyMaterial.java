// Stand-in for the ad SDK's native ad material.
package com.anythink.core.api;

import android.view.View;

public interface IATThirdPartyMaterial {
    String getTitle();

    String getCallToActionText();

    View getAdMediaView();

    View getAdLogoView();
}
