/*
 * Robolectric tests that drive MainActivity's account screens through App and check the results
 * against Backend. The helpers build on each other: openLogin goes through 我的 into the email
 * dialog, and openPhoneLogin and openReset start from there. typeCode reads the sent SMS code from
 * Backend's log, and account and openBinding create fresh accounts through the app's own API
 * client. Each test starts its own App and asserts on visible text, on the route and title, or on
 * backend state such as sessions and redeemed invites. weChatAnswer registers a WeChat package,
 * captures the app's request, and routes a built answer through WXEntryActivity back into
 * MainActivity.
 */
package net.dratevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dratevik.app.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.Backend;

/** The account jobs: email, invite, reset, phone and WeChat sign-in, account security, sign-out and 我的. */
@RunWith(StandInRunner.class)
public class AccountTest {
    /** A fresh mainland mobile number, so each test's account is its own. */
    static String phone() { return "139" + String.format("%08d", new Random().nextInt(100_000_000)); }

    /** Taps the enabled, clickable view showing exactly {@code text} (dialogs first), waiting for it. */
    static void press(App app, String text) {
        // A one-slot array lets the lambda hand the found view back out.
        View[] found = {null};
        // waitFor retries until the view appears, so a tap that follows async work does not fail
        // early.
        app.waitFor("an enabled \"" + text + "\"", () -> (found[0] = button(app, text)) != null);
        found[0].performClick();
        // Runs what the click posted to the main looper before the next step.
        app.idle();
    }

    private static View button(App app, String text) {
        // Searches roots from last to first, so a shown dialog wins over the activity's decor view
        // underneath it.
        for (int i = app.roots().size() - 1; i >= 0; i--) {
            View view = button(app.roots().get(i), text);
            if (view != null) return view;
        }
        return null;
    }

