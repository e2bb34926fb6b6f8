// Stand-in for the Cocos engine's GlobalObject: holds the activity that CocosActivity registers.
package com.cocos.lib;

import android.app.Activity;

public final class GlobalObject {
    private static Activity activity;

    private GlobalObject() {}

    public static void setActivity(Activity value) {
        activity = value;
    }

    public static Activity getActivity() {
        return activity;
    }
}
