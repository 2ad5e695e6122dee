/*
 * Builds the home and compose screens into activity.body after activity.page has set the page
 * title, and records activity.route. Home shows a hero banner over artwork and four shortcut
 * cards, two per row, then hands off to HomeVoices and loadRecent. Compose wires up a voice
 * picker, an editor whose text is copied to activity.draft and persisted on every change,
 * random-script and clear actions each with a one-step undo, model and advanced controls, and a
 * generate button in the footer. Later callbacks compare activity.screen with the value captured
 * when the screen was built, so work for a replaced screen is dropped.
 */
package net.dratevik.app;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Home and compose screens. */
final class StudioScreens {
  static void home(MainActivity activity) {
    NativeUi ui = activity.ui;
    activity.page(activity.getString(R.string.app_name), 0);
    activity.route="home";
    activity.body.addView(ui.text("让灵感，开口说话", 24, NativeUi.INK, true));
    small(activity.body, ui, "今天想创作什么？");
    ui.space(activity.body,16);
    FrameLayout hero=new FrameLayout(activity); hero.setBackground(ui.surface(NativeUi.SOFT,24));
    LinearLayout heroText=ui.column(); heroText.setPadding(ui.d(20),ui.d(22),0,ui.d(20));
        TextView headline=ui.text("用你的声音，\n讲好每个故事", 22, NativeUi.INK, true);
    int screenWidth=activity.getResources().getConfiguration().screenWidthDp;
    // Narrows the headline by the room the artwork takes on the right: a 360dp-wide screen allows
    // 156, and any screen narrower than 339dp is held at 135.
    headline.setMaxWidth(ui.d(Math.max(135, screenWidth - 204)));
    heroText.addView(headline);
    ui.space(heroText,8); heroText.addView(ui.text("文字有声音，创意才完整",11,NativeUi.MUTED,false));
    ui.space(heroText,16); TextView startCompose=ui.button("开始配音  →",true,activity::compose);
    startCompose.setTextSize(13); startCompose.setMinHeight(ui.d(44));
    heroText.addView(startCompose, new LinearLayout.LayoutParams(ui.d(132),-2));
    FrameLayout.LayoutParams portrait=new FrameLayout.LayoutParams(ui.d(144),ui.d(168),
        Gravity.END|Gravity.CENTER_VERTICAL); portrait.rightMargin=ui.d(2);
    // The artwork is added before the text, so the text column, which spans the full width, draws
    // on top of it.
    hero.addView(new StudioArt(activity,-1),portrait); hero.addView(heroText,new FrameLayout.LayoutParams(-1,-2));
    activity.body.addView(hero, new LinearLayout.LayoutParams(-1,-2)); ui.space(activity.body,14);
    LinearLayout row=ui.row(); tool(activity,row,"文字配音","输入文字，秒变语音",4,activity::compose); tool(activity,row,"AI 创作","图片、视频与音乐",5,activity.aiCreation::hub);
    activity.body.addView(row); ui.space(activity.body,10);
    LinearLayout bottom=ui.row(); tool(activity,bottom,"我的音色","管理与使用音色",2,()->activity.voices(false,true,""));
    // HomeVoices and loadRecent run last, so whatever they add appears below the shortcut rows.
    tool(activity,bottom,"我的作品","找回每一次创作",4,activity::works); activity.body.addView(bottom); HomeVoices.attach(activity); activity.loadRecent();
  }

  /**
   * Shared helper for muted 12-size captions, appended to the given panel; StudioCards uses it for
   * the language line too.
   */
  static void small(LinearLayout panel, NativeUi ui, String value) {
    TextView text=ui.text(value,12,NativeUi.MUTED,false); text.setPadding(0,ui.d(7),0,ui.d(4)); panel.addView(text);
  }

