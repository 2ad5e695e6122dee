/*
 * Builds the account page into the activity body in one pass with placeholders, then fills it from
 * two chained requests: the session, and, only when the session holds a user, the credit balance.
 * Both callbacks compare activity.screen with the value taken when the page was built, so replies
 * that arrive after another page is shown, or after the activity is gone, change nothing. The
 * retry button and the clickable status line rebuild the whole page through show() rather than
 * patching views. Logout asks for confirmation and signs out on the server before the local
 * session and saved draft are cleared.
 */
package net.dratevik.app;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

final class MineScreen {
  static void show(MainActivity activity) {
    // The screen value is read after page(), so the callbacks below can tell whether this page is
    // still the one on display.
    activity.page("我的", 3); activity.route = "mine"; int token = activity.screen; NativeUi ui = activity.ui;
    LinearLayout hero = ui.row(); hero.setPadding(0, ui.d(8), 0, ui.d(22));
    TextView avatar = ui.text("声", 23, NativeUi.ACCENT, true); avatar.setGravity(Gravity.CENTER);
    avatar.setBackground(ui.surface(NativeUi.SOFT, 18));
    hero.addView(avatar, new LinearLayout.LayoutParams(ui.d(52), ui.d(52)));
    LinearLayout who = ui.column(); who.setPadding(ui.d(12), 0, 0, 0);
    TextView name = ui.text("正在读取账户…", 19, NativeUi.INK, true);
    TextView mail = ui.text("让灵感，开口说话", 11, NativeUi.MUTED, false);
    who.addView(name); ui.space(who, 6); who.addView(mail); hero.addView(who, new LinearLayout.LayoutParams(0, -2, 1));
    activity.body.addView(hero); LinearLayout actions = ui.row();
    TextView accountLogin = ui.button("登录账户", true, activity::login);
    TextView retry = ui.button("重新加载", false, () -> show(activity));
    // These buttons only appear when the session load fails or no user is signed in.
    accountLogin.setVisibility(View.GONE); retry.setVisibility(View.GONE);
    actions.addView(accountLogin, new LinearLayout.LayoutParams(0, -2, 1));
    LinearLayout.LayoutParams retryLp = new LinearLayout.LayoutParams(0, -2, 1); retryLp.leftMargin = ui.d(8);
    actions.addView(retry, retryLp); activity.body.addView(actions);
    ui.space(activity.body, 10);
    SupportQr.attach(activity, activity.body);

    LinearLayout creditsHead = ui.row();
    creditsHead.addView(ui.text("我的积分与权益", 14, NativeUi.INK, true), new LinearLayout.LayoutParams(0, -2, 1));
    creditsHead.addView(ui.chip("怎么选 ⓘ", false, () -> explain(activity)));
    activity.body.addView(creditsHead);
    ui.space(activity.body, 10);
    // Both credit cards are added to the body here, voice first, so they sit between the heading
    // and the free-tools card. Their value views are kept for the balance callback to fill.
    TextView voiceValue = benefit(activity, true); TextView creationValue = benefit(activity, false);
    LinearLayout free = ui.card(activity.body);
    free.addView(ui.text("免费工具", 14, NativeUi.INK, true));
    ui.space(free, 5);
    free.addView(ui.text("日常音视频处理，不消耗积分", 10, NativeUi.MUTED, false));
    ui.space(free, 8);
    benefitRow(activity, free, new String[]{"视频提取", "音频降噪"},
        new Runnable[]{() -> activity.toolbox.open("extract"), () -> activity.toolbox.open("denoise")});
    // todayText is the shared status line. It starts empty and later shows the sign-in hint, the
    // balance note, or an error that can be tapped to retry.
    TextView todayText = ui.text("", 11, NativeUi.MUTED, false); activity.body.addView(todayText);
    // This opens the same target as the creation card's buy button, but with the last flag false
    // instead of true.
    activity.body.addView(ui.menu("两种都需要？查看组合套餐", () -> MembershipScreen.show(activity, "creation", activity.memberBilling, false)));

    label(activity, "个人管理");
    LinearLayout record = ui.card(activity.body);
    LinearLayout topRow = ui.row(), bottomRow = ui.row();
    topRow.addView(ui.menu("我的作品", activity::works), new LinearLayout.LayoutParams(0, -2, 1));
    topRow.addView(ui.menu("我的音色", () -> activity.voices(false, true, "")), new LinearLayout.LayoutParams(0, -2, 1));
    bottomRow.addView(ui.menu("积分明细", () -> AccountHistory.show(activity, false, 1, "")), new LinearLayout.LayoutParams(0, -2, 1));
    bottomRow.addView(ui.menu("我的订单", () -> AccountHistory.show(activity, true, 1, "")), new LinearLayout.LayoutParams(0, -2, 1));
    record.addView(topRow); record.addView(bottomRow);

    label(activity, "应用与服务");
    LinearLayout account = ui.card(activity.body);
    account.addView(ui.menu("账号与安全", () -> AccountConnections.show(activity)));
    account.addView(ui.menu("检查更新 · v0.3.15", () -> AppUpdates.show(activity)));
    account.addView(ui.menu("关于我们", () -> activity.showInfo("/about")));
    account.addView(ui.menu("隐私政策", () -> activity.showInfo("/privacy-policy")));
    account.addView(ui.menu("服务协议", () -> activity.showInfo("/terms-of-service")));
    // Hidden until the session reply holds a user, so a signed-out visitor does not see it.
    TextView leave = ui.menu("退出登录", () -> logout(activity)); leave.setVisibility(View.GONE); activity.body.addView(leave);

    // The balance request is issued only inside this callback, so it runs after the session is
    // known and never for a signed-out visitor.
    activity.api.get("/api/auth/get-session", (session, sessionError) -> {
      if (activity.isDestroyed() || activity.screen != token) return;
      // On failure, the name and mail lines show the error, both buttons appear, and the status
      // line becomes a taller tap target that rebuilds the page.
      if (sessionError != null) {
        name.setText("账户暂时无法读取"); mail.setText(UiError.message(sessionError));
        accountLogin.setVisibility(View.VISIBLE); retry.setVisibility(View.VISIBLE);
        todayText.setText("账户读取失败，点击重试"); todayText.setMinHeight(ui.d(44));
        todayText.setOnClickListener(view -> show(activity)); return;
      }
      JSONObject user = session.optJSONObject("user");
      // With no user, sign-in is offered, no balance is requested, and both credit values stay at
      // the dash placeholder.
      if (user == null) { name.setText("登录，开启声音创作"); mail.setText("同步作品、音色与积分"); accountLogin.setVisibility(View.VISIBLE); todayText.setText("登录后查看两种积分余额"); return; }
      name.setText(user.optString("name", "声音创作者"));
      // An empty address, or one ending in @accounts.invalid, is replaced by a generic signed-in
      // line.
      String mailText = user.optString("email"); mail.setText(mailText.isEmpty() || mailText.endsWith("@accounts.invalid") ? "已登录 · 网站与 App 权益通用" : mailText); leave.setVisibility(View.VISIBLE);
      activity.api.get("/api/ai/voice/balance", (balance, error) -> {
        if (activity.isDestroyed() || activity.screen != token) return;
        // A balance failure leaves the session details in place and only turns the status line
        // into a retry tap.
        if (error != null) { todayText.setText("积分暂时无法读取，点击重试"); todayText.setMinHeight(ui.d(44)); todayText.setOnClickListener(view -> show(activity)); return; }
        // A missing voice or video key counts as 0 before formatting.
        voiceValue.setText(MembershipScreen.quantity(balance.optDouble("voice", 0)));
        creationValue.setText(MembershipScreen.quantity(balance.optDouble("video", 0)));
        // The webUnlimited flag alone picks which of the two notes is shown; a missing flag picks
        // the shared-credits note.
        todayText.setText(balance.optBoolean("webUnlimited") ? "当前含音频不限量权益，适用范围以账户套餐为准" : "网站与 App 共用积分，消耗以对应功能显示为准");
      });
    });
  }