    private static View button(View view, String text) {
        // A view that is not visible hides its whole subtree from the search.
        if (view.getVisibility() != View.VISIBLE) return null;
        // Matches exact text only, so a disabled button or a label that merely contains the text
        // is skipped, unlike App.find.
        if (view instanceof TextView && view.isClickable() && view.isEnabled() && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** An account that exists but is not signed in here; returns its email (password "password123"). */
    static String account(App app) {
        String email = app.signUp();
        // The account stays on the backend, but the app forgets the session that signUp created.
        app.activity.api.clearSession();
        return email;
    }

    /** 我的 → 登录账户: the email dialog, with its config read. */
    static void openLogin(App app) {
        app.tap("我的");
        press(app, "登录账户");
        // Waiting for this title ensures the dialog is up before the caller types into it.
        app.see("欢迎回来");
    }

    /** From the email dialog into the phone dialog, its config read. */
    static void openPhoneLogin(App app) {
        openLogin(app);
        app.tap("使用手机号验证码登录");
        app.see("未注册的手机号验证后将自动创建账户");
    }

    /** Sends a code to {@code number} from the phone dialog and types the one the stand-in's log shows. */
    static void typeCode(App app, String number) {
        app.type("请输入手机号", number);
        press(app, "获取验证码");
        // Waits for the sent notice, so Backend.smsCode reads a code that has already been issued.
        app.see("5 分钟内有效");
        app.type("6 位验证码", Backend.smsCode(number));
    }

    @Test public void signsInWithEmailAndPassword() {
        App app = App.start();
        String email = account(app);
        openLogin(app);
        app.type("请输入邮箱地址", email);
        // type returns the field, so its masking can be checked directly.
        android.widget.EditText password = app.type("请输入密码", "password123");
        // The password is masked until 显示 shows it.
        assertTrue(password.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod);
        app.tapDescribed("显示密码");
        // A null transformation means the password shows in plain text.
        assertNull(password.getTransformationMethod());
        app.see("隐藏");
        press(app, "登录");
        // Success is judged by the dialog's title disappearing, not by any new text.
        app.waitFor("the dialog to close", () -> !app.shows("欢迎回来"));
        app.see("测试用户");
        app.see(email);
        app.see("退出登录");
        // The two balance figures that 我的 shows for a newly signed-up account.
        app.see("5000");
        app.see("300");
    }

    @Test public void emailSignInNamesEachMistake() {
        App app = App.start();
        String email = account(app);
        openLogin(app);
        // The mistakes are tried in order: a malformed email, then a missing password, then a
        // wrong password that only the server can refuse.
        app.type("请输入邮箱地址", "not-an-email");
        press(app, "登录");
        app.see("请填写有效邮箱");
        app.type("请输入邮箱地址", email);
        press(app, "登录");
        app.see("请输入密码");
        app.type("请输入密码", "wrong-password");
        press(app, "登录");
        // The server's English refusal reaches the screen unchanged.
        app.see("Invalid email or password");
    }

    @Test public void createsAnAccountWithARequiredInviteCode() {
        // A random code, so runs never share an invite that is already redeemed.
        String code = "INV" + Backend.hex(4);
        InfoTest.with("standin.inviteCodes", code, () -> {
            App app = App.start();
            openLogin(app);
            app.tap("注册新账户");
            app.see("让灵感拥有自己的声音");
            String email = "n" + Backend.hex(4) + "@example.com";
            app.type("怎么称呼你", "新创作者");
            app.type("请输入邮箱地址", email);
            app.type("至少 8 位密码", "password123");
            app.type("邀请码", code);
            // press is used because 创建账户 must be enabled and clickable, not merely shown.
            press(app, "创建账户");
            app.waitFor("the dialog to close", () -> !app.shows("让灵感拥有自己的声音"));
            app.see("新创作者");
            app.see(email);
            // Backend confirms that the sign-up consumed the code.
            assertTrue("the invite is redeemed", Backend.inviteUsed(code));
        });
    }

    @Test public void signUpNamesAShortPasswordAndAMissingInviteCode() {
        InfoTest.with("standin.inviteCodes", "INV" + Backend.hex(4), () -> {
            App app = App.start();
            openLogin(app);
            app.tap("注册新账户");
            app.type("请输入邮箱地址", "n" + Backend.hex(4) + "@example.com");
            app.type("至少 8 位密码", "short");
            press(app, "创建账户");
            // The short password is reported before the missing invite code is.
            app.see("密码至少需要 8 位");
            app.type("至少 8 位密码", "password123");
            press(app, "创建账户");
            app.see("请填写邀请码");
        });
    }

    static void openReset(App app) {
        openLogin(app);
        app.tap("忘记密码？");
        app.see("通过邮箱重置你的密码");
    }

    @Test public void requestsAPasswordReset() {
        App app = App.start();
        String email = account(app);
        openReset(app);
        app.type("请输入邮箱地址", email);
        press(app, "发送重置邮件");
        app.see("请检查收件箱");
        // After sending, the button is gone, so this dialog cannot send the request twice.
        assertFalse("the request cannot be resent", app.shows("发送重置邮件"));
    }

    @Test public void passwordResetRefusesABadEmail() {
        App app = App.start();
        openReset(app);
        app.type("请输入邮箱地址", "bad-address");
        press(app, "发送重置邮件");
        app.see("请填写有效邮箱");
    }

    @Test public void signsInWithPhoneAndSmsCode() {
        App app = App.start();
        openPhoneLogin(app);
        String number = phone();
        typeCode(app, number);
        press(app, "登录 / 注册");
        // Both phone-dialog texts must be gone, which shows the dialog has closed.
        app.waitFor("the dialog to close", () -> !app.shows("未注册的手机号") && !app.shows("6 位验证码"));
        // A new phone account is named 用户 plus the last four digits, for example 13912345678 gives
        // 用户5678.
        app.see("用户" + number.substring(7));
        app.see("已登录 · 网站与 App 权益通用");
    }

    @Test public void phoneLoginNamesEachMistake() {
        App app = App.start();
        openPhoneLogin(app);
        app.type("请输入手机号", "12345678901");
        press(app, "获取验证码");
        app.see("请输入有效的中国大陆手机号");
        app.type("请输入手机号", phone());
        // A three-digit code is refused with the length message. 000000 has the right length, so
        // the server's English refusal appears instead.
        app.type("6 位验证码", "123");
        press(app, "登录 / 注册");
        app.see("请输入 6 位验证码");
        app.type("6 位验证码", "000000");
        press(app, "登录 / 注册");
        app.see("Invalid verification code");
    }

    @Test public void weChatLoginAsksForTheWeChatApp() {
        App app = App.start();
        openPhoneLogin(app);
        // No WeChat package is installed in this test, so the app asks for one.
        press(app, "微信快捷登录");
        app.see("请先安装微信，再使用微信登录");
    }

    /** WeChat as installed (its package signed as the SDK expects), then its answer to the sent request, handed to WXEntryActivity as WeChat hands it. */
    static Intent weChatAnswer(App app, int errCode) throws Exception {
        // ISO-8859-1 maps each byte to one char, so the regex can search the class file's raw
        // bytes for a long hex run.
        String sdk = new String(WXAPIFactory.class.getResourceAsStream("WXApiImplComm.class").readAllBytes(), StandardCharsets.ISO_8859_1);
        Matcher certificate = Pattern.compile("308202[0-9a-f]{600,}").matcher(sdk);
        // Fails the test early if no such run is found.
        assertTrue(certificate.find());
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[]{new Signature(certificate.group())};
        // Registered with the shadow package manager, so the app sees WeChat as installed.
        shadowOf(app.activity.getPackageManager()).installPackage(wechat);
        openPhoneLogin(app);
        press(app, "微信快捷登录");
        Intent[] sent = {null};
        // The app's request goes out as a started activity aimed at the WeChat package.
        app.waitFor("the request to WeChat", () -> (sent[0] = shadowOf(app.activity).getNextStartedActivity()) != null);
        assertEquals("com.tencent.mm", sent[0].getComponent().getPackageName());
        // Rebuilt from the extras to check the scope and reuse the request's state.
        SendAuth.Req request = new SendAuth.Req(sent[0].getExtras());
        assertEquals("snsapi_userinfo", request.scope);

        SendAuth.Resp answer = new SendAuth.Resp();
        answer.errCode = errCode;
        // The answer echoes the request's state unchanged.
        answer.state = request.state;
        // Only a success carries a code; the random hex keeps it distinct per test.
        answer.code = errCode == BaseResp.ErrCode.ERR_OK ? "wxcode-" + Backend.hex(6) : null;
        Bundle extras = new Bundle();
        answer.toBundle(extras);
        String content = "weixin://sendresp?appid=" + sent[0].getStringExtra("_mmessage_appPackage");
        int version = com.tencent.mm.opensdk.constants.Build.SDK_INT;
        // Besides the answer's bundle, the intent carries the message fields the SDK reads on
        // delivery, with the checksum from the SDK's own helper.
        Intent intent = new Intent(app.activity, WXEntryActivity.class).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content).putExtra("_mmessage_sdkVersion", version)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, version, "com.tencent.mm"));
        ActivityController<WXEntryActivity> entry = Robolectric.buildActivity(WXEntryActivity.class, intent).create();
        // WXEntryActivity finishes once it has handled the answer.
        app.waitFor("WXEntryActivity to finish", () -> entry.get().isFinishing());
        // WXEntryActivity passes the result on by starting MainActivity. newIntent delivers that
        // intent to the running activity, as Android does.
        Intent back = shadowOf(entry.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        app.controller.newIntent(back);
        app.idle();
        return back;
    }

