// Stand-in for the ad SDK's entry point: init always succeeds, answered on the main looper.
package com.anythink.core.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class ATSDK {
    private ATSDK() {}

    public static void setNetworkLogDebug(boolean enabled) {
        Log.i("ATSDK", "network log debug " + enabled);
    }

    /**
     * Ids, key and config are ignored; the SDK needs them.
     */
    public static void init(Context context, String appId, String appKey, Object config,
                            ATSDKInitListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onSuccess);
    }

    public static void start() {
    }
}
