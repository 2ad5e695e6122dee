/*
 * Shows a modal dialog that signs the user in by SMS one-time code, or links a phone number to an
 * existing session when one is given. The constructor builds and shows the form, then fetches the
 * public config. The flags configLoaded, configLoading, enabled and busy, together with the resend
 * deadline, are shared state; controls() turns them into button enablement and labels after every
 * change. Sending posts the number and starts a 60-second cooldown. Verifying posts the number and
 * code, through the owner session when linking, and on success dismisses the dialog and runs the
 * continuation. A static weak reference to the showing instance lets result() route WeChat
 * outcomes from an Intent back into the dialog.
 */
package net.dratevik.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

final class NativePhoneLogin {
    /**
     * Points at the dialog currently showing so result() can reach it. Because the reference is
     * weak, it does not keep a dismissed dialog reachable. The dismiss listener clears it only if
     * it still points to that instance, so an older dialog closing leaves a newer one registered.
     */
    private static WeakReference<NativePhoneLogin> active =
            new WeakReference<>(null);

    private final MainActivity activity;
    private final Runnable next;
    private final AlertDialog dialog;
    private final EditText phone;
    private final EditText code;
    private final TextView send;
    private final TextView status;
    private final TextView login;
    private final TextView wechat;
    /**
     * Non-null only in link mode. It is passed to postForSession when verifying.
     */
    private final JSONObject ownerSession;
    private final boolean linking;
    private CountDownTimer timer;
    private boolean enabled;
    private boolean busy;
    private boolean configLoaded;
    private boolean configLoading;
    /**
     * Elapsed-realtime deadline, in milliseconds, before which another code cannot be requested.
     * Zero means no code has been sent yet, which controls() uses to pick the first button label.
     */
    private long resendAt;

    /**
     * Login mode. The new instance registers itself in active, so the caller keeps no reference to
     * it.
     */
    static void show(MainActivity activity, Runnable next) {
        new NativePhoneLogin(activity, next, null);
    }

    /**
     * Link mode. The WeChat and email options are not added, the title and button text change, and
     * verify adds updatePhoneNumber to the payload.
     */
    static void bind(
            MainActivity activity, JSONObject session, Runnable next
    ) {
        new NativePhoneLogin(activity, next, session);
    }