  /**
   * voice true builds the audio-credit card and false the creation-credit card; returns the value
   * view for the balance callback to fill.
   */
  private static TextView benefit(MainActivity activity, boolean voice) {
    NativeUi ui = activity.ui; LinearLayout card = ui.card(activity.body);
    // Replaces the card's own background with a white rounded surface, whose one-unit stroke
    // colour differs between the two cards.
    GradientDrawable stroke = ui.surface(0xffffffff, 20);
    stroke.setStroke(ui.d(1), voice ? NativeUi.LINE : 0xffdce4d3); card.setBackground(stroke);
    LinearLayout row = ui.row(); LinearLayout copy = ui.column();
    copy.addView(ui.text(voice ? "音频积分" : "创作积分", 16, NativeUi.INK, true));
    ui.space(copy, 6);
    copy.addView(ui.text(voice ? "配音、克隆、声音设计与音频处理" : "图片、视频、数字人与原创音乐", 10, NativeUi.MUTED, false));
    row.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
    TextView value = ui.text("—", 24, NativeUi.INK, true); row.addView(value); card.addView(row);
    ui.space(card, 14);
    if (voice) {
      // Labels and routes are paired by position, so reordering one array without the other sends
      // a chip to the wrong screen.
      benefitRow(activity, card, new String[]{"AI 配音", "声音克隆", "AI 翻唱"}, new Runnable[]{activity::compose, activity::cloneVoice, () -> activity.toolbox.open("cover")});
      benefitRow(activity, card, new String[]{"声音设计", "人声分离"}, new Runnable[]{() -> activity.voiceDesign.show(), () -> activity.toolbox.open("separation")});
    } else {
      benefitRow(activity, card, new String[]{"AI 生图", "AI 生视频", "AI 数字人"}, new Runnable[]{() -> activity.aiCreation.open("image"), () -> activity.aiCreation.open("video"), () -> activity.aiCreation.open("avatar")});
      benefitRow(activity, card, new String[]{"AI 音乐", "AI 爆款复刻", "视频反推"}, new Runnable[]{() -> activity.aiCreation.open("music"), () -> activity.toolbox.open("replica"), () -> activity.toolbox.open("prompt")});
    }
    ui.space(card, 8);
    // The voice card opens the membership page on "voice" with the last flag false, and the
    // creation card opens it on "creation" with the flag true.
    TextView buy = ui.button(voice ? "购买音频积分 →" : "购买创作积分 →", true, () -> MembershipScreen.show(activity, voice ? "voice" : "creation", activity.memberBilling, !voice));
    buy.setTextSize(13); card.addView(buy);
    return value;
  }

