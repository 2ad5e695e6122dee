/*
 * Lays out the static top of the video download screen into activity.body and, through webOptions,
 * a link to the web tool. show adds a hero card, then a platform grid, then a heading, in that
 * order. Whatever is added to body afterwards appears under the heading. webOptions is a separate
 * call that adds a menu entry and a short explanatory line.
 */
package net.dratevik.app;

import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

final class ExtractIntro {
    static void show(MainActivity activity) {
        NativeUi ui = activity.ui;
        LinearLayout hero = ui.column(); hero.setPadding(ui.d(18), ui.d(18), ui.d(18), ui.d(18));
        hero.setBackground(ui.surface(0xFFFFF0B7, 22));
        hero.addView(ui.text("视频里的灵感，一键带走", 22, NativeUi.INK, true)); ui.space(hero, 8);
        hero.addView(ui.text("免费无水印下载，保留清晰好画质", 12, NativeUi.MUTED, false)); ui.space(hero, 13);
        LinearLayout pills = ui.row(); String[] labels = {"最佳画质", "视频下载", "音频提取"};
        // The three pills have zero width and weight 1, so they share the hero width equally.
        for (String label : labels) { TextView pill = ui.text(label, 11, NativeUi.INK, true); pill.setPadding(0, ui.d(5), 0, ui.d(5));
            pills.addView(pill, new LinearLayout.LayoutParams(0, -2, 1f)); }
        hero.addView(pills); activity.body.addView(hero); ui.space(activity.body, 16);
        activity.body.addView(ui.text("支持主流视频平台", 13, NativeUi.INK, true)); ui.space(activity.body, 8);
        String[][] rows = {{"B站", "抖音", "快手"}, {"Kwai · 海外快手", "YouTube", "微信视频号"}};
        for (String[] row : rows) { LinearLayout line = ui.row();
            for (String name : row) { TextView item = ui.text(name, 10, NativeUi.MUTED, false); item.setGravity(Gravity.CENTER);
                item.setPadding(ui.d(3), ui.d(9), ui.d(3), ui.d(9)); item.setBackground(ui.surface(0xFFF3EFE4, 12));
                // Each row holds three names of equal weight; the right margin applies to every
                // cell, including the last.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1); params.rightMargin = ui.d(5); line.addView(item, params); }
            activity.body.addView(line); ui.space(activity.body, 5); }
        ui.space(activity.body, 14); activity.body.addView(ui.text("粘贴视频链接", 14, NativeUi.INK, true)); ui.space(activity.body, 8);
    }
    static void webOptions(MainActivity activity) {
        NativeUi ui = activity.ui; ui.space(activity.body, 12);
        activity.body.addView(ui.menu("更多画质与 AI 字幕 ↗", () -> {
            // Opening with ACTION_VIEW can fail when nothing on the device handles the link, and
            // the catch turns that failure into a short toast.
            try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://voice-studio.example/zh/video-audio-downloader"))); }
            catch (Exception ignored) { Toast.makeText(activity, "暂时无法打开网页", Toast.LENGTH_SHORT).show(); }
        }));
        StudioScreens.small(activity.body, ui, "网页支持多分辨率、MP3 提取与 AI 生成 SRT 字幕。");
    }
}
