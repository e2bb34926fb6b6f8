/*
 * Receives the intents the WeChat app sends back and hands them to the SDK, with this activity as
 * the event handler. Auth responses go to GrowthWechatAuth, which stores them for polling. The
 * activity shows nothing and always closes itself.
 */
package com.obvero.growth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class GrowthWXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * createApi gives null when no login has stored an app id, and the intent is then dropped;
     * finish runs even if handling throws.
     */
    private void dispatchWxIntent(Intent intent) {
        try {
            final IWXAPI wxapi = GrowthWechatAuth.createApi(this);
            if (wxapi != null) {
                wxapi.handleIntent(intent, this);
            }
        } catch (RuntimeException ignored) {
        } finally {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dispatchWxIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        dispatchWxIntent(intent);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp response) {
        GrowthWechatAuth.handleResponse(this, response);
        finish();
    }
}