  /**
   * Builds one row of transparent chips where label i runs routes[i]; routes must be at least as
   * long as labels, or the loop throws.
   */
  private static void benefitRow(MainActivity activity, LinearLayout parent, String[] labels,
      Runnable[] routes) {
    LinearLayout row = activity.ui.row();
    for (int i = 0; i < labels.length; i++) {
      // 透明背景的芯片按钮，平分整行宽度
      TextView button = activity.ui.chip(labels[i] + " ›", false, routes[i]);
      button.setTextSize(11); button.setBackgroundColor(0x00000000);
      // Zero width with weight 1 splits the row evenly, so three labels get a third each and two
      // get half.
      row.addView(button, new LinearLayout.LayoutParams(0, activity.ui.d(40), 1));
    }
    parent.addView(row);
  }

  private static void tool(MainActivity activity, LinearLayout row, String title, String desc,
      Runnable action, int color) {
    NativeUi ui = activity.ui; LinearLayout item = ui.column(); item.setGravity(Gravity.CENTER);
    item.setPadding(ui.d(2), ui.d(9), ui.d(2), ui.d(9));
    item.addView(new MineToolIcon(activity, title, color), new LinearLayout.LayoutParams(ui.d(40), ui.d(40)));
    ui.space(item, 8); item.addView(ui.text(title, 12, NativeUi.INK, true));
    ui.space(item, 5); TextView text = ui.text(desc, 9, NativeUi.MUTED, false); text.setGravity(Gravity.CENTER); item.addView(text);
    row.addView(item, new LinearLayout.LayoutParams(0, -2, 1));
    item.setFocusable(true); item.setContentDescription(title + "，" + desc);
    item.setOnClickListener(view -> action.run());
  }

  /**
   * Adds a muted section title with 12 units of space above it and 10 below.
   */
  private static void label(MainActivity activity, String title) {
    activity.ui.space(activity.body, 12); activity.body.addView(activity.ui.text(title, 12, NativeUi.MUTED, true)); activity.ui.space(activity.body, 10);
  }

  static void explain(MainActivity activity) {
    CreditGuideDialog.show(activity);
  }

  private static void logout(MainActivity activity) {
    // Nothing is cleared until the server confirms the sign-out, and cancelling closes the dialog
    // with no request.
    new AlertDialog.Builder(activity).setTitle("退出当前账户？")
        .setMessage("本机任务会保留，重新登录原账户可继续查看。")
        .setNegativeButton("取消", null)
        .setPositiveButton("退出", (dialog, which) -> activity.api.post("/api/auth/sign-out", new JSONObject(), null, (result, error) -> {
          // Unlike the page callbacks, this reply checks only that the activity is alive, not the
          // screen token.
          if (activity.isDestroyed()) return;
          // A failed sign-out shows the error and keeps the local session.
          if (error != null) { Toast.makeText(activity, error, Toast.LENGTH_LONG).show(); return; }
          activity.api.clearSession();
          // The draft and selection are cleared both in memory and in the activity's preferences
          // before activity.mine() runs with the session already cleared.
          activity.draft = ""; activity.selected = null; activity.getPreferences(Context.MODE_PRIVATE).edit().remove("draft").remove("selected").apply(); activity.mine();
        })).show();
  }
}
