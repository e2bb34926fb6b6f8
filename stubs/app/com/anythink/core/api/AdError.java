// Stand-in for the ad SDK's AdError.
package com.anythink.core.api;

public class AdError {
    private final String code;
    private final String message;

    public AdError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    /**
     * Unlike the SDK's AdError, which reports the ad network's own error code, this stub gives
     * none.
     */
    public String getPlatformCode() {
        return "";
    }

    public String getFullErrorInfo() {
        return "code:" + code + ", desc:" + message;
    }
}
