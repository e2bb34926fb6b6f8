// Stand-in for the Cocos engine's CocosActivity: the engine itself (renderer, script host) is not
// part of this project. It only registers the running activity with GlobalObject, as the engine does.
package com.cocos.lib;

import android.app.Activity;
import android.os.Bundle;

public class CocosActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalObject.setActivity(this);
    }
}
