/*
 * Receives the WeChat SDK's login callback and checks it against the pending login kept in
 * WeChatLogin.pending preferences. If the checks pass, it posts the code, state and verifier to
 * the server's exchange or link endpoint. Every path ends in finishWith, which brings MainActivity
 * forward with an error or success extra and finishes this activity. The pending data is cleared
 * as soon as any response arrives.
 */
package net.dratevik.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import net.dratevik.app.MainActivity;
import net.dratevik.app.NativeApi;
import net.dratevik.app.WeChatLogin;

import org.json.JSONException;
import org.json.JSONObject;

public final class WXEntryActivity extends Activity implements IWXAPIEventHandler {
  /**
   * Holds the request that is in flight. Both finishWith and onDestroy close it and set it to
   * null.
   */
  private NativeApi client;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    handle(getIntent());
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Keeps getIntent in line with the callback that was just delivered to this reused instance.
    setIntent(intent);
    handle(intent);
  }

  private void handle(Intent intent) {
    String appId = WeChatLogin.pending(this).getString("appId", "");
    boolean handled = false;
    try {
      handled = intent != null && !appId.isEmpty() &&
          WXAPIFactory.createWXAPI(this, appId, true).handleIntent(intent, this);
    } catch (RuntimeException exception) { handled = false; }
    // Without a saved appId, or when the SDK rejects or throws on the intent, the user is sent
    // back with an error.
    if (!handled) finishWith("微信授权回调无效，请重新登录");
  }

  @Override public void onReq(BaseReq request) { finishWith("无法处理微信请求"); }

  @Override public void onResp(BaseResp response) {
    SharedPreferences pending = WeChatLogin.pending(this);
    String state = pending.getString("state", "");
    String verifier = pending.getString("verifier", "");
    boolean linking = pending.getBoolean("linking", false);
    long expires = pending.getLong("expiresAt", 0);
    // Clearing before any check means the saved state and verifier can be matched by one response
    // only, whether that response is valid or not.
    pending.edit().clear().apply();
    if (response.getType() != ConstantsAPI.COMMAND_SENDAUTH ||
        !(response instanceof SendAuth.Resp)) {
      finishWith("微信授权类型不正确");
      return;
    }
    SendAuth.Resp auth = (SendAuth.Resp) response;
    // A cancel is reported before the general check, so the user gets the specific message.
    if (response.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
      finishWith("已取消微信登录");
      return;
    }
    // An expiry that was never saved reads as 0, so the expiry check fails and the login is
    // refused.
    if (response.errCode != BaseResp.ErrCode.ERR_OK || state.isEmpty() ||
        !state.equals(auth.state) || verifier.isEmpty() ||
        expires < System.currentTimeMillis() || auth.code == null || auth.code.isEmpty()) {
      finishWith("微信授权未完成，请重试");
      return;
    }
    client = new NativeApi(this);
    // An empty error string means success. linking is passed on so that MainActivity receives the
    // matching success extra.
    client.post(linking ? "/api/auth/wechat-mobile/link" : "/api/auth/wechat-mobile/exchange",
        body(auth.code, state, verifier), null,
        (payload, error) -> finishWith(error == null ? "" : error, linking));
  }

  @Override protected void onDestroy() {
    // Closes the request if the activity is destroyed before the response arrives.
    if (client != null) { client.close(); client = null; }
    super.onDestroy();
  }

  private static JSONObject body(String code, String state, String verifier) {
    try {
      return new JSONObject().put("code", code).put("state", state)
          .put("verifier", verifier);
    } catch (JSONException exception) { throw new IllegalStateException(exception); }
  }

  private void finishWith(String error) { finishWith(error, false); }

  private void finishWith(String error, boolean linking) {
    if (client != null) { client.close(); client = null; }
    Intent main = new Intent(this, MainActivity.class);
    // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity is brought to the front and gets the
    // extras through onNewIntent instead of being recreated.
    main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    if (!error.isEmpty()) main.putExtra("wechat_login_error", error);
    else main.putExtra(linking ? "wechat_link_success" : "wechat_login_success", true);
    startActivity(main);
    finish();
  }
}
