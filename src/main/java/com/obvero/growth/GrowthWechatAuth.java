/*
 * Runs one pending WeChat login at a time and keeps its state in a private SharedPreferences file,
 * so the state survives the round trip through the WeChat app. authorize validates its input,
 * records the app id, state and expiry, then sends the auth request on the UI thread.
 * handleResponse, or a launch failure, stores one result JSON through postResult, and takeResult
 * polls for it and clears it. The public methods and postResult synchronize on the class, and
 * commit writes synchronously, so later calls read the updated record.
 */
package com.obvero.growth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public final class GrowthWechatAuth {
    public static synchronized void authorize(
            final Activity activity,
            final String appId,
            final String state,
            long expiresAt
    ) {
        if (activity == null) {
            throw new IllegalStateException("WECHAT_ACTIVITY_UNAVAILABLE");
        }
        // Expiry is in epoch seconds: if now is 1000, then 1000 is rejected and 1001 is accepted.
        // The app id must be "wx" plus 16 hex digits, and the state must be 16 to 64 letters,
        // digits, underscores or hyphens.
        if (!appId.matches("wx[0-9a-fA-F]{16}")
                || !state.matches("[A-Za-z0-9_-]{16,64}")
                || expiresAt <= System.currentTimeMillis() / 1000L) {
            throw new IllegalArgumentException("WECHAT_AUTH_ARGUMENT_INVALID");
        }
        final SharedPreferences preferences = preferences(activity);
        // A login counts as busy while its expiry is still ahead and no result has been stored; an
        // expired or finished login may be replaced.
        if (preferences.getLong("expires_at", 0L) > System.currentTimeMillis() / 1000L
                && !preferences.contains("result")) {
            throw new IllegalStateException("WECHAT_AUTH_BUSY");
        }
        // clear drops any earlier result before the new record is written, so an old result can
        // never answer the new state.
        preferences.edit()
                .clear()
                .putString("app_id", appId)
                .putString("state", state)
                .putLong("expires_at", expiresAt)
                .commit();
        // authorize has already returned when this runs, so a missing app or a failed send reaches
        // the caller only as a stored result.
        activity.runOnUiThread(() -> {
            try {
                final IWXAPI api = createApi(activity);
                if (api == null || !api.isWXAppInstalled()) {
                    postResult(activity, state, "", "WECHAT_NOT_INSTALLED");
                    return;
                }
                final SendAuth.Req request = new SendAuth.Req();
                request.scope = "snsapi_userinfo";
                request.state = state;
                if (!api.sendReq(request)) {
                    postResult(activity, state, "", "WECHAT_LAUNCH_FAILED");
                }
            } catch (Exception ignored) {
                postResult(activity, state, "", "WECHAT_LAUNCH_FAILED");
            }
        });
    }

    /**
     * Reads the app id that authorize saved; it returns null once cancel or takeResult has cleared
     * the file.
     */
    static IWXAPI createApi(Context context) {
        final String appId = preferences(context).getString("app_id", "");
        if (appId.isEmpty()) {
            return null;
        }
        final IWXAPI api = WXAPIFactory.createWXAPI(context, appId, true);
        api.registerApp(appId);
        return api;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("growth_wechat_auth_v1", Context.MODE_PRIVATE);
    }

    public static synchronized void cancel(Context context, String state) {
        // The record is cleared only when the state matches, so cancelling an old login cannot
        // wipe a newer one.
        if (state.equals(preferences(context).getString("state", ""))) {
            preferences(context).edit().clear().commit();
        }
    }

    private static synchronized void postResult(
            Context context,
            String state,
            String code,
            String error
    ) {
        final SharedPreferences preferences = preferences(context);
        // The first stored result wins; later results, results for another state and results after
        // expiry are dropped.
        if (!state.equals(preferences.getString("state", ""))
                || preferences.contains("result")
                || preferences.getLong("expires_at", 0L) <= System.currentTimeMillis() / 1000L) {
            return;
        }
        try {
            final JSONObject result = new JSONObject();
            result.put("state", state);
            result.put("code", code);
            result.put("error", error);
            // If building or saving fails, nothing is stored, and takeResult returns empty until
            // expiry clears the record.
            preferences.edit().putString("result", result.toString()).commit();
        } catch (Exception ignored) {
        }
    }

    public static synchronized void handleResponse(Context context, BaseResp response) {
        if (!(response instanceof SendAuth.Resp)) {
            return;
        }
        final SendAuth.Resp authResponse = (SendAuth.Resp) response;
        final String state = preferences(context).getString("state", "");
        // Responses that arrive when no login is pending, or that carry a different state, are
        // ignored.
        if (state.isEmpty() || !state.equals(authResponse.state)) {
            return;
        }
        // Success gives an empty error, user cancel and denial get their own codes, and every
        // other SDK code maps to WECHAT_AUTH_FAILED.
        final String error = authResponse.errCode == BaseResp.ErrCode.ERR_OK
                ? ""
                : authResponse.errCode == BaseResp.ErrCode.ERR_USER_CANCEL
                        ? "WECHAT_AUTH_CANCELLED"
                        : authResponse.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED
                                ? "WECHAT_AUTH_DENIED"
                                : "WECHAT_AUTH_FAILED";
        postResult(
                context,
                state,
                authResponse.code == null ? "" : authResponse.code,
                error
        );
    }

    /**
     * Returns the stored JSON one time only; an empty string means the login is still pending, has
     * expired, or belongs to another state.
     */
    public static synchronized String takeResult(Context context, String state) {
        final SharedPreferences preferences = preferences(context);
        if (!state.equals(preferences.getString("state", ""))) {
            return "";
        }
        final String result = preferences.getString("result", "");
        // The record is cleared once a result has been taken or once it has expired. For example,
        // an expired login with no result returns "" and frees the slot for a new authorize.
        if (!result.isEmpty()
                || preferences.getLong("expires_at", 0L) <= System.currentTimeMillis() / 1000L) {
            preferences.edit().clear().commit();
        }
        return result;
    }
}
