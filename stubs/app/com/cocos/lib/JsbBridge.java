// Stand-in for the Cocos engine's JsbBridge. There is no script engine here, so a message meant for
// the script is handed to the log under the tag "JsbBridge", where the host reads it.
package com.cocos.lib;

import android.util.Log;

public final class JsbBridge {
    public static final String TAG = "JsbBridge";

    private JsbBridge() {}

    public static void sendToScript(String name, String message) {
        Log.i(TAG, name + " " + message);
    }
}
