/*
 * Tests CocosWechatAuth and the entry activity that WeChat opens. The script side calls authorize
 * off the main thread and later collects the outcome with takeResult, which returns a JSON object
 * holding state, code and error, or "" when there is nothing to take. Some outcomes are posted to
 * the main looper, so tests drain it with Host.idle before reading them. GrowthWXEntryActivity is
 * reached through the alias com.cocos.game.wxapi.WXEntryActivity. It hands onResp answers over for
 * the one pending state, and expiry and cancel clear that state.
 */
package com.obvero.growth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.cocos.game.AppActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class GrowthWechatAuthTest {
    /**
     * "wx" followed by 16 hex digits. The test at 261 shows that a shorter id such as "wx0123" is
     * refused, and likewise a state as short as "short".
     */
    private static final String APP_ID = "wx0123456789abcdef";
    private static final String STATE = "state-0123456789abcdef";
    /**
     * An expiry 600 seconds ahead, in epoch seconds, passed as a string because authorize takes
     * its expiry as text.
     */
    private final String later = String.valueOf(System.currentTimeMillis() / 1000 + 600);
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Starts an AppActivity before each test, so one is running whenever authorize is called.
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    /** Runs a call as the script does: off the main thread. */
    private static String fromScript(Callable<String> call) throws Exception {
        // get blocks until the call has finished on the other thread and rethrows any exception it
        // threw, wrapped in an ExecutionException.
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    private static SendAuth.Resp answer(String state, int errCode, String code) {
        SendAuth.Resp response = new SendAuth.Resp();
        response.state = state;
        response.errCode = errCode;
        response.code = code;
        return response;
    }

    /** Opens the entry activity as WeChat does, through the exported alias. */
    private GrowthWXEntryActivity openEntry() {
        // The alias must resolve to GrowthWXEntryActivity as its target. The activity must also
        // finish during create, because onResp is then called on it directly.
        Intent intent = new Intent().setClassName(context, "com.cocos.game.wxapi.WXEntryActivity");
        assertEquals(GrowthWXEntryActivity.class.getName(),
            context.getPackageManager().resolveActivity(intent, 0).activityInfo.targetActivity);
        GrowthWXEntryActivity entry = Robolectric.buildActivity(GrowthWXEntryActivity.class, intent).create().get();
        assertTrue(entry.isFinishing());
        return entry;
    }

    @Test
    public void signInEndsInNotInstalledOnce() throws Exception {
        // No WeChat app is present under Robolectric. The outcome is not there until the main
        // looper runs, and it can be taken only once: the third read gives "".
        assertEquals("OK", fromScript(() -> CocosWechatAuth.authorize(APP_ID, STATE, later)));
        assertEquals("", CocosWechatAuth.takeResult(STATE));
        Host.idle();
        JSONObject result = new JSONObject(CocosWechatAuth.takeResult(STATE));
        assertEquals(STATE, result.getString("state"));
        assertEquals("WECHAT_NOT_INSTALLED", result.getString("error"));
        assertEquals("", CocosWechatAuth.takeResult(STATE));
    }

    @Test
    public void argumentsAreCheckedAndOneAttemptRunsAtATime() throws Exception {
        // An app id that is too short, a state that is too short, or an expiry already in the past
        // (epoch second 1) is refused. An expiry that is not a number gives WECHAT_LAUNCH_FAILED
        // instead.
        assertEquals("WECHAT_AUTH_ARGUMENT_INVALID", CocosWechatAuth.authorize("wx0123", STATE, later));
        assertEquals("WECHAT_AUTH_ARGUMENT_INVALID", CocosWechatAuth.authorize(APP_ID, "short", later));
        assertEquals("WECHAT_AUTH_ARGUMENT_INVALID", CocosWechatAuth.authorize(APP_ID, STATE, "1"));
        assertEquals("WECHAT_LAUNCH_FAILED", CocosWechatAuth.authorize(APP_ID, STATE, "soon"));
        assertEquals("OK", fromScript(() -> CocosWechatAuth.authorize(APP_ID, STATE, later)));
        // While STATE is pending, an attempt with another state is busy. cancel frees the slot, so
        // the same attempt then succeeds.
        assertEquals("WECHAT_AUTH_BUSY", fromScript(() -> CocosWechatAuth.authorize(APP_ID, STATE + "2", later)));
        CocosWechatAuth.cancel(STATE);
        assertEquals("OK", fromScript(() -> CocosWechatAuth.authorize(APP_ID, STATE + "2", later)));
    }

    @Test
    public void entryActivityStoresTheFirstAnswerForThePendingState() throws Exception {
        assertEquals("OK", fromScript(() -> CocosWechatAuth.authorize(APP_ID, STATE, later)));
        GrowthWXEntryActivity entry = openEntry();
        // An answer for another state is ignored. The first answer for STATE is stored, and the
        // later cancel answer does not replace it.
        entry.onResp(answer("another-state-0123456789", BaseResp.ErrCode.ERR_OK, "wrong"));
        entry.onResp(answer(STATE, BaseResp.ErrCode.ERR_OK, "c0de"));
        entry.onResp(answer(STATE, BaseResp.ErrCode.ERR_USER_CANCEL, null));
        Host.idle();
        JSONObject result = new JSONObject(CocosWechatAuth.takeResult(STATE));
        assertEquals("c0de", result.getString("code"));
        assertEquals("", result.getString("error"));

        int[] codes = {BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED};
        String[] errors = {"WECHAT_AUTH_CANCELLED", "WECHAT_AUTH_DENIED"};
        // Maps each WeChat error code to its error name. Here the result is read without
        // Host.idle, so onResp stores it at once.
        for (int i = 0; i < codes.length; i++) {
            assertEquals("OK", fromScript(() -> CocosWechatAuth.authorize(APP_ID, STATE, later)));
            openEntry().onResp(answer(STATE, codes[i], null));
            assertEquals(errors[i], new JSONObject(CocosWechatAuth.takeResult(STATE)).getString("error"));
        }
    }

    @Test
    public void expiredAttemptYieldsNothingAndIsCleared() throws Exception {
        long soon = System.currentTimeMillis() / 1000 + 1;
        assertEquals("OK", fromScript(() -> CocosWechatAuth.authorize(APP_ID, STATE, String.valueOf(soon))));
        while (System.currentTimeMillis() / 1000 <= soon) Thread.sleep(50);
        openEntry().onResp(answer(STATE, BaseResp.ErrCode.ERR_OK, "late"));
        assertEquals("", CocosWechatAuth.takeResult(STATE));
        // The late answer leaves no result, and the preferences file "growth_wechat_auth_v1" is
        // left empty, so the expired attempt has been removed from it.
        assertTrue(context.getSharedPreferences("growth_wechat_auth_v1", Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