    @Test public void signsInWithWeChat() throws Exception {
        App app = App.start();
        Intent back = weChatAnswer(app, BaseResp.ErrCode.ERR_OK);
        // The extra MainActivity receives marks this as a successful sign-in.
        assertTrue(back.getBooleanExtra("wechat_login_success", false));
        app.see("微信用户");
        app.see("已登录 · 网站与 App 权益通用");
        app.see("退出登录");
    }

    @Test public void cancelledWeChatAnswerSaysSo() throws Exception {
        App app = App.start();
        weChatAnswer(app, BaseResp.ErrCode.ERR_USER_CANCEL);
        app.see("已取消微信登录");
    }

    /** A new account's 我的 → 账号与安全 (no phone yet) → 验证手机号: the phone dialog in binding mode. */
    static void openBinding(App app) {
        app.signUp();
        app.tap("我的");
        app.tapDescribed("账号与安全");
        // A new account has no phone yet, so the placeholder text shows.
        app.see("手机号：暂未读取到");
        press(app, "验证手机号");
        app.see("验证后绑定到当前账号");
    }

    @Test public void bindsAPhoneInAccountSecurity() {
        App app = App.start();
        openBinding(app);
        String number = phone();
        typeCode(app, number);
        press(app, "验证并绑定");
        // The bound number is masked as its first three digits, four stars and last four, for
        // example 13912345678 shows as 139****5678.
        app.see("手机号：" + number.substring(0, 3) + "****" + number.substring(7));
        // Once a phone is bound, the action reads 更换手机号 and reopens the same binding dialog.
        press(app, "更换手机号");
        app.see("验证后绑定到当前账号");
    }

