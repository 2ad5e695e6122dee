/*
 * Validates the login parameters, checks that WeChat is installed, records the pending login in
 * private preferences and sends an authorization request carrying the state value. Each failure
 * reaches onError as a user-facing message.
 */
package net.dratevik.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Starts the WeChat login. The pending login is stored before handing off
 * to WeChat and cleared again if WeChat cannot be opened.
 */
public final class WeChatLogin {
    private static final String PREFS = "wechat_login_pending";

    private WeChatLogin() {}

    public static void begin(
            Activity activity,
            JSONObject parameters,
            boolean linking,
            Consumer<String> onError
    ) {
        String appId = parameters.optString("appId");
        String state = parameters.optString("state");
        String verifier = parameters.optString("verifier");
        // appId must be "wx" plus 16 letters or digits, and state and verifier must each be 32
        // lowercase hex characters; any mismatch stops before WeChat is contacted.
        if (!appId.matches("wx[0-9A-Za-z]{16}") || !state.matches("[0-9a-f]{32}")
                || !verifier.matches("[0-9a-f]{32}")) {
            onError.accept("微信登录暂不可用，请稍后重试");
            return;
        }

        IWXAPI api = WXAPIFactory.createWXAPI(activity, appId, true);
        if (!api.isWXAppInstalled()) {
            onError.accept("请先安装微信，再使用微信登录");
            return;
        }
        api.registerApp(appId);
        // Written before sendReq so the record exists when WeChat returns; expiresAt is now plus
        // 300000 ms, five minutes.
        activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).edit()
                .putString("appId", appId)
                .putString("state", state)
                .putString("verifier", verifier)
                .putBoolean("linking", linking)
                .putLong("expiresAt", System.currentTimeMillis() + 5 * 60_000L)
                .apply();

        SendAuth.Req request = new SendAuth.Req();
        request.scope = "snsapi_userinfo";
        request.state = state;
        if (!api.sendReq(request)) {
            activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).edit()
                    .clear().apply();
            onError.accept("未能打开微信，请检查微信安装状态");
        }
    }

    /**
     * Opens the same preference file, so callers can read or clear the stored appId, state,
     * verifier, linking flag and expiry.
     */
    public static SharedPreferences pending(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

}