    private NativePhoneLogin(
            MainActivity activity, Runnable next, JSONObject ownerSession
    ) {
        this.ownerSession = ownerSession;
        linking = ownerSession != null;
        this.activity = activity;
        this.next = next;
        NativeUi ui = activity.ui;
        LinearLayout root = ui.column();
        root.setPadding(ui.d(20), ui.d(16), ui.d(20), ui.d(12));
        LinearLayout title = ui.row();
        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.ic_dratevik);
        title.addView(logo, new LinearLayout.LayoutParams(
                ui.d(30), ui.d(30)));
        title.addView(ui.text(linking ? "  绑定手机号" : "  欢迎回来",
                19, NativeUi.INK, true), new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The listener here does nothing because the dialog does not exist yet. The real dismiss
        // listener is attached once the dialog has been created.
        TextView close = ui.button("×", false, () -> { });
        close.setContentDescription("关闭登录");
        title.addView(close, new LinearLayout.LayoutParams(
                ui.d(44), ui.d(44)));
        root.addView(title);
        ui.space(root, 8);
        TextView hint = ui.text("用声音，继续你的创作", 12,
                NativeUi.MUTED, false);
        root.addView(hint);
        ui.space(root, 16);

        root.addView(ui.text("手机号", 11, NativeUi.MUTED, true));
        ui.space(root, 5);
        phone = field("请输入手机号", InputType.TYPE_CLASS_PHONE);
        // Caps typing at the 11 digits that valid() requires.
        phone.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(11)
        });
        root.addView(phone, new LinearLayout.LayoutParams(
                -1, ui.d(46)));
        ui.space(root, 12);
        root.addView(ui.text("短信验证码", 11, NativeUi.MUTED, true));
        ui.space(root, 5);
        LinearLayout codeRow = ui.row();
        code = field("6 位验证码", InputType.TYPE_CLASS_NUMBER);
        code.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(6)
        });
        codeRow.addView(code, new LinearLayout.LayoutParams(
                0, ui.d(46), 1));
        send = ui.button("获取验证码", false, this::send);
        codeRow.addView(send, new LinearLayout.LayoutParams(
                ui.d(112), ui.d(46)));
        root.addView(codeRow);
        ui.space(root, 8);
        status = ui.text("正在读取登录方式…", 12, NativeUi.MUTED,
                false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(status);
        ui.space(root, 10);
        login = ui.button(linking ? "验证并绑定" : "登录 / 注册",
                true, this::verify);
        root.addView(login, new LinearLayout.LayoutParams(
                -1, ui.d(46)));
        ui.space(root, 8);
        wechat = ui.button("微信快捷登录", false, this::wechat);
        if (!linking) {
            root.addView(wechat, new LinearLayout.LayoutParams(
                    -1, ui.d(44)));
        }
        // Dismisses this dialog first, then hands the same continuation to the email flow.
        TextView email = ui.button("使用邮箱登录", false, () -> {
            dialogDismiss();
            NativeAuth.email(activity, next);
        });
        if (!linking) {
            root.addView(email, new LinearLayout.LayoutParams(
                    -1, ui.d(44)));
        }
        // Keep the form no taller than the screen so it scrolls instead.
        ScrollView scroll = new ScrollView(activity) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                // The cap is the screen height minus 88dp, so a 640dp-tall screen gives 552dp.
                // When the parent reports a size of 0, the cap is used alone. AT_MOST still lets a
                // shorter form wrap its content.
                int max = ui.d(activity.getResources().getConfiguration()
                        .screenHeightDp - 88);
                int available = MeasureSpec.getSize(heightSpec);
                if (available <= 0) available = max;
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(
                        Math.min(max, available),
                        MeasureSpec.AT_MOST));
            }
        };
        scroll.addView(root);
        root.setFocusableInTouchMode(true);
        root.requestFocus();
        dialog = new AlertDialog.Builder(activity).setView(scroll).create();
        close.setOnClickListener(v -> dialog.dismiss());
        // Stops any running countdown and clears the typed code.
        dialog.setOnDismissListener(d -> {
            if (timer != null) timer.cancel();
            code.setText("");
            if (active.get() == this) {
                active.clear();
            }
        });
        dialog.show();
        // Registered after show(). Before that, alive() would fail anyway because the dialog is
        // not showing.
        active = new WeakReference<>(this);
        dialog.getWindow().setBackgroundDrawable(ui.surface(
                NativeUi.BG, 22));
        // Width is the smaller of 360dp and the screen width minus 40dp. For example, a 360dp-wide
        // screen gives 320dp.
        dialog.getWindow().setLayout(ui.d(Math.min(360,
                activity.getResources().getConfiguration()
                        .screenWidthDp - 40)),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams
                        .SOFT_INPUT_ADJUST_RESIZE);
        // Starts with the buttons in their disabled loading state. WeChat stays hidden until the
        // config enables it, and loadConfig(false) does not send a code automatically.
        controls();
        wechat.setVisibility(View.GONE);
        loadConfig(false);
    }

    private EditText field(String hint, int type) {
        EditText edit = activity.ui.input(hint, false);
        edit.setSingleLine(true);
        edit.setInputType(type);
        edit.setTextSize(14);
        edit.setPadding(activity.ui.d(12), 0,
                activity.ui.d(12), 0);
        edit.setBackground(activity.ui.surface(-1, 12));
        edit.setContentDescription(hint);
        return edit;
    }

    /**
     * Every async callback checks this and drops its result if the activity is destroyed or the
     * dialog was dismissed, so closed views are never updated.
     */
    private boolean alive() {
        return !activity.isDestroyed() && dialog.isShowing();
    }

    private void dialogDismiss() {
        if (dialog != null) dialog.dismiss();
    }

    private void loadConfig(boolean sendAfter) {
        // The configLoading guard prevents parallel fetches. Resetting configLoaded and enabled
        // disables both actions while the request is in flight.
        if (!alive() || configLoading) return;
        configLoading = true;
        configLoaded = false;
        enabled = false;
        status.setText("正在读取登录方式…");
        controls();
        activity.api.get("/api/config/public", (json, error) -> {
            if (!alive()) return;
            configLoading = false;
            // On failure configLoaded stays false, so the send button reads as a retry, and
            // tapping it calls loadConfig(true) again.
            if (error != null || json == null) {
                status.setText((error == null
                        ? "登录配置暂时无法读取，点击“重试获取”重试"
                        : UiError.message(error)
                        + "。点击“重试获取”重试"));
                controls();
                return;
            }
            configLoaded = true;
            // optString turns a JSON boolean true into "true", so either form passes. A missing
            // key yields an empty string, which leaves the feature off.
            enabled = "true".equals(json.optString("phone_auth_enabled"));
            wechat.setVisibility(!linking && "true".equals(json.optString(
                    "wechat_login_enabled")) ? View.VISIBLE : View.GONE);
            status.setText(enabled
                    ? (linking ? "验证后绑定到当前账号，积分与作品保持不变"
                    : "未注册的手机号验证后将自动创建账户")
                    : (linking ? "手机号绑定尚未开放，请稍后再试"
                    : "手机号登录尚未开放，请使用邮箱登录"));
            controls();
            // Completes a send that was requested while the config was missing. After a successful
            // reload the code goes out automatically if phone auth is enabled.
            if (sendAfter && enabled) send();
        });
    }

    /**
     * Derives every control's state from the shared flags. The send label is only replaced once
     * the cooldown has passed, so the countdown text written by onTick survives the controls()
     * call that follows it.
     */
    private void controls() {
        long now = SystemClock.elapsedRealtime();
        send.setEnabled(PhoneLoginAvailability.canRequest(
                configLoaded, configLoading, enabled, busy, now, resendAt));
        login.setEnabled(configLoaded && enabled && !busy && !configLoading);
        if (configLoading) {
            send.setText("读取中…");
        } else if (!configLoaded) {
            send.setText("重试获取");
        } else if (now >= resendAt) {
            // Shows the resend wording once any code has been sent (resendAt > 0), and the initial
            // wording before that.
            send.setText(resendAt > 0 ? "重新获取" : "获取验证码");
        }
        send.setAlpha(send.isEnabled() ? 1F : 0.5F);
        login.setAlpha(login.isEnabled() ? 1F : 0.5F);
        phone.setEnabled(!busy);
        code.setEnabled(!busy);
        wechat.setEnabled(!busy && !configLoading);
    }

    private String number() {
        return phone.getText().toString().trim();
    }

    private boolean valid() {
        // Requires 11 digits: a leading 1, then a digit from 3 to 9, then nine more. A number
        // starting 13 passes; one starting 12 fails. On failure the error is written to status
        // here, so callers simply return.
        if (!number().matches("1[3-9][0-9]{9}")) {
            status.setText("请输入有效的中国大陆手机号");
            return false;
        }
        return true;
    }

    /**
     * Wraps JSONException as an unchecked exception so callers can build a body inline.
     */
    private JSONObject body(String key, String value) {
        try {
            return new JSONObject().put(key, value);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    private void send() {
        // Checks run in this order: busy or loading, then a missing config (which triggers a fetch
        // followed by a send), then the enabled flag, the cooldown and the number format.
        if (busy || configLoading) return;
        if (!configLoaded) {
            loadConfig(true);
            return;
        }
        if (!enabled || SystemClock.elapsedRealtime() < resendAt
                || !valid()) return;
        busy = true;
        controls();
        status.setText("正在发送…");
        activity.api.post("/api/auth/phone-number/send-otp",
                body("phoneNumber", number()), null,
                (json, error) -> {
                    if (!alive()) return;
                    busy = false;
                    if (error != null) status.setText(error);
                    else {
                        status.setText("验证码短信由【示例通信】发送，请留意短信，5 分钟内有效");
                        // Uses elapsedRealtime, so changes to the wall clock do not shorten or
                        // extend the cooldown.
                        resendAt = SystemClock.elapsedRealtime() + 60000;
                        timer = new CountDownTimer(60000, 1000) {
                            @Override public void onTick(long ms) {
                                // Adding 1 rounds up: with 59,400 ms left the label shows 60, and
                                // it never shows 0 before onFinish.
                                send.setText((ms / 1000 + 1)
                                        + " 秒后重发");
                                controls();
                            }
                            @Override public void onFinish() {
                                send.setText("重新获取");
                                controls();
                            }
                        }.start();
                    }
                    // Runs after both outcomes to re-enable the inputs. After a success the send
                    // button stays disabled until resendAt passes.
                    controls();
                });
    }

    private void verify() {
        // The enabled flag is only true after a successful config load, so no separate
        // configLoaded check is needed.
        if (!enabled || busy || !valid()) return;
        String otp = code.getText().toString().trim();
        if (!otp.matches("[0-9]{6}")) {
            status.setText("请输入 6 位验证码");
            return;
        }
        JSONObject payload = body("phoneNumber", number());
        try {
            payload.put("code", otp);
            if (linking) payload.put("updatePhoneNumber", true);
        } catch (JSONException ignored) {
            return;
        }
        busy = true;
        controls();
        status.setText("正在登录…");
        // Both endpoints share this callback. On success the dialog is dismissed before
        // next.run(), so the continuation runs with it closed.
        NativeApi.Callback callback = (json, error) -> {
            if (!alive()) return;
            busy = false;
            if (error != null) {
                status.setText(error);
                controls();
                return;
            }
            dialogDismiss();
            next.run();
        };
        if (linking) {
            // Sends the request under the owner session so the verified number is attached to that
            // account.
            activity.api.postForSession("/api/auth/phone-number/verify",
                    payload, null, ownerSession, callback);
        } else {
            activity.api.post("/api/auth/phone-number/verify", payload,
                    null, callback);
        }
    }

    private void wechat() {
        if (busy) return;
        // WeChat authorization only proceeds when the package name matches the release package.
        // Any other build shows a status message instead.
        if (!activity.getPackageName().equals("net.dratevik.app")) {
            status.setText("当前为内部测试包，微信授权需要匹配正式包名和签名");
            return;
        }
        busy = true;
        controls();
        activity.api.post("/api/auth/wechat-mobile/start",
                new JSONObject(), null, (json, error) -> {
                    if (!alive()) return;
                    busy = false;
                    controls();
                    if (error != null) {
                        status.setText(error);
                        return;
                    }
                    // Passes the start response to WeChatLogin and shows any message it reports in
                    // status. The final outcome arrives later through result().
                    WeChatLogin.begin(
                            activity, json, false, message -> status.setText(message));
                });
    }

    /**
     * Returns true when a live dialog handled the intent, or false so the caller can handle it
     * elsewhere. On success the dialog is dismissed and the continuation runs; on error the text
     * is shown in status. An intent with neither extra still returns true.
     */
    static boolean result(Intent intent) {
        NativePhoneLogin login = active.get();
        if (login == null || !login.alive()) return false;
        if (intent.getBooleanExtra("wechat_login_success", false)) {
            login.dialogDismiss();
            login.next.run();
        } else if (intent.hasExtra("wechat_login_error")) {
            login.status.setText(intent.getStringExtra("wechat_login_error"));
        }
        return true;
    }
}
