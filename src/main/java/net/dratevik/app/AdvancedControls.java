/*
 * Builds the bottom-sheet dialog where the user edits per-model voice settings and inserts pause
 * or sound tokens into the editor text. attach adds a menu entry, and each tap constructs a new
 * panel. The constructor makes the dialog shell, then render rebuilds the scrolling body from the
 * working options and speed whenever a choice, reset or upload changes what should be shown. Edits
 * stay in the panel until the apply button validates them and writes them back to the activity.
 * The activity's advancedPanel points at the open panel, and picked takes the file the user chose
 * for the emotion upload.
 */
package net.dratevik.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/** Android-native container for the shared advanced voice controls. */
final class AdvancedControls {
    /**
     * Request code sent with the audio open-document intent from the upload button in render.
     */
    static final int PICK_EMOTION = 6601;

    private interface NumberChanged { void set(double value); }
    private interface Choice { void set(String value); }

    /**
     * Each tap on the menu row creates a fresh panel. The caption shows the speed as it was when
     * attach ran, with two decimals, so 1.25 reads "1.25×".
     */
    static void attach(MainActivity activity) {
        NativeUi ui = activity.ui;
        TextView button = ui.menu("高级控制 · 语速 / 情绪 / 更多", () -> new AdvancedControls(activity));
        button.setBackground(ui.surface(NativeUi.SURFACE, 18));
        activity.body.addView(button);
        StudioScreens.small(activity.body, ui, "按模型调整参数 · 当前语速 "
                + String.format(Locale.ROOT, "%.2f", activity.speed) + "×");
    }

    private final MainActivity activity;
    private final NativeUi ui;
    private final AlertDialog dialog;
    private final LinearLayout body;
    private final TextView error;
    private final TextView apply;
    /**
     * Working state for the open dialog. It is written back to the activity only when apply
     * succeeds.
     */
    private AdvancedVoiceOptions options;
    private double speed;
    /**
     * True while an emotion audio upload is running. It blocks apply and a second file pick.
     */
    private boolean uploading;

    private AdvancedControls(MainActivity activity) {
        this.activity = activity;
        this.ui = activity.ui;
        // Edits go to the object returned by copy(), so closing the dialog without applying leaves
        // activity.advanced as it was.
        options = activity.advanced.copy();
        speed = activity.speed;
        activity.advancedPanel = this;
        LinearLayout root = ui.column();
        root.setPadding(ui.d(20), ui.d(16), ui.d(20), ui.d(16));
        LinearLayout header = ui.row();
        header.addView(ui.text("高级控制", 20, NativeUi.INK, true), new LinearLayout.LayoutParams(0, -2, 1f));
        // Reset puts in fresh default options and speed 1, then re-renders so every control shows
        // the defaults.
        header.addView(ui.chip("重置", false, () -> { options = new AdvancedVoiceOptions(); speed = 1; render(); }));
        // The click action is a placeholder. The real listener is set once the dialog exists.
        TextView close = ui.chip("×", false, () -> {});
        close.setContentDescription("关闭高级控制");
        header.addView(close, new LinearLayout.LayoutParams(ui.d(44), ui.d(44)));
        root.addView(header);
        StudioScreens.small(root, ui, "当前模型：" + activity.model + " · 应用后用于下次生成");
        ScrollView scroll = new ScrollView(activity);
        body = ui.column();
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        error = ui.text("", 12, NativeUi.ACCENT, false);
        error.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(error);
        ui.space(root, 8);
        // Validation through options.request runs first, so a thrown exception leaves the activity
        // untouched, shows its message, and keeps the dialog open. On success the options and
        // speed are stored and persisted, then the dialog closes and compose runs.
        apply = ui.button("应用设置", true, () -> {
            if (uploading) return;
            try {
                options.request(activity.model, speed);
                activity.advanced = options.copy();
                activity.speed = speed;
                activity.persistDraft();
                dialogDismiss();
                activity.compose();
            } catch (Exception exception) { error.setText(exception.getMessage()); }
        });
        root.addView(apply);
        dialog = new AlertDialog.Builder(activity).setView(root).create();
        close.setOnClickListener(v -> dialog.dismiss());
        // The panel clears activity.advancedPanel only if it still points to this panel. That way
        // a newer panel's registration survives this one closing.
        dialog.setOnDismissListener(dismissed -> { if (activity.advancedPanel == this) activity.advancedPanel = null; });
        render(); dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(ui.surface(NativeUi.BG, 26));
            window.setGravity(Gravity.BOTTOM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            int screenHeight = activity.getResources().getConfiguration().screenHeightDp;
            // Full width, with a height of the smaller of 700dp and the screen height minus 48dp.
            // A 640dp-tall screen gets 592dp.
            window.setLayout(-1, ui.d(Math.min(700, screenHeight - 48)));
        }
    }

