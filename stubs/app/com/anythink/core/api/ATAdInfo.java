// Stand-in for the ad SDK's ATAdInfo: what the stand-in knows of one shown ad.
package com.anythink.core.api;

import java.util.UUID;

public class ATAdInfo {
    private final String placementId;
    private final String showId = UUID.randomUUID().toString();

    public ATAdInfo(String placementId) {
        this.placementId = placementId;
    }

    public int getNetworkFirmId() {
        return 0;
    }

    public String getNetworkName() {
        return "stand-in";
    }

    public String getAdsourceId() {
        return placementId;
    }

    public String getNetworkPlacementId() {
        return placementId;
    }

    public String getRequestId() {
        return showId;
    }

    public String getTpBidId() {
        return "";
    }

    public boolean isHeaderBiddingAdsource() {
        return false;
    }

    public String getShowId() {
        return showId;
    }

    /**
     * Always 0 here, while the SDK reports the shown ad's eCPM.
     */
    public double getEcpm() {
        return 0;
    }

    public String getCurrency() {
        return "CNY";
    }

    public Double getPublisherRevenue() {
        return 0.0;
    }
}