  /**
   * The card as a whole is focusable, clickable and carries the name as its description, so the
   * icon is hidden from accessibility services to avoid announcing it twice.
   */
  private static void tool(MainActivity activity, LinearLayout row, String name, String hint, int icon, Runnable action) {
    NativeUi ui=activity.ui; LinearLayout card=ui.row(); card.setPadding(ui.d(10),ui.d(14),ui.d(8),ui.d(14));
    GradientDrawable cardBack=ui.surface(Color.WHITE,17);
    cardBack.setStroke(ui.d(1), NativeUi.LINE);
    card.setBackground(cardBack);
    ImageView img=new ImageView(activity); NavIcon nav=new NavIcon(icon,ui.d(22)); nav.setTint(NativeUi.ACCENT);
    img.setImageDrawable(nav); img.setPadding(ui.d(6),ui.d(6),ui.d(6),ui.d(6));
    img.setBackground(ui.surface(NativeUi.SOFT,10));
    img.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    card.addView(img, new LinearLayout.LayoutParams(ui.d(34),ui.d(38)));
    LinearLayout text=ui.column(); text.setPadding(ui.d(8),0,0,0);
    text.addView(ui.text(name,13,NativeUi.INK,true)); small(text,ui,hint); card.addView(text, new LinearLayout.LayoutParams(0,-2,1));
    card.setContentDescription(name); card.setFocusable(true);
    card.setOnClickListener(v->action.run()); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-1,1);
    // As in StudioCards, only the first card in a row gets the right margin that separates the
    // pair.
    if (row.getChildCount()==0) lp.rightMargin=ui.d(8); row.addView(card, lp);
  }

  static void compose(MainActivity activity) {
    NativeUi ui = activity.ui;
    activity.page("创作配音", 0); activity.route = "compose";
    // Snapshot of the screen counter; refresh and the balance callback compare against it and do
    // nothing once another screen has been built.
    int generation = activity.screen;
    small(activity.body, ui, "选择音色");
    LinearLayout picker = ui.card(activity.body);
    picker.setOrientation(LinearLayout.HORIZONTAL);
    picker.setGravity(Gravity.CENTER_VERTICAL);
    ImageView mark = new ImageView(activity); mark.setImageResource(R.drawable.ic_dratevik);
    picker.addView(mark, new LinearLayout.LayoutParams(ui.d(40), ui.d(40)));
    LinearLayout text = ui.column(); text.setPadding(ui.d(12), 0, ui.d(8), 0);
    text.addView(ui.text(activity.selected == null ? "选择一个声音" : VoiceGallery.text(activity.selected,"name","已选音色"), 16, NativeUi.INK, true));
    small(text, ui, activity.selected == null ? "先试听，再开始创作" : "已选声音 · 点击更换");
    picker.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
    picker.addView(ui.text("更换 ›", 12, NativeUi.ACCENT, true));
    picker.setContentDescription(activity.selected != null ? "更换音色" : "选择一个声音");
    picker.setFocusable(true); picker.setOnClickListener(v -> activity.voices(true, false, ""));

    activity.body.addView(ui.text("输入文案", 15, NativeUi.INK, true)); ui.space(activity.body, 10);
    LinearLayout input = ui.card(activity.body);
    activity.editor = ui.input("写下你想说的话…", true);
    activity.editor.setMinLines(7);
    activity.editor.setPadding(0,0,0,ui.d(8));
    // The saved draft is set before the watcher is attached, so restoring it neither clears any
    // undo state nor triggers a save from the watcher.
    activity.editor.setText(activity.draft); input.addView(activity.editor);
    LinearLayout tools = ui.row();
    // One-element arrays act as mutable cells the lambdas can share. randomUndo holds the text
    // from before the last random fill, and applyingRandom marks edits made by code so the watcher
    // keeps that undo.
    String[] randomUndo = {null}; boolean[] applyingRandom = {false};
    TextView random = ui.chip("⇄ 随机文案", false, () -> {
      if (activity.editor == null) return;
      randomUndo[0] = activity.editor.getText().toString(); applyingRandom[0] = true;
      // setText fires onTextChanged right away while applyingRandom is true, so randomUndo
      // survives and refresh shows the undo link.
      activity.editor.setText(SampleScripts.next(randomUndo[0], "sonara".equals(activity.model)));
      activity.editor.setSelection(activity.editor.length()); applyingRandom[0] = false;
    });
    random.setTextSize(11); random.setPadding(ui.d(8),ui.d(8),ui.d(8),ui.d(8));
    random.setBackground(ui.surface(NativeUi.SOFT, 12));
    random.setContentDescription("填入随机示例文案");
    tools.addView(random);
    TextView undo = ui.text("撤销", 11, NativeUi.ACCENT, true);
    undo.setGravity(Gravity.CENTER); undo.setMinHeight(ui.d(44)); undo.setPadding(ui.d(8),0,ui.d(8),0);
    undo.setVisibility(View.GONE); undo.setContentDescription("撤销随机文案"); undo.setFocusable(true);
    undo.setOnClickListener(v -> {
      if (randomUndo[0] == null || activity.editor == null) return;
      // randomUndo is cleared before setText, so the refresh triggered by the watcher hides the
      // undo link again.
      String restore = randomUndo[0]; randomUndo[0] = null; applyingRandom[0] = true;
      activity.editor.setText(restore); activity.editor.setSelection(activity.editor.length()); applyingRandom[0] = false;
    });
    tools.addView(undo);
    TextView usage = ui.text("", 11, NativeUi.MUTED, false); usage.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    tools.addView(usage, new LinearLayout.LayoutParams(0,-2,1));
    // An empty string means nothing is saved, so clearing an editor that is already empty saves
    // nothing.
    String[] clearUndo = {""};
    ImageView clearText = new ImageView(activity); clearText.setImageResource(android.R.drawable.ic_menu_delete);
    clearText.setImageTintList(ColorStateList.valueOf(NativeUi.MUTED));
    clearText.setPadding(ui.d(12),ui.d(12),ui.d(12),ui.d(12));
    clearText.setContentDescription("清空文案"); clearText.setTooltipText("清空文案"); clearText.setFocusable(true);
    LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(ui.d(44), ui.d(44));
    clearParams.leftMargin = ui.d(6); tools.addView(clearText, clearParams);
    input.addView(tools);
    // Clearing keeps the old text so a second tap can restore it.
    clearText.setOnClickListener(v -> {
      if (activity.editor == null) return;
      // Any clear tap drops the random-script undo. Example: the editor holds "abc"; a tap saves
      // "abc" and empties the editor. A second tap on the empty editor restores "abc" and empties
      // the saved copy. Typing new text after clearing means the next tap replaces the saved copy.
      randomUndo[0] = null; applyingRandom[0] = true;
      String current = activity.editor.getText().toString();
      if (!current.isEmpty()) { clearUndo[0] = current; activity.editor.setText(""); }
      else if (!clearUndo[0].isEmpty()) { String restore = clearUndo[0]; clearUndo[0] = ""; activity.editor.setText(restore);
        activity.editor.setSelection(activity.editor.length()); }
      applyingRandom[0] = false;
    });

    ModelCards.attach(activity);
    AdvancedControls.attach(activity);

    // The footer is made visible here, with the generate button and its note added to it.
    activity.actionFooter.setVisibility(View.VISIBLE);
    TextView go = ui.button("生成配音", true, activity::generate); activity.actionFooter.addView(go);
    ui.space(activity.actionFooter, 5);
    TextView note = ui.text("生成后可试听、下载与分享", 10, NativeUi.MUTED, false);
    note.setGravity(Gravity.CENTER); activity.actionFooter.addView(note);

    // The limit shows a placeholder until the balance request succeeds; it stays that way if the
    // request fails.
    String[] limit = {"—"};
    Runnable refresh = () -> {
      if (activity.editor == null || activity.screen != generation) return;
      String value = activity.editor.getText().toString();
      int count = VoiceCost.editorUnits(value);
      usage.setText(count + " / " + limit[0]);
      undo.setVisibility(randomUndo[0] == null ? View.GONE : View.VISIBLE);
      // The button toggles between clear and restore: restore only when the editor is empty and
      // saved text exists, and disabled when both are empty.
      boolean canUndo=value.isEmpty()&&!clearUndo[0].isEmpty();
      clearText.setImageResource(canUndo?android.R.drawable.ic_menu_revert:android.R.drawable.ic_menu_delete);
      clearText.setContentDescription(canUndo?"撤销清空":"清空文案");
      clearText.setTooltipText(canUndo?"撤销清空":"清空文案");
      clearText.setEnabled(!value.isEmpty()||canUndo);
      clearText.setAlpha(clearText.isEnabled()?1:.35f);
      // Generate needs text that is not only whitespace and a selected voice; picking a voice
      // reopens this screen, which runs the check again.
      go.setEnabled(!value.trim().isEmpty() && activity.selected != null);
      go.setAlpha(go.isEnabled()?1:.5f); };
    activity.editor.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s,int start,int count,int after){}
      @Override public void onTextChanged(CharSequence s,int start,int before,int count){
        // Only edits made by the user drop the random-script undo; edits made by code keep it.
        if(!applyingRandom[0]) randomUndo[0]=null;
        // The draft is written out on every keystroke, so it survives leaving the screen.
        activity.draft=s.toString(); activity.persistDraft(); refresh.run();}
      @Override public void afterTextChanged(Editable s){} });
    // The first call sets the counter and all button states before the user makes any edit.
    refresh.run();
    activity.api.get("/api/ai/voice/balance?scope=voice", (balance, error) -> {
      // The limit is applied only if the activity is alive, this screen is still current and no
      // error came back.
      if (!activity.isDestroyed()&&activity.screen==generation&&error == null) { limit[0] = balance.optString("charLimit", "—"); refresh.run(); }
    });
    activity.persistDraft();
  }
}
