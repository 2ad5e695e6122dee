/*
 * Builds the voice design screen, where a user describes a voice and a sample line, can have the
 * description rewritten by an AI request, submits a generation task, polls it until audio arrives,
 * then plays it and saves it under a name. show() builds the views and loads the signed-in user's
 * first stored record. generate() checks the session and any unfinished record before submit()
 * stores a "submitting" record and posts. renderRecord() picks the UI from the record's status and
 * save state, and poll() with schedulePoll() re-query the task on the activity timer. The busy,
 * saving and polishing flags keep requests from overlapping, and each async callback compares the
 * screen number it captured with activity.screen before it touches any view.
 */
package net.dratevik.app;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class VoiceDesign {
    /**
     * Used in parallel with PRESET_NAMES: the chip labelled PRESET_NAMES[i] fills in PRESETS[i].
     * The chip loop runs to PRESETS.length and indexes both arrays, so they must stay the same
     * length.
     */
    static final String[] PRESETS = {
            "年轻女性，音色温暖柔和，气声轻微，语气亲切自然，像朋友在耳边分享故事。",
            "成熟男性，中低音，声音饱满有磁性，吐字清晰，语速适中，适合纪录片旁白。",
            "年轻女性，声音清亮有活力，表达热情、有感染力，节奏轻快，适合直播商品讲解。",
            "成熟女性，中音区，音色干净、知性，表达从容专业，咬字清晰，适合知识讲解。"
    };
    static final String[] PRESET_NAMES = {"温柔陪伴", "磁性男声", "活力带货", "知性讲解"};

    private final MainActivity activity;
    private final NativeUi ui;
    private final AiCreationStore store;
    /**
     * The view fields point at widgets from the latest show() and are replaced on each rebuild.
     * nameView is null whenever no name input is on screen.
     */
    private EditText descriptionView;
    private EditText sampleView;
    private EditText nameView;
    private TextView state;
    private TextView polish;
    private TextView generate;
    private ProgressBar loading;
    private LinearLayout result;
    /**
     * Set while generate() checks the session and again while submit() posts the task. While it is
     * set, polish, generate and save all return at once.
     */
    private boolean busy;
    private boolean saving;

    /**
     * These strings keep the user's text when views are thrown away. capture() copies it from the
     * live inputs, and snapshot() and restore() carry it through a Bundle.
     */
    private String description = "";
    private String sample = "你好，很高兴与你相遇。愿我的声音，为你的故事带来一点温度。";
    private String name = "";
    /**
     * Id of the user whose records are shown. It is reset to empty on each show() until the
     * session answers.
     */
    private String owner = "";
    /**
     * Record that renderRecord() draws. It is either the first record from store.own(owner) or the
     * creation just submitted, and poll() and save() change it in place.
     */
    private JSONObject record;
    private boolean polishing;
    /**
     * Raised on each polish() call. A polish response is applied only if its captured token still
     * equals this value.
     */
    private int polishRequest;
    /**
     * Together with polling and pollScreen, records which task id and screen have a status request
     * in flight. poll() uses them to drop duplicate requests.
     */
    private String pollId = "";
    private int pollScreen = -1;
    /**
     * Delayed poll kept so it can be removed from activity.timer before another is posted. This
     * leaves at most one scheduled poll from this object.
     */
    private Runnable pollNext;
    private boolean polling;

    VoiceDesign(MainActivity activity) {
        this.activity = activity;
        ui = activity.ui;
        store = new AiCreationStore(activity, "voice-design-v1");
    }

    /**
     * Adds two side-by-side entry tiles to activity.body. The voice design tile opens this
     * object's show().
     */
    static void entries(MainActivity activity) {
        NativeUi ui = activity.ui;
        LinearLayout row = ui.row();
        entry(activity, row, "克隆声音", "还原你的真实音色", 2, activity::cloneVoice, false);
        entry(activity, row, "声音设计", "描述一个理想声音", 5, activity.voiceDesign::show, true);
        activity.body.addView(row);
        ui.space(activity.body, 15);
    }

    /**
     * Builds one tile: a tinted NavIcon of the given type, a title and a subtitle. green switches
     * the icon tint and background; the click runs action.
     */
    private static void entry(MainActivity activity, LinearLayout row, String title, String text,
                              int type, Runnable action, boolean green) {
        NativeUi ui = activity.ui;
        LinearLayout item = ui.row();
        item.setPadding(ui.d(10), ui.d(13), ui.d(8), ui.d(13));
        GradientDrawable background = ui.surface(Color.WHITE, 17);
        background.setStroke(ui.d(1), NativeUi.LINE);
        item.setBackground(background);
        ImageView icon = new ImageView(activity);
        NavIcon drawable = new NavIcon(type, ui.d(21));
        drawable.setTint(green ? 0xff637554 : NativeUi.ACCENT);
        icon.setImageDrawable(drawable);
        icon.setPadding(ui.d(6), ui.d(6), ui.d(6), ui.d(6));
        icon.setBackground(ui.surface(green ? 0xffeaf0df : NativeUi.SOFT, 11));
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        item.addView(icon, new LinearLayout.LayoutParams(ui.d(32), ui.d(36)));

        LinearLayout labels = ui.column();
        labels.setPadding(ui.d(8), 0, 0, 0);
        labels.addView(ui.text(title, 13, NativeUi.INK, true));
        ui.space(labels, 6);
        labels.addView(ui.text(text, 10, NativeUi.MUTED, false));
        item.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        item.setMinimumHeight(ui.d(76));
        item.setFocusable(true);
        item.setContentDescription(title);
        item.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        // The row is still empty when the first tile is added, so only that tile gets a right
        // margin. This leaves one gap between the two tiles.
        if (row.getChildCount() == 0) params.rightMargin = ui.d(8);
        row.addView(item, params);
    }

    /**
     * Callers capture activity.screen before an async call. If the page has since been rebuilt or
     * left, the numbers differ and the callback must not touch the old views.
     */
    private boolean visible(int screen) {
        return activity.screen == screen && !activity.isDestroyed();
    }

    /**
     * Each input is read only if it exists. When, for example, no name field is on screen, the
     * last captured name is kept instead of being cleared.
     */
    private void capture() {
        if (descriptionView != null) description = descriptionView.getText().toString();
        if (sampleView != null) sample = sampleView.getText().toString();
        if (nameView != null) name = nameView.getText().toString();
    }

    void snapshot(Bundle out) {
        // Captures first so the saved state includes text typed since the last rebuild.
        capture();
        out.putString("voiceDesignDescription", description);
        out.putString("voiceDesignSample", sample);
        out.putString("voiceDesignName", name);
    }

    void restore(Bundle in) {
        description = in.getString("voiceDesignDescription", "");
        // The sample falls back to its current value, the built-in greeting, rather than to an
        // empty string.
        sample = in.getString("voiceDesignSample", sample);
        name = in.getString("voiceDesignName", "");
    }

    void show() {
        // Captures before the view fields are nulled so text typed on the previous build carries
        // over. record and owner are cleared so another user's record is not shown before the
        // session answers.
        capture();
        descriptionView = null;
        sampleView = null;
        nameView = null;
        record = null;
        owner = "";
        activity.page("声音设计", 1);
        activity.route = "voice_design";
        // Read after page() so every callback started on this build compares against this build's
        // screen number.
        final int screen = activity.screen;

        LinearLayout hero = ui.card(activity.body);
        hero.setBackground(ui.surface(NativeUi.SOFT, 21));
        hero.addView(ui.text("好声音，从想象开始。", 23, NativeUi.INK, true));
        ui.space(hero, 9);
        hero.addView(ui.text("用文字描述音色、语气与感觉，\n设计一个属于你的声音。",
                12, NativeUi.MUTED, false));

        LinearLayout promptRow = ui.row();
        promptRow.addView(ui.text("01 / 描述声音", 13, NativeUi.INK, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        polish = ui.chip("✧ AI 润色", false, this::polish);
        promptRow.addView(polish);
        activity.body.addView(promptRow);
        ui.space(activity.body, 9);
        descriptionView = ui.input("例如：温暖的年轻女声，轻柔自然，带一点微笑，适合讲睡前故事。",
                true);
        // The 500-character cap matches the counter text and the truncation of polished
        // descriptions.
        descriptionView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        descriptionView.setMinLines(3);
        descriptionView.setMaxLines(7);
        descriptionView.setText(description);
        activity.body.addView(descriptionView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final TextView counter = ui.text(description.length() + " / 500", 10, NativeUi.MUTED, false);
        counter.setGravity(Gravity.END);
        activity.body.addView(counter);
        descriptionView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps description current on every keystroke. Preset chips and polish results
                // reach it through the same listener.
                description = s.toString();
                counter.setText(s.length() + " / 500");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ui.space(activity.body, 9);
        LinearLayout presets = ui.row();
        for (int i = 0; i < PRESETS.length; i++) {
            final int index = i;
            TextView chip = ui.chip(PRESET_NAMES[i], false, () ->
                    descriptionView.setText(PRESETS[index]));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (i < PRESETS.length - 1) params.rightMargin = ui.d(4);
            presets.addView(chip, params);
        }
        activity.body.addView(presets);

        ui.space(activity.body, 21);
        LinearLayout sampleRow = ui.row();
        sampleRow.addView(ui.text("02 / 试听文案", 13, NativeUi.INK, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Switches between two built-in lines. Text starting with the greeting prefix becomes the
        // second line, and any other text, including the user's own, is replaced by the greeting.
        sampleRow.addView(ui.chip("换一句 ↻", false, () -> {
            String current = sampleView.getText().toString();
            sampleView.setText(current.startsWith("你好")
                    ? "把每一个平凡的日子，讲成值得收藏的故事。欢迎来到我的声音世界。"
                    : "你好，很高兴与你相遇。愿我的声音，为你的故事带来一点温度。");
        }));
        activity.body.addView(sampleRow);
        ui.space(activity.body, 9);
        sampleView = ui.input("写一小段文案，听听这个声音", true);
        sampleView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        sampleView.setMinLines(2);
        sampleView.setMaxLines(5);
        sampleView.setText(sample);
        activity.body.addView(sampleView);

        ui.space(activity.body, 11);
        activity.body.addView(ui.text("自然表达模型 · AI 润色免费，生成试听使用音频积分。",
                11, NativeUi.MUTED, false));
        state = ui.text("正在确认账号与上次试听…", 12, NativeUi.MUTED, false);
        ui.space(activity.body, 9);
        LinearLayout progress = ui.row();
        loading = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
        loading.setIndeterminate(true);
        loading.setIndeterminateTintList(ColorStateList.valueOf(NativeUi.ACCENT));
        loading.setVisibility(View.GONE);
        loading.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams spin = new LinearLayout.LayoutParams(ui.d(19), ui.d(19));
        spin.rightMargin = ui.d(9);
        progress.addView(loading, spin);
        state.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        progress.addView(state, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        activity.body.addView(progress);
        generate = ui.button("✧ 生成试听", true, this::generate);
        // busy or saving may still be set by a request started on an earlier build, so the button
        // starts disabled in that case.
        generate.setEnabled(!busy && !saving);
        ui.space(activity.body, 11);
        activity.body.addView(generate);
        result = ui.column();
        activity.body.addView(result);
        ui.space(activity.body, 18);
        activity.body.addView(ui.menu("想还原真人声音？去克隆 →", activity::cloneVoice));
        // Signed out, the screen only shows a hint. Signed in, it loads the owner's records and
        // draws the one at index 0. A store error disables generate, because unfinished tasks
        // cannot then be checked.
        activity.api.get("/api/auth/get-session", (session, error) -> {
            if (!visible(screen)) return;
            if (error != null) {
                state.setText("账号暂时无法读取：" + error);
                return;
            }
            JSONObject user = session.optJSONObject("user");
            if (user == null) {
                state.setText("可以先描述声音，登录后生成试听并保存。");
                return;
            }
            owner = user.optString("id");
            try {
                JSONArray records = store.own(owner);
                record = records.length() > 0 ? records.optJSONObject(0) : null;
                renderRecord(screen);
            } catch (Exception recordError) {
                state.setText(recordError.getMessage());
                generate.setEnabled(false);
            }
        });
    }

    private void login() {
        // After the login flow, show() rebuilds the whole page, which reloads the session and the
        // record.
        NativeAuth.show(activity, NativeAuth.LOGIN, this::show);
    }

    private void message(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    private void polish() {
        // VoiceDesignPolicy.polish builds the request and may throw. Its message is shown as a
        // toast and no request is sent.
        if (polishing || busy || saving) return;
        capture();
        final JSONObject request;
        try {
            request = VoiceDesignPolicy.polish(description);
        } catch (Exception error) {
            message(error.getMessage());
            return;
        }
        // The text at request time is kept so a reply cannot overwrite edits made while it was
        // pending.
        final String original = description;
        final int screen = activity.screen;
        final int token = ++polishRequest;
        polishing = true;
        polish.setEnabled(false);
        polish.setText("润色中…");
        activity.api.get("/api/auth/get-session", (session, error) -> {
            // When the page is gone, only the flag is cleared, because the chip belongs to
            // discarded views.
            if (!visible(screen)) {
                polishing = false;
                return;
            }
            if (error != null || session.optJSONObject("user") == null) {
                polishing = false;
                polish.setEnabled(true);
                polish.setText("✧ AI 润色");
                if (error != null) message(error);
                else login();
                return;
            }
            activity.api.postForSession("/api/ai/voice/design/instruct", request,
                    null, session, (body, failure) -> {
                        // Cleared before the screen and token checks so an outdated or off-screen
                        // reply still unblocks later polish, generate and save calls.
                        polishing = false;
                        if (!visible(screen) || token != polishRequest) return;
                        polish.setEnabled(true);
                        polish.setText("✧ AI 润色");
                        if (failure != null) {
                            message(failure);
                            return;
                        }
                        String polished = body.optString("instruct").trim();
                        if (polished.isEmpty()) {
                            message("暂未生成描述，请稍后重试");
                            return;
                        }
                        // The live text must still equal the text that was sent. Otherwise the
                        // user edited during the request and the reply is dropped with a toast.
                        if (!descriptionView.getText().toString().equals(original)) {
                            message("描述已更改，本次润色未覆盖你的新内容");
                            return;
                        }
                        // Cut to the 500-character input limit. A 620-character reply keeps its
                        // first 500 characters.
                        descriptionView.setText(polished.substring(0,
                                Math.min(500, polished.length())));
                    });
        });
    }

    private void generate() {
        // busy covers only the session check here. The callback clears it before submit() sets it
        // again for the task post.
        if (busy || saving || polishing) return;
        capture();
        final JSONObject request;
        try {
            request = VoiceDesignPolicy.request(description, sample);
        } catch (Exception error) {
            message(error.getMessage());
            return;
        }
        final int screen = activity.screen;
        busy = true;
        generate.setEnabled(false);
        state.setText("正在确认账号与已有任务…");
        activity.api.get("/api/auth/get-session", (session, error) -> {
            // Cleared before the visibility check so leaving the page mid-request does not leave
            // generate blocked.
            busy = false;
            if (!visible(screen)) return;
            generate.setEnabled(true);
            if (error != null) {
                state.setText(error);
                return;
            }
            JSONObject user = session.optJSONObject("user");
            if (user == null) {
                login();
                return;
            }
            String userId = user.optString("id");
            try {
                JSONArray records = store.own(userId);
                JSONObject existing = records.length() > 0 ? records.optJSONObject(0) : null;
                // When the first stored record is still unfinished by VoiceDesignPolicy.pending,
                // that record is shown and nothing is submitted. A toast asks the user to check
                // the earlier result first.
                if (VoiceDesignPolicy.pending(existing)) {
                    owner = userId;
                    record = existing;
                    renderRecord(screen);
                    message("请先查看上次试听结果，避免重复扣费");
                    return;
                }
            } catch (Exception recordError) {
                state.setText(recordError.getMessage());
                return;
            }
            submit(session, userId, request);
        });
    }

    /**
     * The creation is stored as "submitting" before the POST, so an interrupted request leaves a
     * record that renderRecord treats as unconfirmed instead of no record at all.
     */
    private void submit(JSONObject session, String userId, JSONObject request) {
        if (busy) return;
        busy = true;
        final JSONObject creation = new JSONObject();
        try {
            creation.put("localId", UUID.randomUUID().toString())
                    .put("owner", userId)
                    .put("tool", "voice_design")
                    .put("status", "submitting")
                    .put("request", request)
                    .put("createdAt", System.currentTimeMillis());
            store.save(creation);
        } catch (Exception error) {
            busy = false;
            message(error.getMessage());
            return;
        }
        final int screen = activity.screen;
        generate.setEnabled(false);
        generate.setText("正在生成试听…");
        loading.setVisibility(View.VISIBLE);
        state.setText("正在生成试听，请稍候…");
        activity.api.postForSession("/api/ai/voice/design", request, null, session,
                (body, error) -> {
                    busy = false;
                    try {
                        if (error != null) {
                            // A failed post is marked "rejected" only when the response body sets
                            // definitelyRejected. Any other failure becomes "unknown", because the
                            // task may have been created on the server.
                            creation.put("status", body != null
                                            && body.optBoolean("definitelyRejected")
                                    ? "rejected" : "unknown")
                                    .put("error", error);
                        } else {
                            // Accepts either taskId or task_id. When both are missing, the result
                            // is empty and the record is marked "unknown".
                            String taskId = body.optString("taskId", body.optString("task_id"));
                            if (taskId.isEmpty()) {
                                creation.put("status", "unknown")
                                        .put("error", "服务未返回任务编号，请先核对网站任务");
                            } else {
                                // Called for its validation only. If it throws, the catch shows a
                                // toast and the creation is not saved again, so the stored status
                                // stays "submitting".
                                VoiceDesignPolicy.path(taskId);
                                creation.put("taskId", taskId)
                                        .put("status", "processing");
                            }
                        }
                        // The store is updated even if the page has been left, so the outcome is
                        // kept for the next visit.
                        store.save(creation);
                    } catch (Exception recordError) {
                        // The screen still goes on to draw the in-memory creation after this
                        // toast.
                        message("请求可能已提交，但记录更新失败。请先核对网站任务，勿重复生成。");
                    }
                    if (!visible(screen)) return;
                    owner = userId;
                    record = creation;
                    renderRecord(screen);
                });
    }

    /**
     * Rebuilds the result area from record. Generate stays disabled while a request is in flight
     * or VoiceDesignPolicy.pending(record) holds, which stops a second charge.
     */
    private void renderRecord(int screen) {
        if (!visible(screen) || result == null) return;
        result.removeAllViews();
        nameView = null;
        generate.setEnabled(!busy && !saving && !VoiceDesignPolicy.pending(record));
        // The spinner and busy button label cover only "processing" and "pending". Other states
        // reset them, except the fallthrough at the end, which turns them on again.
        boolean pending = record != null && (record.optString("status").equals("processing")
                || record.optString("status").equals("pending"));
        loading.setVisibility(pending ? View.VISIBLE : View.GONE);
        generate.setText(pending ? "正在生成试听…" : "✧ 生成试听");
        if (record == null) {
            state.setText("从灵感标签开始，或写下你想听到的声音。");
            return;
        }
        String status = record.optString("status");
        // "submitting" or "unknown" means the server outcome was never confirmed. The only action
        // offered is a link to the cloud works list for manual checking.
        if (status.equals("submitting") || status.equals("unknown")) {
            state.setText("上次提交结果待确认，请先核对任务，不要重复生成。\n"
                    + record.optString("error"));
            result.addView(ui.button("查看我的声音作品 ↗", false,
                    () -> CloudWorks.show(activity, "voice")));
            return;
        }
        if (status.equals("processing") || status.equals("pending")) {
            state.setText("声音正在塑造中…可离开页面，稍后回来查看。");
            // Each render starts polling again at attempt 0, which gives the short 4-second
            // interval.
            poll(record, screen, 0);
            return;
        }
        if (status.equals("failed") || status.equals("rejected")) {
            state.setText(record.optString("error", "试听未完成，请修改描述后再试"));
            return;
        }
        // A completed record is shown only if AiCreationPolicy.secure accepts its audioUrl. A
        // completed record whose URL fails that check falls through to the final branch and is
        // polled again.
        if (status.equals("completed") && AiCreationPolicy.secure(record.optString("audioUrl"))) {
            state.setText("试听已生成 · 可以先听，再决定是否保存。");
            LinearLayout card = ui.card(result);
            card.setBackground(ui.surface(0xfff0f4e8, 18));
            card.addView(ui.text("你的声音，准备好了", 17, NativeUi.INK, true));
            JSONObject requestSnapshot = record.optJSONObject("request");
            ui.space(card, 7);
            if (requestSnapshot != null) {
                card.addView(ui.text(requestSnapshot.optString("instruct"),
                        11, NativeUi.MUTED, false));
            }
            ui.space(card, 12);
            // The record is captured so the play and save buttons act on this record even if the
            // record field is later replaced.
            final JSONObject currentRecord = record;
            card.addView(ui.button("▶ 试听设计音色", true,
                    () -> activity.play(currentRecord.optString("audioUrl"),
                            "声音设计试听")));
            ui.space(card, 10);
            String saveState = record.optString("saveState");
            if (saveState.equals("saved")) {
                card.addView(ui.text("✓ 已保存：" + record.optString("savedName"), 13, NativeUi.SUCCESS, true));
                card.addView(ui.button("查看我的音色", false, this::myVoices));
                return;
            }
            // An unconfirmed save offers only a check of the voice list, so the same voice is not
            // saved twice.
            if (saveState.equals("saving") || saveState.equals("unknown")) {
                card.addView(ui.text("保存结果待确认，请先检查我的音色，避免重复保存。",
                        12, NativeUi.MUTED, false));
                card.addView(ui.button("检查我的音色", false, this::myVoices));
                return;
            }
            // Any other save state, including none or "rejected", shows the name input, filled
            // with the last captured name.
            nameView = ui.input("给这个声音起个名字，例如：暖声小语", false);
            nameView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
            nameView.setText(name);
            card.addView(nameView);
            ui.space(card, 10);
            TextView save = ui.button("保存到我的音色", false,
                    () -> save(currentRecord));
            save.setEnabled(!saving);
            card.addView(save);
            return;
        }
        // Reached for an unknown status or a completed record without acceptable audio. Generate
        // stays disabled while the task is asked for again.
        state.setText("正在准备试听音频…");
        loading.setVisibility(View.VISIBLE);
        generate.setText("正在准备试听…");
        generate.setEnabled(false);
        poll(record, screen, 0);
    }

    private void poll(JSONObject target, int screen, int attempt) {
        // Stops when the page is gone or the activity is not in the foreground. Nothing here
        // reschedules it, but a later renderRecord call starts it again.
        if (!visible(screen) || !activity.foreground) return;
        String id = target.optString("taskId");
        // Drops the call when a request for the same task on the same screen is already in flight.
        if (polling && pollId.equals(id) && pollScreen == screen) return;
        // Removes any scheduled poll, so this call replaces the pending timer.
        if (pollNext != null) activity.timer.removeCallbacks(pollNext);
        final String path;
        try {
            path = VoiceDesignPolicy.path(id);
        } catch (Exception error) {
            state.setText(error.getMessage());
            return;
        }
        polling = true;
        pollId = id;
        pollScreen = screen;
        activity.api.get(path, (body, error) -> {
            // Clears the flag only if no poll for a newer screen has taken over the shared state.
            if (pollScreen == screen) polling = false;
            if (!visible(screen)) return;
            if (error != null) {
                // A 401 or 403 in the body's httpStatus stops polling and offers a login button.
                // Every other error retries after the longer delay.
                if (body != null && (body.optInt("httpStatus") == 401
                        || body.optInt("httpStatus") == 403)) {
                    state.setText("登录状态已过期，登录后继续查看试听结果。");
                    loading.setVisibility(View.GONE);
                    result.removeAllViews();
                    result.addView(ui.button("重新登录", false, this::login));
                    return;
                }
                state.setText("网络有些忙，正在自动重连…");
                schedulePoll(target, screen, attempt, true);
                return;
            }
            try {
                String status = VoiceDesignPolicy.status(body);
                String audio = VoiceDesignPolicy.audio(body);
                // A "completed" status without audio is not stored. The task is asked for again
                // after the retry delay, until the audio URL appears.
                if (status.equals("completed") && audio.isEmpty()) {
                    state.setText("正在准备试听音频…");
                    schedulePoll(target, screen, attempt, true);
                    return;
                }
                // The record is changed in place and saved, and then it becomes the drawn record.
                target.put("status", status);
                if (!audio.isEmpty()) target.put("audioUrl", audio);
                if (status.equals("failed")) {
                    target.put("error", body.optString("errorMessage",
                            body.optString("error", "试听未完成")));
                }
                store.save(target);
                record = target;
                // "processing" keeps polling at the normal interval. Every other status is drawn
                // by renderRecord, which decides whether to poll again.
                if (status.equals("processing")) {
                    state.setText("声音正在塑造中…");
                    schedulePoll(target, screen, attempt, false);
                } else renderRecord(screen);
            } catch (Exception recordError) {
                state.setText("无法更新试听记录，请勿重新生成："
                        + recordError.getMessage());
            }
        });
    }

    /**
     * Delay: 4 s for a normal poll, 10 s for a retry, and 30 s once attempt reaches 100. For
     * example, attempt 3 without retry waits 4000 ms, and attempt 100 waits 30000 ms whether or
     * not it is a retry.
     */
    private void schedulePoll(JSONObject target, int screen, int attempt,
                              boolean retry) {
        if (!visible(screen) || !activity.foreground) return;
        if (pollNext != null) activity.timer.removeCallbacks(pollNext);
        pollNext = () -> poll(target, screen, attempt + 1);
        activity.timer.postDelayed(pollNext, attempt >= 100 ? 30000L
                : retry ? 10000L : 4000L);
    }

    private void save(JSONObject target) {
        if (saving || busy) return;
        capture();
        // The name is read before the async session check, so typing after the tap does not change
        // what is saved.
        String saveName = name;
        final int screen = activity.screen;
        saving = true;
        generate.setEnabled(false);
        activity.api.get("/api/auth/get-session", (session, error) -> {
            if (!visible(screen)) {
                saving = false;
                return;
            }
            // renderRecord runs again so the card reflects the cleared saving flag.
            if (error != null || session.optJSONObject("user") == null) {
                saving = false;
                renderRecord(screen);
                if (error != null) message(error);
                else login();
                return;
            }
            String userId = session.optJSONObject("user").optString("id");
            final JSONObject save;
            try {
                // The save body is built and "saving" is stored before the POST, so an interrupted
                // save shows as needing a check rather than as unsaved.
                save = VoiceDesignPolicy.save(saveName, target, userId);
                target.put("saveState", "saving").put("savedName", saveName);
                store.save(target);
            } catch (Exception recordError) {
                saving = false;
                renderRecord(screen);
                message(recordError.getMessage());
                return;
            }
            record = target;
            // Drawn while saveState is "saving", so the card shows only the check-voices message
            // during the request.
            renderRecord(screen);
            activity.api.postForSession("/api/ai/voice/save", save, null, session,
                    (body, failure) -> {
                        saving = false;
                        try {
                            // "rejected" is used only when definitelyRejected is set, and any
                            // other failure becomes "unknown". renderRecord shows the name input
                            // again for "rejected", which allows a retry.
                            target.put("saveState", failure == null ? "saved"
                                    : body != null && body.optBoolean("definitelyRejected")
                                    ? "rejected" : "unknown");
                            if (failure == null && body != null) {
                                // The response body is stored with the record as savedVoice.
                                target.put("savedVoice", body);
                            }
                            store.save(target);
                        } catch (Exception recordError) {
                            message("保存结果可能已生效，请先检查我的音色");
                        }
                        if (!visible(screen)) return;
                        record = target;
                        renderRecord(screen);
                        if (failure != null) message(failure);
                    });
        });
    }

    private void myVoices() {
        activity.voices(false, true, "");
    }
}
