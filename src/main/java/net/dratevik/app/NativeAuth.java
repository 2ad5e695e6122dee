/*
 * Builds and runs a modal dialog for email sign-in, sign-up or password reset, chosen by mode. The
 * constructor builds the form with the submit button disabled and then shows the dialog. Showing
 * it fetches the public config, which decides whether submitting is allowed and whether an invite
 * code is needed. Submit validates the fields, can validate an invite code first, and then posts
 * to the endpoint for the mode. On success it either redeems the invite or finishes by dismissing
 * the dialog and running afterLogin. The busy, created and config fields are shared across these
 * async callbacks, and every callback stops once the activity is destroyed or the dialog has
 * closed.
 */
package net.dratevik.app;

import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeAuth {
    /**
     * Mode constants that pick the title, the visible fields, the endpoint and the label of the
     * primary button.
     */
    static final int LOGIN = 0, SIGNUP = 1, RESET = 2;

    private final MainActivity activity;
    private final int mode;
    private final Runnable afterLogin;
    private final EditText email, password, name, invite;
    private final TextView state;
    private final TextView primary;
    private final AlertDialog dialog;
    /**
     * busy blocks re-entry into submit while a request is in flight. created records that sign-up
     * has succeeded, so a later submit only retries invite redemption.
     */
    private boolean busy, created;
    /**
     * Stays null until loadConfig succeeds, and submit refuses to run while it is null.
     */
    private JSONObject config;

    /**
     * Default overload: after a successful login it runs activity::mine.
     */
    static void show(MainActivity activity, int mode) { show(activity, mode, activity::mine); }
    static void show(MainActivity activity, int mode, Runnable afterLogin) { new NativeAuth(activity, mode, afterLogin); }
    /**
     * Same as show with LOGIN.
     */
    static void email(MainActivity activity, Runnable afterLogin) { new NativeAuth(activity, LOGIN, afterLogin); }

    /**
     * Building an instance also shows its dialog, so callers only need to construct it.
     */
    private NativeAuth(MainActivity activity, int mode, Runnable afterLogin) {
        this.activity = activity;
        this.mode = mode;
        this.afterLogin = afterLogin;
        NativeUi ui = activity.ui;
        LinearLayout panel = ui.column();
        panel.setPadding(ui.d(20), ui.d(16), ui.d(20), ui.d(12));
        panel.setFocusableInTouchMode(true);

        LinearLayout top = ui.row();
        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.ic_dratevik);
        logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(ui.d(28), ui.d(28));
        logoParams.rightMargin = ui.d(10);
        top.addView(logo, logoParams);
        top.addView(ui.text(mode == LOGIN ? "欢迎回来" : mode == SIGNUP ? "创建账户" : "找回密码", 19, NativeUi.INK, true), new LinearLayout.LayoutParams(0, -2, 1));
        TextView close = ui.text("×", 22, NativeUi.MUTED, false);
        close.setGravity(Gravity.CENTER);
        close.setContentDescription("关闭账户表单");
        close.setFocusable(true);
        top.addView(close, new LinearLayout.LayoutParams(ui.d(44), ui.d(44)));
        panel.addView(top);

        TextView description = ui.text(mode == LOGIN ? "登录 " + activity.getString(R.string.app_name) + "，继续声音创作"
                : mode == SIGNUP ? "让灵感拥有自己的声音" : "通过邮箱重置你的密码", 12, NativeUi.MUTED, false);
        description.setPadding(0, ui.d(2), 0, ui.d(16));
        panel.addView(description);

        // name and invite are always created, so the fields are never null, but they are only
        // added to the panel in SIGNUP mode. authenticate and redeem read them.
        name = ui.input("怎么称呼你", false);
        if (mode == SIGNUP) {
            label(panel, "昵称（选填）");
            compactInput(name);
            panel.addView(name, new LinearLayout.LayoutParams(-1, ui.d(46)));
            ui.space(panel, 12);
        }
        label(panel, "邮箱地址");
        email = ui.input("请输入邮箱地址", false);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setSingleLine(true);
        email.setContentDescription("邮箱地址");
        compactInput(email);
        panel.addView(email, new LinearLayout.LayoutParams(-1, ui.d(46)));
        ui.space(panel, 12);

        // password also exists in RESET mode but is not placed in the panel there. Its text is
        // only sent for LOGIN and SIGNUP.
        password = ui.input(mode == SIGNUP ? "至少 8 位密码" : "请输入密码", false);
        // Single-line mode comes first: setting it after the input type would replace the
        // password mask.
        password.setSingleLine(true);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setContentDescription("密码");
        if (mode != RESET) {
            label(panel, "密码");
            LinearLayout passwordRow = ui.row();
            GradientDrawable inputBackground = ui.surface(0xFFFFFFFF, 12);
            inputBackground.setStroke(ui.d(1), NativeUi.LINE);
            passwordRow.setBackground(inputBackground);
            compactInput(password);
            password.setBackground(null);
            passwordRow.addView(password, new LinearLayout.LayoutParams(0, -1, 1));
            TextView reveal = link("显示", () -> {});
            reveal.setContentDescription("显示密码");
            reveal.setGravity(Gravity.CENTER);
            reveal.setPadding(0, 0, 0, 0);
            // When a transformation is set, the toggle removes it to show plain text and relabels
            // itself "隐藏"; otherwise it restores the password mask. Swapping the transformation
            // can move the caret, so the previous selection end is restored, clamped to the
            // current length.
            reveal.setOnClickListener(v -> {
                boolean visible = password.getTransformationMethod() != null;
                int selection = password.getSelectionEnd();
                password.setTransformationMethod(visible ? null : PasswordTransformationMethod.getInstance());
                reveal.setText(visible ? "隐藏" : "显示");
                reveal.setContentDescription(visible ? "隐藏密码" : "显示密码");
                if (selection >= 0) password.setSelection(Math.min(selection, password.length()));
            });
            passwordRow.addView(reveal, new LinearLayout.LayoutParams(ui.d(48), -1));
            panel.addView(passwordRow, new LinearLayout.LayoutParams(-1, ui.d(46)));
            ui.space(panel, 4);
        }
        invite = ui.input("邀请码", false);
        if (mode == SIGNUP) {
            compactInput(invite);
            panel.addView(invite, new LinearLayout.LayoutParams(-1, ui.d(46)));
            // Stays hidden until loadConfig sees invite_code_required equal to "true".
            invite.setVisibility(View.GONE);
            ui.space(panel, 10);
        }
        state = ui.text("正在读取账户配置…", 12, NativeUi.MUTED, false);
        state.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // Hides the status line whenever its text becomes empty, so setText("") both clears it and
        // frees its space.
        state.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { state.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE); }
            @Override public void afterTextChanged(Editable s) {}
        });
        panel.addView(state);
        ui.space(panel, 10);

        String primaryLabel = mode == LOGIN ? "登录" : mode == SIGNUP ? "创建账户" : "发送重置邮件";
        primary = ui.button(primaryLabel, true, this::submit);
        // Stays disabled until loadConfig reports that the feature for this mode is available.
        primary.setEnabled(false);
        primary.setTextSize(14);
        primary.setMinHeight(ui.d(46));
        panel.addView(primary, new LinearLayout.LayoutParams(-1, ui.d(46)));
        ui.space(panel, 4);

        if (mode == LOGIN) {
            LinearLayout switches = ui.row();
            switches.addView(link("注册新账户", () -> changeMode(SIGNUP)), new LinearLayout.LayoutParams(0, -2, 1));
            TextView forgot = link("忘记密码？", () -> changeMode(RESET));
            forgot.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            switches.addView(forgot);
            panel.addView(switches);
            panel.addView(link("使用手机号验证码登录", this::phoneLogin));
        } else {
            panel.addView(link("已有账户？返回登录", () -> changeMode(LOGIN)));
            if (mode == RESET) {
                ui.space(panel, 8);
                activity.note(panel, "收到邮件后设置新密码，再回到 App 登录。");
            }
        }
        // Caps the height at the screen height minus 88dp, so a long form scrolls inside the
        // dialog instead of overflowing. When the offered size is 0, the cap alone is used;
        // otherwise the smaller of the two is used as AT_MOST. For example, a 640dp screen gives a
        // cap of d(552).
        ScrollView scroll = new ScrollView(activity) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                int maxHeight = ui.d(activity.getResources().getConfiguration().screenHeightDp - 88);
                int measured = View.MeasureSpec.getSize(heightSpec);
                super.onMeasure(widthSpec, View.MeasureSpec.makeMeasureSpec(Math.min(maxHeight, measured <= 0 ? maxHeight : measured), View.MeasureSpec.AT_MOST));
            }
        };
        scroll.setFillViewport(false);
        scroll.addView(panel);
        dialog = new AlertDialog.Builder(activity).setView(scroll).create();
        close.setOnClickListener(v -> dialog.dismiss());
        // Clears the password whenever the dialog closes, whatever the route.
        dialog.setOnDismissListener(d -> password.setText(""));
        // Config is fetched only once the dialog is showing, because its callback drops the result
        // while dialog.isShowing is false.
        dialog.setOnShowListener(d -> loadConfig());
        panel.requestFocus();
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(ui.surface(NativeUi.BG, 22));
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // The width is the smaller of 360dp and the screen width minus 40dp. For example, a
            // 380dp-wide screen gives 340dp.
            dialog.getWindow().setLayout(ui.d(Math.min(360, activity.getResources().getConfiguration().screenWidthDp - 40)), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Restyles an input for the fixed 46dp rows: vertically centred text, no minimum height, and a
     * white rounded background with a thin border.
     */
    private void compactInput(EditText input) {
        NativeUi ui = activity.ui;
        input.setTextSize(14);
        input.setPadding(ui.d(12), 0, ui.d(12), 0);
        input.setGravity(Gravity.CENTER_VERTICAL);
        input.setMinHeight(0);
        GradientDrawable background = ui.surface(0xFFFFFFFF, 12);
        background.setStroke(ui.d(1), NativeUi.LINE);
        input.setBackground(background);
    }

    private void label(LinearLayout parent, String text) {
        parent.addView(activity.ui.text(text, 11, NativeUi.MUTED, true));
        activity.ui.space(parent, 5);
    }

    /**
     * Builds a tappable text row at least 44dp tall that runs action when clicked.
     */
    private TextView link(String text, Runnable action) {
        TextView view = activity.ui.text(text, 12, NativeUi.ACCENT, true);
        view.setPadding(activity.ui.d(2), activity.ui.d(10), activity.ui.d(14), activity.ui.d(10));
        view.setMinHeight(activity.ui.d(44));
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setFocusable(true);
        view.setOnClickListener(v -> action.run());
        return view;
    }

    /**
     * On error the message stays in the status line, and tapping that line retries. Email auth
     * counts as enabled unless the flag is exactly "false". Reset also needs
     * password_reset_enabled to be exactly "true", so a missing flag allows login but not reset.
     */
    private void loadConfig() {
        primary.setEnabled(false);
        activity.api.get("/api/config/public", (result, error) -> {
            if (activity.isDestroyed() || !dialog.isShowing()) return;
            if (error != null) {
                state.setText("账户配置读取失败：" + error);
                state.setOnClickListener(v -> loadConfig());
                return;
            }
            config = result;
            boolean authAvailable = !"false".equals(result.optString("email_auth_enabled"));
            boolean ready = mode == RESET
                    ? authAvailable && "true".equals(result.optString("password_reset_enabled"))
                    : authAvailable;
            state.setText(ready ? "" : mode == RESET ? "暂未开放邮件找回密码，请联系帮助中心" : "暂未开放邮箱登录和注册");
            invite.setVisibility(mode == SIGNUP && "true".equals(result.optString("invite_code_required")) ? View.VISIBLE : View.GONE);
            primary.setEnabled(ready);
        });
    }

    /**
     * Checks run in order: email format, then password (8 or more characters for sign-up,
     * non-empty for login, not checked for reset), then the invite. A failed check only sets the
     * status text and returns, leaving busy unset.
     */
    private void submit() {
        if (busy || config == null) return;
        String emailText = email.getText().toString().trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(emailText).matches()) { state.setText("请填写有效邮箱"); return; }
        // && binds tighter than ||, so this reads as (SIGNUP and shorter than 8) or (LOGIN and
        // empty).
        if (mode == SIGNUP && password.getText().length() < 8 || mode == LOGIN && password.getText().length() == 0) {
            state.setText(mode == SIGNUP ? "密码至少需要 8 位" : "请输入密码"); return;
        }
        boolean invitation = mode == SIGNUP && "true".equals(config.optString("invite_code_required"));
        if (invitation && invite.getText().toString().trim().isEmpty()) { state.setText("请填写邀请码"); return; }
        busy = true;
        primary.setEnabled(false);
        state.setText("正在处理…");
        // After a sign-up that succeeded but whose redemption failed, resubmitting skips account
        // creation and retries only the redemption.
        if (created) { redeem(); return; }
        // A rejected invite code stops here, through failure, before any auth request is sent.
        if (invitation) activity.api.post("/api/invite-codes/validate", json("code", invite.getText().toString().trim()), null, (result, error) -> {
            if (error != null) { failure(error); return; }
            authenticate(emailText);
        });
        else authenticate(emailText);
    }

    private void phoneLogin() {
        dialog.dismiss();
        NativePhoneLogin.show(activity, afterLogin);
    }

    /**
     * Switching mode replaces the dialog with a fresh instance and carries over only the typed
     * email. Dismissing the old dialog clears its password through the dismiss listener.
     */
    private void changeMode(int nextMode) {
        String currentEmail = email.getText().toString();
        dialog.dismiss();
        NativeAuth replacement = new NativeAuth(activity, nextMode, afterLogin);
        replacement.email.setText(currentEmail);
    }

    /**
     * RESET sends the email plus a redirect target. LOGIN and SIGNUP add the password, and SIGNUP
     * also adds a name that defaults to "创作者" when left blank.
     */
    private void authenticate(String emailText) {
        if (activity.isDestroyed() || !dialog.isShowing()) return;
        JSONObject body = json("email", emailText);
        String path;
        try {
            if (mode == RESET) {
                path = "/api/auth/request-password-reset";
                body.put("redirectTo", "https://studio.example/zh/reset-password");
            } else {
                path = mode == LOGIN ? "/api/auth/sign-in/email" : "/api/auth/sign-up/email";
                body.put("password", password.getText().toString());
                if (mode == SIGNUP) {
                    String nickname = name.getText().toString().trim();
                    body.put("name", nickname.isEmpty() ? "创作者" : nickname);
                }
            }
        } catch (JSONException error) {
            failure("表单无法提交");
            return;
        }
        activity.api.post(path, body, null, (result, error) -> {
            if (activity.isDestroyed() || !dialog.isShowing()) return;
            if (error != null) { authFailure(result, error, emailText); return; }
            // Reset success hides the primary button so the request cannot be resent from this
            // dialog. The message is the same whether or not the address exists.
            if (mode == RESET) {
                busy = false;
                state.setText("如该邮箱可接收重置邮件，请检查收件箱及垃圾邮件，按邮件链接设置新密码。");
                primary.setVisibility(View.GONE);
                password.setText("");
                return;
            }
            signedIn();
        });
    }

    /**
     * After a sign-in, or a sign-up that succeeded or was confirmed. When invites are required,
     * the account is created first. The fields are then locked and created is set, so a failed
     * redemption can be retried without signing up again.
     */
    private void signedIn() {
        if (mode == SIGNUP && "true".equals(config.optString("invite_code_required"))) {
            created = true;
            email.setEnabled(false);
            password.setEnabled(false);
            name.setEnabled(false);
            redeem();
        } else done();
    }

    private void authFailure(JSONObject result, String fallback, String emailText) {
        // The status comes from the result's httpStatus field and is 0 when there is no result.
        int status = result == null ? 0 : result.optInt("httpStatus");
        // Rate limit: submit stays disabled for retryAfterSeconds, default 60, clamped to 1–300.
        // For example, 0 becomes 1 second and 900 becomes 300. busy is cleared now, but the button
        // only comes back when the timer finishes.
        if (status == 429) {
            busy = false;
            int seconds = result.optInt("retryAfterSeconds", 60);
            primary.setEnabled(false);
            new CountDownTimer(Math.max(1, Math.min(300, seconds)) * 1000L, 1000L) {
                @Override public void onTick(long remaining) {
                    if (!dialog.isShowing()) { cancel(); return; }
                    // Rounds the remaining milliseconds up to whole seconds, so 4200 ms shows 5.
                    state.setText("操作过于频繁，" + ((remaining + 999) / 1000) + " 秒后可重试");
                }
                @Override public void onFinish() {
                    if (dialog.isShowing()) { state.setText("可以重新尝试"); primary.setEnabled(true); }
                }
            }.start();
            return;
        }
        // The sign-up may have gone through despite a network or server error, so check the session first
        if (mode == SIGNUP && (status == 0 || status >= 500)) {
            state.setText("正在确认注册结果…");
            // Counts as success only when the session user's email matches the submitted email,
            // ignoring case. Any other outcome asks the user to try logging in rather than signing
            // up again.
            activity.api.get("/api/auth/get-session?disableCookieCache=true", (session, sessionError) -> {
                if (activity.isDestroyed() || !dialog.isShowing()) return;
                JSONObject user = sessionError == null ? session.optJSONObject("user") : null;
                // As after a plain success, a required invite code is redeemed before done.
                if (user != null && emailText.equalsIgnoreCase(user.optString("email"))) signedIn();
                else failure("注册结果暂未确认，请点击下方“返回登录”尝试登录，避免重复注册");
            });
            return;
        }
        failure(fallback);
    }

    /**
     * On failure the button is relabelled, and because created is set, the next submit retries
     * only this step.
     */
    private void redeem() {
        activity.api.post("/api/invite-codes/redeem", json("code", invite.getText().toString().trim()), null, (result, error) -> {
            if (error != null) { failure("账户已创建，邀请码激活未完成：" + error); primary.setText("重试激活"); return; }
            done();
        });
    }

    /**
     * Shared success exit. It does nothing if the dialog has already closed, so afterLogin does
     * not run after a dismiss.
     */
    private void done() {
        if (activity.isDestroyed() || !dialog.isShowing()) return;
        password.setText("");
        dialog.dismiss();
        afterLogin.run();
    }

    /**
     * Shared error exit: clears busy, shows the message and re-enables submit.
     */
    private void failure(String message) {
        if (activity.isDestroyed() || !dialog.isShowing()) return;
        busy = false;
        state.setText(message);
        primary.setEnabled(true);
    }

    /**
     * Builds a one-key object and turns the checked JSONException into an unchecked exception.
     */
    private static JSONObject json(String key, String value) {
        try { return new JSONObject().put(key, value); }
        catch (JSONException error) { throw new IllegalStateException(error); }
    }
}
