/*
 * Builds and shows a modal that explains the two credit kinds, using NativeUi helpers for every
 * text, row, column and rounded surface. show assembles a header with a close control, a
 * height-capped scroll area holding two section cards, a two-column comparison and a note, and
 * then a full-width confirm button. section and column are its helpers, and each appends into the
 * parent it is given. Window styling is set before dialog.show() and the width after it, and the
 * showing Dialog is returned to the caller.
 */
package net.dratevik.app;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class CreditGuideDialog {
    /**
     * Returns the dialog already showing; the × control, the confirm button and a tap outside all
     * dismiss it.
     */
    static Dialog show(MainActivity activity) {
        NativeUi ui = activity.ui;
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = ui.column();
        root.setPadding(ui.d(20), ui.d(12), ui.d(20), ui.d(18)); root.setBackground(ui.surface(NativeUi.BG, 24));
        LinearLayout header = ui.row(); header.addView(ui.text("积分怎么选", 20, NativeUi.INK, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // The glyph has no readable text, so the content description gives screen readers a label,
        // and focusable lets accessibility navigation reach it.
        TextView close = ui.text("×", 24, NativeUi.MUTED, false); close.setGravity(Gravity.CENTER); close.setContentDescription("关闭积分说明"); close.setOnClickListener(v -> dialog.dismiss()); close.setFocusable(true); header.addView(close, new LinearLayout.LayoutParams(ui.d(40), ui.d(40)));
        root.addView(header); root.addView(ui.text("按创作类型选择，两种积分分别使用", 12, NativeUi.MUTED, false)); ui.space(root, 14);
        // Limits the scroll area to 80% of the screen height minus the header and button.
        ScrollView scroll = new ScrollView(activity) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                // Example: screenHeightDp 800 gives 640 − 150 = 490, while a 300-high screen gives
                // 90, which the 160 floor raises. AT_MOST lets short content stay below the cap.
                int maxHeight = Math.max(160, (int) (activity.getResources().getConfiguration().screenHeightDp * 0.8d) - 150);
                super.onMeasure(widthSpec, View.MeasureSpec.makeMeasureSpec(ui.d(maxHeight), View.MeasureSpec.AT_MOST));
            }
        };
        scroll.setFillViewport(false); scroll.setVerticalScrollBarEnabled(false); LinearLayout sections = ui.column(); scroll.addView(sections);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the scroll wraps its content up to the
        // cap set in onMeasure.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        section(activity, sections, "音频积分", "让文字与声音，变成音频", "AI 配音 · 声音克隆 · AI 翻唱", "也适用于声音设计、人声分离", NativeUi.SOFT, "声");
        ui.space(sections, 10);
        section(activity, sections, "创作积分", "从图片、视频到原创音乐", "AI 生图 · AI 生视频 · AI 数字人", "AI 音乐、AI 爆款复刻与视频反推", 0xFFEAF0E5, "创");
        ui.space(sections, 16); sections.addView(ui.text("翻唱与音乐，有什么不同？", 12, NativeUi.INK, true)); ui.space(sections, 9);
        LinearLayout compare = ui.row();
        column(activity, compare, "AI 翻唱", "换音色，唱已有歌曲");
        View divider = new View(activity); divider.setBackgroundColor(NativeUi.LINE);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(ui.d(1), ui.d(38)); dividerParams.setMargins(ui.d(8), 0, ui.d(12), 0); compare.addView(divider, dividerParams);
        column(activity, compare, "AI 音乐", "创作新的歌曲与旋律");
        sections.addView(compare); ui.space(sections, 14);
        TextView note = ui.text("两种都需要，可选择组合套餐。\n额度、发放周期与有效期见套餐说明；消耗以功能页为准。", 11, NativeUi.MUTED, false); note.setLineSpacing(ui.d(3), 1f); sections.addView(note);
        ui.space(root, 16); TextView ok = ui.button("知道了", true, dialog::dismiss); ok.setTextSize(14); root.addView(ok, new LinearLayout.LayoutParams(-1, ui.d(44)));
        dialog.setContentView(root); dialog.setCanceledOnTouchOutside(true); Window window = dialog.getWindow();
        // The transparent window background lets the rounded surface drawn on root show at its
        // corners; dimAmount 0.38 sets how dark the activity behind appears.
        if (window != null) { window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); WindowManager.LayoutParams params = window.getAttributes(); params.dimAmount = 0.38f; window.setAttributes(params); }
        dialog.show();
        // The width is applied after show(). Example: a 360-wide screen gives min(356, 324) = 324,
        // and wider screens stop at 356.
        if (window != null) window.setLayout(ui.d(Math.min(356, activity.getResources().getConfiguration().screenWidthDp - 36)), ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }
    /**
     * Appends one tinted card: a 32-square icon chip, then a title and caption that take the rest
     * of the row, then the examples line and a muted detail line. color only tints the card
     * background.
     */
    private static void section(MainActivity activity, LinearLayout parent, String title, String caption, String examples, String detail, int color, String icon) {
        NativeUi ui = activity.ui; LinearLayout card = ui.column(); card.setPadding(ui.d(14), ui.d(13), ui.d(14), ui.d(13)); card.setBackground(ui.surface(color, 16)); parent.addView(card);
        LinearLayout header = ui.row(); TextView iconView = ui.text(icon, 13, NativeUi.ACCENT, true); iconView.setGravity(Gravity.CENTER); iconView.setBackground(ui.surface(0xCCFFFFFF, 10)); LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ui.d(32), ui.d(32)); iconParams.rightMargin = ui.d(10); header.addView(iconView, iconParams);
        LinearLayout text = ui.column(); text.addView(ui.text(title, 15, NativeUi.INK, true)); ui.space(text, 2); text.addView(ui.text(caption, 10, NativeUi.MUTED, false)); header.addView(text, new LinearLayout.LayoutParams(0, -2, 1)); card.addView(header); ui.space(card, 10);
        TextView uses = ui.text(examples, 12, NativeUi.INK, false); uses.setLineSpacing(ui.d(3), 1f); card.addView(uses); ui.space(card, 4); TextView details = ui.text(detail, 11, NativeUi.MUTED, false); details.setLineSpacing(ui.d(3), 1f); card.addView(details);
    }
    /**
     * Adds a bold title over a muted detail as a zero-width column with weight 1, so the two calls
     * in show split the row evenly around the divider.
     */
    private static void column(MainActivity activity, LinearLayout parent, String title, String detail) {
        LinearLayout column = activity.ui.column(); column.addView(activity.ui.text(title, 12, NativeUi.INK, true)); activity.ui.space(column, 4); TextView text = activity.ui.text(detail, 10, NativeUi.MUTED, false); text.setLineSpacing(activity.ui.d(2), 1f); column.addView(text); parent.addView(column, new LinearLayout.LayoutParams(0, -2, 1));
    }
}
