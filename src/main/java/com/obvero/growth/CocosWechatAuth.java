/*
 * Exposes the WeChat login flow to Cocos script code as static string calls, passing the current
 * activity to GrowthWechatAuth each time and reporting a login start as "OK" or an error code.
 */
package com.obvero.growth;

import com.cocos.lib.GlobalObject;

public final class CocosWechatAuth {
    public static String authorize(String appId, String state, String expiresAt) {
        try {
            GrowthWechatAuth.authorize(GlobalObject.getActivity(), appId, state, Long.parseLong(expiresAt));
            return "OK";
        } catch (Exception exception) {
            final String message = exception.getMessage();
            // Messages without the WECHAT_ prefix, such as a failure to parse expiresAt, are all
            // reported as WECHAT_LAUNCH_FAILED.
            return message == null || !message.startsWith("WECHAT_") ? "WECHAT_LAUNCH_FAILED" : message;
        }
    }

    public static void cancel(String state) {
        GrowthWechatAuth.cancel(GlobalObject.getActivity(), state);
    }

    public static String takeResult(String state) {
        return GrowthWechatAuth.takeResult(GlobalObject.getActivity(), state);
    }
}