    @Test public void accountSecurityRefusesAnInvalidPhone() {
        App app = App.start();
        openBinding(app);
        app.type("请输入手机号", "10000000000");
        press(app, "获取验证码");
        app.see("请输入有效的中国大陆手机号");
    }

    @Test public void signsOut() {
        App app = App.start();
        String email = app.signUp();
        app.tap("我的");
        app.see(email);
        app.tapDescribed("退出登录");
        press(app, "退出");
        app.see("登录，开启声音创作");
        app.see("登录账户");
        // The backend keeps no session for the account after sign-out.
        assertEquals(0, Backend.sessions(email));
        JSONObject[] session = {null};
        // A get-session call through the app's own client shows the client is signed out too: the
        // reply has no user.
        app.activity.api.get("/api/auth/get-session", (result, error) -> session[0] = result);
        app.waitFor("get-session", () -> session[0] != null);
        assertNull(session[0].optJSONObject("user"));
    }

    @Test public void mineShowsTheAccountBalancesAndEachToolShortcut() {
        App app = App.start();
        String email = app.signUp();
        app.tap("我的");
        app.see("测试用户");
        app.see(email);
        app.see("5000");
        app.see("300");
        // Each row gives a shortcut's label, the route it must open, and the expected title, or
        // null when the title is not checked. Titles come from the policy classes the app uses.
        String[][] shortcuts = {
                {"AI 配音", "compose", "创作配音"}, {"声音克隆", "clone", "声音克隆"}, {"AI 翻唱", "toolbox", NativeToolPolicy.label("cover")},
                {"声音设计", "voice_design", null}, {"人声分离", "toolbox", NativeToolPolicy.label("separation")},
                {"AI 生图", "ai_form", AiCreationPolicy.label("image")}, {"AI 生视频", "ai_form", AiCreationPolicy.label("video")},
                {"AI 数字人", "ai_form", AiCreationPolicy.label("avatar")}, {"AI 音乐", "ai_form", AiCreationPolicy.label("music")},
                {"AI 爆款复刻", "toolbox", NativeToolPolicy.label("replica")}, {"视频反推", "toolbox", NativeToolPolicy.label("prompt")},
                {"视频提取", "toolbox", NativeToolPolicy.label("extract")}, {"音频降噪", "toolbox", NativeToolPolicy.label("denoise")}};
        for (String[] shortcut : shortcuts) {
            // Shortcut rows show their label followed by " ›".
            press(app, shortcut[0] + " ›");
            assertEquals(shortcut[0], shortcut[1], app.activity.route);
            if (shortcut[2] != null) assertEquals(shortcut[0], shortcut[2], app.activity.title.getText().toString());
            // mine() returns straight to 我的, and 测试用户 confirms it is shown before the next row is
            // tapped.
            app.activity.mine();
            app.see("测试用户");
        }
    }
}
