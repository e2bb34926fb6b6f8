// Stand-in for the ad SDK's init listener.
package com.anythink.core.api;

public interface ATSDKInitListener {
    void onSuccess();

    void onFail(String reason);
}