    // Lambdas created in the constructor cannot read the final dialog field directly.
    private void dialogDismiss() {
        dialog.dismiss();
    }

    private void title(String value) {
        ui.space(body, 16); body.addView(ui.text(value, 14, NativeUi.INK, true)); ui.space(body, 8);
    }

    /**
     * The SeekBar works in whole steps of size increment from minimum. Speed, from 0.5 to 2 in
     * steps of 0.05, gets a max of 30, and an initial 1.0 sits at progress 10.
     */
    private void slider(String label, double initial, double minimum, double maximum,
                        double increment, String suffix, NumberChanged changed) {
        LinearLayout group = ui.column();
        TextView value = ui.text("", 12, NativeUi.MUTED, false); group.addView(value);
        SeekBar bar = new SeekBar(activity);
        bar.setContentDescription(label);
        bar.setProgressTintList(ColorStateList.valueOf(NativeUi.ACTION));
        bar.setThumbTintList(ColorStateList.valueOf(NativeUi.ACTION));
        bar.setMax((int) Math.round((maximum - minimum) / increment));
        bar.setProgress((int) Math.round((initial - minimum) / increment));
        Runnable set = () -> value.setText(label + "  " + String.format(
                Locale.ROOT, increment >= 1 ? "%.0f" : "%.2f", minimum + bar.getProgress() * increment) + suffix);
        set.run();
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                set.run();
                // Only user drags report a value. The slider's own changes update the label alone.
                if (fromUser) changed.set(minimum + progress * increment);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        group.addView(bar, new LinearLayout.LayoutParams(-1, ui.d(40)));
        body.addView(group);
    }

    private void number(String label, String key, double initial, double minimum,
                        double maximum, double increment, String suffix) {
        // The key and initial go to options.number to choose the starting position. Later moves
        // store the value under the same key.
        slider(label, options.number(key, initial), minimum, maximum, increment, suffix,
                value -> options.set(key, value));
    }

    private void toggle(String label, String key, boolean initial) {
        Switch toggle = new Switch(activity);
        toggle.setText(label); toggle.setTextSize(12); toggle.setTextColor(NativeUi.INK);
        toggle.setMinHeight(ui.d(44)); toggle.setChecked(options.flag(key, initial));
        toggle.setOnCheckedChangeListener((button, checked) -> options.set(key, checked));
        body.addView(toggle);
    }

