/*
 * Launches the game, attaches the ad bridge and sets up the identifier helper, then runs the hot
 * update on a worker thread so that onCreate returns at once. Each progress text the update
 * reports is posted to a TextView laid over the content, because only the UI thread may change
 * views.
 */
package com.cocos.game;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cocos.lib.CocosActivity;
import com.cocos.lib.HotUpdate;
import com.obbezo.devicehelper.cnoaid.OaidHelper;

/**
 * The launcher: joins the ad bridge and the device identifiers, and runs the main package's hot
 * update on a worker thread, showing its progress over the content.
 */
public class AppActivity extends CocosActivity {
    /** The hot update's worker, so a host can wait for the update to end. */
    Thread update;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CocosTakuAdBridge.attach(this);
        OaidHelper.init(getApplication());
        TextView progress = new TextView(this);
        addContentView(progress, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        update = new Thread(() -> {
            try {
                HotUpdate.prepare(this, text -> runOnUiThread(() -> progress.setText(text)));
                // Reached only when prepare returns normally, so a failed update leaves the view
                // up with the exception's message.
                runOnUiThread(() -> ((ViewGroup) progress.getParent()).removeView(progress));
            } catch (Exception exception) {
                runOnUiThread(() -> progress.setText(exception.getMessage()));
            }
        }, "hot-update");
        update.start();
    }
}