    private void input(String label, String key, String hint, boolean multiline) {
        body.addView(ui.text(label, 12, NativeUi.MUTED, true)); ui.space(body, 6);
        EditText field = ui.input(hint, multiline);
        field.setText(options.text(key)); field.setContentDescription(label);
        if (multiline) field.setMinLines(2); else field.setSingleLine(true);
        field.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Every edit stores the field's whole current text under the key.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { options.set(key, s.toString()); }
            @Override public void afterTextChanged(android.text.Editable s) {}
        });
        body.addView(field); ui.space(body, 10);
    }

    private void choices(String label, String value, String[] labels, String[] values, Choice choice) {
        // If value is not among values, the menu label falls back to the first label. The picker
        // gets index -1, so no item is checked.
        TextView selector = ui.menu(label + "：" + labels[Math.max(0, java.util.Arrays.asList(values).indexOf(value))], () ->
                new AlertDialog.Builder(activity).setTitle(label).setSingleChoiceItems(labels,
                        java.util.Arrays.asList(values).indexOf(value), (picker, which) -> {
                            // Re-rendering after the pick updates this menu's label and shows any
                            // controls that depend on the new choice.
                            choice.set(values[which]); picker.dismiss(); render();
                        }).setNegativeButton("取消", null).show());
        body.addView(selector);
    }

    private void insert(String token) {
        if (activity.editor == null) return;
        // Selection positions can be negative when the editor has none, so they are clamped to 0
        // and end is kept at least at start. The selected text is replaced by the token and the
        // caret moves past it.
        int start = Math.max(0, activity.editor.getSelectionStart());
        int end = Math.max(start, activity.editor.getSelectionEnd());
        activity.editor.getText().replace(start, end, token);
        activity.editor.setSelection(start + token.length());
        // The draft is synced and persisted right away, separate from apply.
        activity.draft = activity.editor.getText().toString(); activity.persistDraft();
        Toast.makeText(activity, "已插入文案：" + token, Toast.LENGTH_SHORT).show();
    }

    private void tokens(String[] labels, String[] tokens) {
        LinearLayout row = null;
        for (int i = 0; i < labels.length; i++) {
            // Chips are laid out three to a row. Eight labels give rows of 3, 3 and 2.
            if (i % 3 == 0) { row = ui.row(); body.addView(row); }
            String token = tokens[i]; TextView chip = ui.chip(labels[i], false, () -> insert(token));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1f);
            params.rightMargin = ui.d(5); params.bottomMargin = ui.d(5); row.addView(chip, params);
        }
        // The last row is padded with empty weighted spaces so its chips keep the same width as
        // full rows. With no labels, row stays null and nothing is added.
        if (row != null) while (row.getChildCount() < 3) row.addView(new android.widget.Space(activity),
                new LinearLayout.LayoutParams(0, 1, 1f));
    }

    private void render() {
        // The whole body is rebuilt, and the error text is cleared. Callers that need to show an
        // error must set it after render.
        body.removeAllViews(); error.setText("");
        title("声音调节");
        slider("语速", speed, .5, 2, .05, "×", value -> speed = value);
        // The pitch slider is skipped for the "sonara" model.
        if (!activity.model.equals("sonara")) number("音调", "pitch", 0, -12, 12, 1, " 半音");
        number("音量", "volume", 1, .1, 2, .05, "×");
        title("插入停顿");
        tokens(new String[] {"0.3 秒", "0.5 秒", "1 秒", "1.5 秒", "2 秒", "3 秒"},
                new String[] {"#0.3s#", "#0.5s#", "#1s#", "#1.5s#", "#2s#", "#3s#"});
        StudioScreens.small(body, ui, "停顿与声音标签会直接插入正文光标处。");
        if (activity.model.equals("v1-real") || activity.model.equals("v2-emotion")) {
            title("多音字纠正");
            input("读音规则", "pronunciation", "每行一条，例如：重庆=chong2 qing4", true);
        }
        if (activity.model.equals("v2-emotion")) {
            title("情绪控制");
            choices("情绪方式", options.text("emotionMode"),
                    new String[] {"跟随原声", "情绪参考音频", "情绪描述", "八维情绪"},
                    new String[] {"", "reference_audio", "text", "vector"}, value -> options.set("emotionMode", value));
            // The mode is read again after the selector is built, so the fields below match the
            // stored choice.
            String mode = options.text("emotionMode");
            if (mode.equals("text")) input("情绪描述", "emotionText", "例如：温柔、平静，带一点喜悦", false);
            if (mode.equals("vector")) {
                String[] names = {"喜悦", "愤怒", "悲伤", "恐惧", "兴奋", "低落", "惊讶", "平静"};
                // Eight sliders, stored under emotion0 to emotion7, each from 0 to 1 in steps of
                // 0.05.
                for (int i = 0; i < 8; i++) number(names[i], "emotion" + i, 0, 0, 1, .05, "");
            }
            if (mode.equals("reference_audio")) {
                // The button text shows whether an upload is running, or whether an emotion URL is
                // already stored.
                TextView upload = ui.button(uploading ? "正在上传…" : options.text("emotionUrl").isEmpty() ? "上传情绪参考音频" : "更换情绪参考音频", false, () -> {
                    if (uploading) return;
                    activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*"), PICK_EMOTION);
                });
                body.addView(upload);
                StudioScreens.small(body, ui, options.text("emotionUrl").isEmpty() ? "支持音频文件，最大 10 MB" : "参考音频已上传");
            }
        }
        if (activity.model.equals("v3-qwen")) {
            title("风格与指令");
            input("表达指令", "instructions", "例如：用温暖、自然的语气讲述", true);
        }
        if (activity.model.equals("omni") || activity.model.equals("voxcpm")) {
            boolean omni = activity.model.equals("omni"); String prefix = omni ? "omni" : "vox";
            title("模型专属设置");
            input("声音描述", prefix + "Instruct", "描述语气、音色与表达方式", true);
            String[] values = omni ? new String[] {"", "american accent", "british accent", "australian accent", "canadian accent", "indian accent", "chinese accent", "korean accent", "japanese accent", "portuguese accent", "russian accent", "河南话", "陕西话", "四川话", "贵州话", "云南话", "桂林话", "济南话", "石家庄话", "甘肃话", "宁夏话", "青岛话", "东北话"} :
                    new String[] {"", "粤语", "吴语", "闽南语", "四川话", "东北话", "河南话", "陕西话", "山东话", "天津话"};
            // Labels start as the raw values, with the empty first value shown as "不指定". For omni,
            // labels 1 to 10 are replaced by Chinese names for the English accent values. The
            // dialect entries after them show their values directly.
            String[] labels = values.clone(); labels[0] = "不指定";
            if (omni) System.arraycopy(new String[] {"美式口音", "英式口音", "澳洲口音", "加拿大口音", "印度口音", "中式口音", "韩国口音", "日式口音", "葡萄牙口音", "俄罗斯口音"}, 0, labels, 1, 10);
            choices("口音 / 方言", options.text(prefix + "Dialect"), labels, values,
                    value -> options.set(prefix + "Dialect", value));
            // The stored step count is turned into an integer string so it can match "16" or "32".
            // The default is 32 for omni and 16 for voxcpm.
            choices("推理步数", String.valueOf((int) options.number(prefix + "Steps", omni ? 32 : 16)),
                    new String[] {"16 · 更快", "32 · 更精细"}, new String[] {"16", "32"},
                    value -> options.set(prefix + "Steps", Integer.parseInt(value)));
            // Guidance can go up to 5 on omni and up to 3 on voxcpm.
            number("引导强度", prefix + "Cfg", 2, 1, omni ? 5 : 3, .1, "");
            if (omni) {
                toggle("参考音频降噪", "omniPre", true);
                toggle("裁剪首尾静音", "omniPost", true);
                input("固定时长（秒）", "omniDuration", "留空为自动", false);
                title("声音标签");
                tokens(new String[] {"笑声", "叹气", "疑问", "惊讶啊", "不满", "确认", "惊讶哦", "惊讶哇"},
                        new String[] {"[laughter]", "[sigh]", "[question-en]", "[surprise-ah]",
                                "[dissatisfaction-hnn]", "[confirmation-en]", "[surprise-oh]", "[surprise-wa]"});
            }
        }
        title("输出设置");
        toggle("生成字幕", "subtitle", false);
        toggle("紧凑模式 · 压缩长停顿", "compact", false);
        // Range 50 to 2000 ms in 50 ms steps, which gives 39 slider steps.
        number("最长保留静音", "compactMs", 200, 50, 2000, 50, " ms");
        StudioScreens.small(body, ui, "静音阈值仅在紧凑模式开启时生效。重置不删除正文中的停顿和标签。");
        ui.space(body, 12);
    }

    void picked(Uri uri) {
        // A file picked after the dialog has closed is ignored.
        if (!dialog.isShowing()) return;
        // Rendering after setting uploading shows the busy label on the upload button.
        uploading = true; apply.setEnabled(false); render();
        activity.api.uploadEmotion(uri, (json, failure) -> {
            // If the activity is destroyed or the dialog has closed, the result is dropped and
            // nothing is updated.
            if (activity.isDestroyed() || !dialog.isShowing()) return;
            uploading = false; apply.setEnabled(true);
            // render runs before the failure text is set, because render clears the error label.
            if (failure != null) { render(); error.setText(failure); return; }
            options.set("emotionUrl", json.optString("url")); render();
        });
    }
}
