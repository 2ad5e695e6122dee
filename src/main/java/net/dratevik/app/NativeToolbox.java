/*
 * Runs the native media tools (link extraction, denoise, voice cover, stem separation, motion
 * transfer, prompt extraction and product replica) as one screen inside MainActivity. open and
 * show build the chosen tool's form. pick and picked send a system-picker file through a session
 * check and AiMediaUpload into the first or second asset. generate checks the account, asset
 * ownership and store.blocked, samples frames for prompt and replica, and hands off to send, which
 * saves a local record in AiCreationStore before posting. render, poll and renderResult then show
 * and refresh that record. The busy flag blocks overlapping work, and every async callback
 * compares the screen number captured at its start through visible before it touches views.
 */
package net.dratevik.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeToolbox {
    /**
     * Request code used by pick for the document picker, so a result carrying it belongs to this
     * toolbox and is meant for picked.
     */
    static final int PICK = 6901;
    /**
     * One static worker thread shared by every instance, so frame sampling runs off the UI thread
     * and at most one sampling job runs at a time.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    final MainActivity activity;
    final NativeUi ui;
    final AiCreationStore store;
    /**
     * Set true only by openTask and reset by open, so it tells whether the page was entered from a
     * saved task.
     */
    boolean returnToWorks;
    boolean extractAudio;
    /**
     * Audio clip length for extraction: 0 means the full track and 30 means the first 30 seconds;
     * only the chips in show set it.
     */
    int extractClip;
    /**
     * slot and kind remember which asset card ("first" or "second") and media type a pick was
     * started for, because the picker result arrives later in a separate call.
     */
    String tool = "cover", text = "", videoUri = "", slot = "", kind = "";
    /**
     * first and second are uploaded asset descriptions (url, owner, name, optional duration);
     * record is the task currently shown, or null for a fresh form.
     */
    JSONObject first, second, record;
    /**
     * Sampled reference frames for prompt and replica; reset whenever a new first asset is
     * uploaded and never written to the saved state.
     */
    JSONArray frames;
    /**
     * True while an upload, submission, frame job or analysis is running; open, pick and generate
     * refuse to start while it is set.
     */
    boolean busy;
    /**
     * Text input of the current form, or null when the tool has none; capture reads it back into
     * text before each rebuild.
     */
    EditText editor;
    LinearLayout results;
    TextView status, submit;

    NativeToolbox(MainActivity activity) {
        this.activity = activity;
        this.ui = activity.ui;
        // The store name keeps these tool records apart from other AiCreationStore users.
        this.store = new AiCreationStore(activity, "native-tool-tasks-v1");
    }

    void snapshot(Bundle state) {
        // Reads the editor first so typed but unsaved text is kept; frames and busy are not saved,
        // so a restored page starts idle and resamples frames.
        capture();
        state.putBoolean("toolReturnToWorks", returnToWorks);
        state.putBoolean("toolExtractAudio", extractAudio);
        state.putInt("toolExtractClip", extractClip);
        state.putString("nativeTool", tool);
        state.putString("nativeToolText", text);
        state.putString("nativeToolVideo", videoUri);
        // Null objects are saved as empty strings, which parse turns back into null on restore.
        state.putString("nativeToolFirst", first == null ? "" : first.toString());
        state.putString("nativeToolSecond", second == null ? "" : second.toString());
        state.putString("nativeToolRecord", record == null ? "" : record.toString());
        state.putString("nativeToolSlot", slot);
        state.putString("nativeToolKind", kind);
    }

    void restore(Bundle state) {
        returnToWorks = state.getBoolean("toolReturnToWorks");
        extractAudio = state.getBoolean("toolExtractAudio");
        extractClip = state.getInt("toolExtractClip");
        // Missing keys fall back to the same defaults the fields start with.
        tool = state.getString("nativeTool", "cover");
        text = state.getString("nativeToolText", "");
        videoUri = state.getString("nativeToolVideo", "");
        first = parse(state.getString("nativeToolFirst", ""));
        second = parse(state.getString("nativeToolSecond", ""));
        record = parse(state.getString("nativeToolRecord", ""));
        slot = state.getString("nativeToolSlot", "");
        kind = state.getString("nativeToolKind", "");
    }

    /**
     * Empty, null or malformed input yields null instead of throwing, which is how an absent asset
     * or record comes back.
     */
    JSONObject parse(String value) { try { return new JSONObject(value); } catch (Exception e) { return null; } }
    void capture() { if (editor != null) text = editor.getText().toString(); }
    /**
     * Callbacks pass the screen number captured when they started; if the user has moved to
     * another screen or the activity is gone, they skip all UI work.
     */
    boolean visible(int screen) { return !activity.isDestroyed() && activity.screen == screen; }
    void message(String value) { Toast.makeText(activity, value, Toast.LENGTH_LONG).show(); }

    void open(String selected) {
        // Cleared even when the busy check below rejects the switch.
        returnToWorks = false;
        if (busy) {
            message("请等待当前素材或任务处理完成");
            return;
        }
        capture();
        editor = null;
        // Reopening the same tool keeps the text, assets and record; choosing another tool drops
        // all of them so no asset crosses tools.
        if (!tool.equals(selected)) {
            tool = selected;
            text = "";
            first = null;
            second = null;
            frames = null;
            videoUri = "";
            record = null;
        }
        show();
    }

    /**
     * Builds the whole tool page into activity.body; every state change (chip taps, uploads,
     * errors, finished tasks) calls show again instead of patching single views.
     */
    void show() {
        capture();
        editor = null;
        activity.page(NativeToolPolicy.label(tool), -2);
        activity.route = "toolbox";
        activity.backButton.setVisibility(View.VISIBLE);
        activity.nav.setVisibility(View.GONE);
        // Captured so the session callback below only draws if this page is still showing.
        int page = activity.screen;
        // The last branch covers replica and any tool not named before it.
        String subtitle = tool.equals("extract") ? "粘贴分享链接，轻松保存视频与音频"
                : tool.equals("denoise") ? "减少环境杂音，保留清晰、自然的人声"
                : tool.equals("cover") ? "上传歌曲和参考人声，生成新的演唱音色"
                : tool.equals("separation") ? "拆分歌曲的人声与伴奏，分别试听与保存"
                : tool.equals("motion") ? "添加动作视频和人物照片，迁移人物动作"
                : tool.equals("prompt") ? "从参考视频提取镜头、动作与创作提示词"
                : "分析参考视频，设计你的产品复刻方案";
        activity.body.addView(ui.text(subtitle, 13, NativeUi.MUTED, false));
        ui.space(activity.body, 16);

        // Extraction takes a pasted link instead of an uploaded asset, so it has no first card.
        if (tool.equals("extract")) {
            ExtractIntro.show(activity);
            editor = ui.input("粘贴视频链接或分享文案", true);
            editor.setText(text);
            editor.setMinLines(2);
            editor.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4000)});
            activity.body.addView(editor);
            ui.space(activity.body, 12);
            LinearLayout mode = ui.row();
            // Each chip only flips the field and re-renders; the selected state comes from the
            // field on the next show.
            mode.addView(ui.chip("提取视频", !extractAudio, () -> { extractAudio = false; show(); }), new LinearLayout.LayoutParams(0, ui.d(42), 1));
            mode.addView(ui.chip("提取音频", extractAudio, () -> { extractAudio = true; show(); }), new LinearLayout.LayoutParams(0, ui.d(42), 1));
            activity.body.addView(mode);
            if (extractAudio) {
                ui.space(activity.body, 10);
                LinearLayout clip = ui.row();
                clip.addView(ui.chip("完整音频", extractClip == 0, () -> { extractClip = 0; show(); }), new LinearLayout.LayoutParams(0, ui.d(40), 1));
                clip.addView(ui.chip("前 30 秒", extractClip == 30, () -> { extractClip = 30; show(); }), new LinearLayout.LayoutParams(0, ui.d(40), 1));
                activity.body.addView(clip);
            }
            StudioScreens.small(activity.body, ui, "默认提取最佳可用画质；部分视频可能受登录或平台限制。");
        } else {
            // Every tool except extract gets a first asset card; denoise accepts "audio-denoise",
            // cover and separation "audio-general", and motion, prompt and replica a video.
            asset("first", tool.equals("cover") ? "原唱音频" : tool.equals("denoise") ? "待降噪音频" : tool.equals("separation") ? "歌曲音频" : "参考视频", tool.equals("denoise") ? "audio-denoise" : tool.equals("cover") || tool.equals("separation") ? "audio-general" : "video", first);
        }
        // Only cover (target voice), motion (person photo) and replica (product photo) use a
        // second asset.
        if (tool.equals("cover") || tool.equals("motion") || tool.equals("replica")) {
            asset("second", tool.equals("cover") ? "目标音色参考人声" : tool.equals("replica") ? "目标产品图片" : "目标人物图片", tool.equals("cover") ? "audio-general" : "image", second);
        }
        if (tool.equals("denoise")) StudioScreens.small(activity.body, ui, "支持常见音频格式，最大 30 MB、10 分钟；与网站一样免费处理。");
        if (tool.equals("prompt") || tool.equals("replica")) {
            ui.space(activity.body, 8);
            activity.body.addView(ui.text(tool.equals("replica") ? "产品名称与创作要求" : "重点关注（选填）", 13, NativeUi.INK, true));
            ui.space(activity.body, 8);
            editor = ui.input(tool.equals("replica") ? "例如：便携咖啡杯，展示开盖与防漏细节" : "例如：镜头运动、人物动作、灯光与风格", true);
            editor.setText(text);
            editor.setMinLines(2);
            // Replica requests are capped at 300 characters, prompt focus notes at 1000.
            editor.setFilters(new InputFilter[]{new InputFilter.LengthFilter(tool.equals("replica") ? 300 : 1000)});
            activity.body.addView(editor);
        }
        ui.space(activity.body, 14);
        // Rebuilt from busy so a rebuild during work still shows progress and keeps the button
        // disabled.
        status = ui.text(busy ? "正在处理，请稍候…" : "", 12, NativeUi.ACCENT, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        activity.body.addView(status);
        // Cover, separation and motion fall through to a label built from NativeToolPolicy.label.
        submit = ui.button(tool.equals("extract") ? "开始提取" : tool.equals("denoise") ? "开始降噪" : tool.equals("replica") ? "创建复刻方案" : tool.equals("prompt") ? "提取提示词" : "开始" + NativeToolPolicy.label(tool), true, this::generate);
        submit.setEnabled(!busy);
        activity.body.addView(submit);
        ui.space(activity.body, 10);
        activity.body.addView(ui.menu("我的工具记录", this::history));
        if (tool.equals("extract")) ExtractIntro.webOptions(activity);
        results = ui.column();
        activity.body.addView(results);
        // The record is copied so the callback checks the task that was shown when the request
        // started, even if record changes meanwhile.
        JSONObject active = record;
        if (active != null) activity.api.get("/api/auth/get-session", (session, error) -> {
            if (!visible(page)) return;
            if (error != null) status.setText("暂时无法核对任务账号");
            else {
                JSONObject user = session.optJSONObject("user");
                // A saved task is rendered only when the signed-in user's id equals the record's
                // owner; otherwise only a notice is shown.
                if (user == null || !user.optString("id").equals(active.optString("owner"))) status.setText("登录原账号后查看该任务");
                else render(active, page);
            }
        });
    }

    /**
     * Adds one asset card; id is handed to pick so the result lands in first or second, and accept
     * selects the preview and the size hint.
     */
    void asset(String id, String title, String accept, JSONObject current) {
        LinearLayout card = ui.card(activity.body);
        card.addView(ui.text(title, 14, NativeUi.INK, true));
        ui.space(card, 8);
        if (current != null) {
            // Duration is rounded to whole seconds, e.g. 12.6 shows as 13.
            card.addView(ui.text(current.optString("name", "已选择素材") + (current.has("duration") ? " · " + Math.round(current.optDouble("duration")) + " 秒" : ""), 12, NativeUi.MUTED, false));
            ui.space(card, 8);
            // Images get a preview and audio a listen chip; a video shows only its name line.
            if (accept.equals("image")) card.addView(VoiceCover.view(activity, NativeMedia.json(current.optString("url"))), new LinearLayout.LayoutParams(-1, ui.d(100)));
            else if (accept.startsWith("audio")) card.addView(ui.chip("试听素材", false, () -> activity.play(current.optString("url"), title)));
        }
        card.addView(ui.button(current == null ? "选择" + (accept.equals("image") ? "图片" : accept.equals("video") ? "视频" : "音频") : "更换素材", false, () -> pick(id, accept)));
        if (current == null) card.addView(ui.text(accept.equals("video") ? "视频最大 100 MB，建议使用短片段" : accept.equals("image") ? "JPG、PNG、WebP，最大 20 MB" : "音频最大 50 MB，10 分钟以内", 10, NativeUi.MUTED, false));
    }

    void pick(String id, String type) {
        if (busy) return;
        capture();
        // Stored in fields because picked runs in a later call, after the system picker returns.
        slot = id;
        kind = type;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(type.equals("image") ? "image/*" : type.equals("video") ? "video/*" : "audio/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // Devices without a picker throw here; the failure becomes a toast instead of a crash.
        try { activity.startActivityForResult(intent, PICK); } catch (Exception e) { message("无法打开系统文件选择器"); }
    }

    void picked(int resultCode, Intent intent) {
        // Cancelling or an empty result leaves the current asset untouched.
        if (resultCode != Activity.RESULT_OK || intent == null || intent.getData() == null) {
            if (status != null) status.setText("已取消选择，原素材保留");
            return;
        }
        Uri uri = intent.getData();
        // If persistable permission cannot be taken the upload still goes ahead with the temporary
        // grant.
        try { activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (SecurityException ignored) {}
        // Copied because a later pick could overwrite slot and kind before the upload finishes.
        String target = slot, type = kind;
        int page = activity.screen;
        // Set before the session check so no second pick or submission can start during the
        // upload.
        busy = true;
        if (status != null) status.setText("正在检查并上传素材…");
        if (submit != null) submit.setEnabled(false);
        activity.api.get("/api/auth/get-session", (session, error) -> {
            // Without a signed-in user the upload never starts; a network error is shown,
            // otherwise the login sheet opens and returns to this page.
            if (error != null || session.optJSONObject("user") == null) {
                busy = false;
                if (visible(page)) {
                    show();
                    if (error != null) message(error); else NativeAuth.show(activity, NativeAuth.LOGIN, this::show);
                }
                return;
            }
            AiMediaUpload.start(activity, uri, type, session, (asset, failure) -> {
                busy = false;
                if (failure == null) {
                    if (target.equals("first")) {
                        first = asset;
                        // A new first asset invalidates previously sampled frames; the local video
                        // URI is kept only for videos, since prepareFrames reads frames from it.
                        frames = null;
                        if (type.equals("video")) videoUri = uri.toString();
                    } else second = asset;
                    // Any shown task no longer matches the new inputs, so the form returns to a
                    // fresh state.
                    record = null;
                }
                if (visible(page)) {
                    show();
                    if (failure != null) message(failure);
                }
            });
        });
    }

    /**
     * Runs checks in a fixed order before any request: signed-in session, asset ownership,
     * store.blocked, then optional frame sampling, then send.
     */
    void generate() {
        if (busy) return;
        capture();
        int page = activity.screen;
        busy = true;
        submit.setEnabled(false);
        status.setText("正在核对账号与素材…");
        activity.api.get("/api/auth/get-session", (session, sessionError) -> {
            // If the user left the page the submission is dropped and busy released without any
            // message.
            if (!visible(page)) { busy = false; return; }
            JSONObject user = session == null ? null : session.optJSONObject("user");
            if (sessionError != null || user == null) {
                busy = false;
                show();
                if (sessionError != null) message(sessionError);
                else NativeAuth.show(activity, NativeAuth.LOGIN, this::show);
                return;
            }
            String account = user.optString("id");
            // Because && binds tighter than ||, this reads as two tests that both skip extract:
            // first must exist and belong to the account, and second, when present, must also
            // belong to it.
            if (!tool.equals("extract") && (first == null || !account.equals(first.optString("owner"))) || !tool.equals("extract") && second != null && !account.equals(second.optString("owner"))) {
                busy = false;
                show();
                message("请使用当前账号选择所需素材");
                return;
            }
            JSONObject existing = store.blocked(account, tool);
            // A non-null record from store.blocked is shown in place of submitting a new task for
            // this account and tool.
            if (existing != null) {
                busy = false;
                record = existing;
                show();
                return;
            }
            // Only prompt and replica need video frames; send runs after sampling (and, for
            // replica, uploading) has finished.
            if (tool.equals("prompt") || tool.equals("replica")) prepareFrames(session, page, () -> send(session, account, page));
            else send(session, account, page);
        });
    }

    // Samples evenly spaced frames from the reference video; replica frames are staged as files for upload.
    void prepareFrames(JSONObject session, int page, Runnable after) {
        status.setText("正在提取参考镜头…");
        WORK.execute(() -> {
            JSONArray collected = new JSONArray();
            String failure = null;
            try (MediaMetadataRetriever video = new MediaMetadataRetriever()) {
                // An empty URI means no local video to sample, so the user is asked to pick it
                // again.
                if (videoUri.isEmpty()) throw new IOException("请重新选择视频");
                video.setDataSource(activity, Uri.parse(videoUri));
                // Duration comes from the uploaded asset's metadata; limits are 300 seconds for
                // prompt and 600 for replica.
                double duration = first.optDouble("duration");
                if (duration > (tool.equals("prompt") ? 300 : 600)) throw new IOException("参考视频时长超过当前工具上限");
                int count = tool.equals("replica") ? 8 : 6;
                File directory = new File(activity.getCacheDir(), "tool-frames");
                if (!directory.exists() && !directory.mkdirs()) throw new IOException("无法准备镜头缓存");
                for (int i = 0; i < count; i++) {
                    // Frames are spaced at i/count of the duration, e.g. 60 seconds with 6 frames
                    // gives 0, 10, 20, 30, 40 and 50 seconds, so the very end is never sampled.
                    double seconds = duration * i / count;
                    long microseconds = (long) (seconds * 1_000_000d);
                    // Asks for the nearest frame scaled to fit 640x360, and falls back to the
                    // nearest sync frame at full size when that returns null.
                    Bitmap bitmap = video.getScaledFrameAtTime(microseconds, MediaMetadataRetriever.OPTION_CLOSEST, 640, 360);
                    if (bitmap == null) bitmap = video.getFrameAtTime(microseconds, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    if (bitmap == null) throw new IOException("无法解码视频画面，请更换 MP4 视频");
                    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
                    bitmap.recycle();
                    byte[] data = jpeg.toByteArray();
                    JSONObject item = new JSONObject().put("index", i).put("timeSeconds", seconds);
                    // Replica frames are written to the cache under random names for upload, while
                    // prompt frames are sent inline as base64 data URLs without line breaks.
                    if (tool.equals("replica")) {
                        File file = new File(directory, UUID.randomUUID() + ".jpg");
                        try (FileOutputStream output = new FileOutputStream(file)) { output.write(data); }
                        item.put("local", file.getAbsolutePath());
                    } else {
                        item.put("dataUrl", "data:image/jpeg;base64," + Base64.encodeToString(data, Base64.NO_WRAP));
                    }
                    collected.put(item);
                }
            } catch (Exception error) { failure = error.getMessage(); }
            String finalFailure = failure;
            // View changes and field updates happen back on the UI thread.
            activity.runOnUiThread(() -> {
                // Frames that will not be uploaded leave no cached files behind.
                if (!visible(page) || finalFailure != null) discardFrames(collected, 0);
                if (!visible(page)) { busy = false; return; }
                if (finalFailure != null) {
                    busy = false;
                    show();
                    message(finalFailure);
                    return;
                }
                frames = collected;
                if (tool.equals("replica")) uploadFrame(0, session, page, after);
                else after.run();
            });
        });
    }

    /**
     * Uploads replica frames one at a time by calling itself from each upload callback, and runs
     * after once index passes the last frame.
     */
    void uploadFrame(int index, JSONObject session, int page, Runnable after) {
        // Leaving the page stops the chain and deletes the frames not yet uploaded, starting at
        // this index.
        if (!visible(page)) { busy = false; discardFrames(frames, index); return; }
        if (index >= frames.length()) { after.run(); return; }
        JSONObject item = frames.optJSONObject(index);
        File file = new File(item.optString("local"));
        // The authority must match the FileProvider declared by the app, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(activity, "net.dratevik.app.files", file);
        status.setText("正在保存参考镜头 " + (index + 1) + " / " + frames.length());
        AiMediaUpload.start(activity, uri, "image", session, (uploaded, failure) -> {
            // The cached JPEG is deleted after each attempt, whether it succeeded or failed; a
            // failure also deletes the frames still waiting.
            file.delete();
            if (failure != null) {
                busy = false;
                discardFrames(frames, index + 1);
                if (visible(page)) { show(); message(failure); }
                return;
            }
            try {
                // The local path is swapped for the uploaded URL so the request carries only
                // remote URLs.
                item.remove("local");
                item.put("url", uploaded.getString("url"));
                uploadFrame(index + 1, session, page, after);
            } catch (Exception error) { busy = false; message("参考镜头保存失败"); }
        });
    }

    /** Deletes the cached files of {@code list}'s frames from {@code from} on; prompt frames have none. */
    private static void discardFrames(JSONArray list, int from) {
        for (int i = from; list != null && i < list.length(); i++) new File(list.optJSONObject(i).optString("local")).delete();
    }

    /**
     * Builds the request, saves a "submitting" record before posting so an interrupted submission
     * stays visible as unconfirmed, then updates that record from the response.
     */
    void send(JSONObject session, String account, int page) {
        JSONObject body;
        JSONObject next;
        try {
            body = tool.equals("extract") ? NativeToolPolicy.extractRequest(text, extractAudio, extractClip) : NativeToolPolicy.request(tool, first, second, text, frames);
            next = new JSONObject().put("localId", UUID.randomUUID().toString()).put("tool", tool)
                    .put("mediaKind", tool.equals("extract") && !extractAudio ? "video" : WorksPolicy.kind(tool))
                    .put("prompt", tool.equals("extract") ? text : NativeToolPolicy.label(tool)).put("owner", account)
                    .put("createdAt", System.currentTimeMillis()).put("status", "submitting");
            store.save(next);
            record = next;
        } catch (Exception error) { busy = false; show(); message(error.getMessage()); return; }
        status.setText("正在提交，请勿重复点击…");
        String endpoint = NativeToolPolicy.endpoint(tool);
        String selected = tool;
        activity.api.postForSession(endpoint, body, null, session, (response, failure) -> {
            busy = false;
            try {
                // A failure counts as "rejected" only when the response says definitelyRejected;
                // otherwise it is "unknown", because the task may still have been created.
                if (failure != null) next.put("status", response != null && response.optBoolean("definitelyRejected") ? "rejected" : "unknown").put("error", failure);
                else if (selected.equals("prompt")) next.put("status", "completed").put("result", response);
                else {
                    // The task id is read from task_id, then taskId, then id; a response of
                    // {"taskId":"abc"} gives "abc", and none of the three gives "unknown".
                    String task = response.optString("task_id", response.optString("taskId", response.optString("id", "")));
                    if (task.isEmpty()) next.put("status", "unknown").put("error", "未返回任务编号，请核对创作记录");
                    else next.put("status", "processing").put("taskId", task);
                    if (selected.equals("replica")) next.put("result", response);
                }
                // Saved again with the final status, replacing the "submitting" state written
                // before the post.
                store.save(next);
                // Another task opened meanwhile stays the shown record.
                if (record != null && record.optString("localId").equals(next.optString("localId"))) record = next;
            } catch (Exception error) { message("记录未完成，请先核对任务，避免重复生成"); }
            if (visible(page)) {
                show();
                // A successful replica submission with a task id is followed straight away by its
                // analysis step.
                if (selected.equals("replica") && failure == null && !next.optString("taskId").isEmpty()) analyze(next, session);
            }
        });
    }

    /**
     * Asks the server to analyze a replica task; the endpoint is the replica poll path for its
     * task id plus "/analyze", and it is called after send and from the button in renderResult.
     */
    void analyze(JSONObject next, JSONObject session) {
        int page = activity.screen;
        String endpoint = NativeToolPolicy.poll("replica", next.optString("taskId")) + "/analyze";
        busy = true;
        status.setText("正在分析镜头与产品…");
        submit.setEnabled(false);
        activity.api.postForSession(endpoint, new JSONObject(), null, session, (response, failure) -> {
            busy = false;
            // A response without status marks the record completed; save errors are ignored and
            // the next show reflects whatever was stored.
            if (failure == null) try { next.put("result", response).put("status", response.optString("status", "completed")); store.save(next); } catch (Exception ignored) {}
            if (visible(page)) { show(); if (failure != null) message("分析未完成，可读取项目后重试：" + failure); }
        });
    }

    /**
     * Fills the status line from the record's status and then shows either prompt text or task
     * results with polling.
     */
    void render(JSONObject active, int page) {
        String state = active.optString("status");
        // "unknown" and "submitting" both warn to check records before retrying, because the
        // server may already have the task; statuses not listed show the record's error text.
        status.setText(state.equals("unknown") || state.equals("submitting") ? "提交结果待确认，请先核对记录，避免重复扣费" : state.equals("processing") ? "任务处理中，可离开页面稍后查看" : state.equals("completed") || state.equals("success") ? "处理完成" : active.optString("error", "任务未完成"));
        if (tool.equals("prompt") && active.optJSONObject("result") != null) showText(active.optJSONObject("result").optJSONObject("analysis"));
        else if (!active.optString("taskId").isEmpty()) {
            results.addView(ui.button("刷新任务进度", false, () -> poll(active, page)));
            JSONObject result = active.optJSONObject("result");
            if (result != null) renderResult(active, result);
            // Polling starts on open for processing tasks, and always for replica so its analysis
            // and video links are fetched.
            if (state.equals("processing") || tool.equals("replica")) poll(active, page);
        }
    }

    void poll(JSONObject active, int page) {
        // Uses the record's own tool for the endpoint, not the current tool field.
        String selected = active.optString("tool");
        activity.api.get(NativeToolPolicy.poll(selected, active.optString("taskId")), (response, error) -> {
            if (!visible(page)) return;
            if (error != null) { status.setText("暂时无法读取进度，请重试"); return; }
            try {
                JSONObject payload = response;
                String next = AiCreationPolicy.state(payload);
                // The latest payload replaces the stored result and its state, as mapped by
                // AiCreationPolicy.state, becomes the record's status.
                active.put("result", payload).put("status", next);
                if (selected.equals("extract")) {
                    String media = NativeToolPolicy.extractResult(payload, active.optString("mediaKind").equals("audio"), "https://studio.example");
                    if (!media.isEmpty()) active.put("url", media);
                }
                store.save(active);
                status.setText(next.equals("completed") ? "处理完成" : next.equals("failed") ? payload.optString("error_message", payload.optString("error", "处理失败")) : "任务处理中…");
                renderResult(active, payload);
                // Repeats every 5000 ms while processing; replica is refreshed only by the button,
                // and the visible check above ends the loop once the user leaves.
                if (next.equals("processing") && !selected.equals("replica")) activity.timer.postDelayed(() -> poll(active, page), 5000);
            } catch (Exception failure) { status.setText("无法更新记录，请稍后重试"); }
        });
    }

    void renderResult(JSONObject active, JSONObject payload) {
        // Clears everything render added, including its refresh button, so one button is re-added
        // here.
        results.removeAllViews();
        results.addView(ui.button("刷新任务进度", false, () -> poll(active, activity.screen)));
        if (tool.equals("replica")) {
            JSONObject options = payload.optJSONObject("options");
            JSONObject workflow = options == null ? null : options.optJSONObject("workflow");
            String video = workflow == null ? "" : workflow.optString("generatedVideoUrl");
            // The video button appears only for a URL that AiCreationPolicy.secure accepts.
            if (AiCreationPolicy.secure(video)) results.addView(ui.button("查看复刻视频", true, () -> NativeMedia.show(activity, video, "video", "复刻视频", this::show)));
            JSONObject analysis = payload.optJSONObject("analysis");
            if (analysis != null) showText(analysis);
            else if (!busy) results.addView(ui.button("分析参考视频", false, () -> activity.api.get("/api/auth/get-session", (session, error) -> {
                if (error == null && session.optJSONObject("user") != null) analyze(active, session);
                else if (error != null) message(error);
                else NativeAuth.show(activity, NativeAuth.LOGIN, this::show);
            })));
            return;
        }
        String url = tool.equals("extract") ? NativeToolPolicy.extractResult(payload, active.optString("mediaKind").equals("audio"), "https://studio.example") : NativeToolPolicy.result(payload);
        // Denoise results also offer the original upload for comparison.
        if (tool.equals("denoise") && first != null) {
            String source = first.optString("url");
            if (AiCreationPolicy.secure(source)) results.addView(ui.button("试听原音频", false, () -> activity.play(source, "降噪前")));
        }
        // Motion and video-mode extraction open as video; every other result opens as audio.
        if (!url.isEmpty()) results.addView(ui.button("查看与保存作品", true, () -> NativeMedia.show(activity, url, tool.equals("motion") || tool.equals("extract") && active.optString("mediaKind").equals("video") ? "video" : "audio", NativeToolPolicy.label(tool), this::show)));
        // separationResults is preferred over stems when both exist; each stem URL gets its own
        // button.
        JSONObject stems = payload.optJSONObject("separationResults") != null ? payload.optJSONObject("separationResults") : payload.optJSONObject("stems");
        if (stems != null) {
            Iterator<String> names = stems.keys();
            while (names.hasNext()) {
                String name = names.next();
                String source = stems.optString(name);
                // vocals and accompaniment or no_vocals get fixed labels; other stem names are
                // shown as they are.
                if (AiCreationPolicy.secure(source)) results.addView(ui.button(name.equals("vocals") ? "人声 · 试听与保存" : name.equals("accompaniment") || name.equals("no_vocals") ? "伴奏 · 试听与保存" : name, false, () -> NativeMedia.show(activity, source, "audio", name, this::show)));
            }
        }
    }

    void showText(JSONObject source) {
        if (source == null) return;
        // Unwraps one nested analysis level, since prompt results pass the outer analysis object.
        if (source.optJSONObject("analysis") != null) source = source.optJSONObject("analysis");
        JSONArray remakes = source.optJSONArray("remakes");
        if (remakes != null) for (int i = 0; i < remakes.length(); i++) {
            JSONObject item = remakes.optJSONObject(i);
            if (item == null) continue;
            String promptText = item.optString("generatorPrompt");
            if (!promptText.isEmpty()) {
                // Each remake with a generator prompt gets its own generate button that passes the
                // second asset along.
                results.addView(ui.button("生成 · " + item.optString("title", "复刻方案 " + (i + 1)), false, () -> activity.aiCreation.fromPrompt(promptText, second)));
            }
        }
        String readable = readable(source, 0);
        TextView output = ui.text(readable, 13, NativeUi.INK, false);
        output.setTextIsSelectable(true);
        ui.space(results, 12);
        results.addView(output);
        results.addView(ui.button("复制创作方案", false, () -> { ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("创作方案", readable)); message("已复制"); }));
        // The full readable text is reused as the prompt; the product image goes along only for
        // replica.
        results.addView(ui.button("用这个方案生成视频", true, () -> activity.aiCreation.fromPrompt(readable, tool.equals("replica") ? second : null)));
    }

    /**
     * Maps known analysis keys to headings; unknown keys are shown as they are.
     */
    static String fieldLabel(String key) {
        switch (key) {
            case "globalLocks": return "全片一致性";
            case "boundaryReason": return "分镜依据";
            case "uncertaintyNotes": return "需核对内容";
            case "continuityLocks": return "连续性要求";
            case "title": return "方案标题";
            case "shotType": return "景别";
            case "overviewPrompt": return "整体提示词";
            case "prompt": return "创作提示词";
            case "fullPrompt": return "完整提示词";
            case "negativePrompt": return "避免内容";
            case "startSeconds": return "开始秒数";
            case "endSeconds": return "结束秒数";
            case "summary": return "内容概述";
            case "intent": return "表达意图";
            case "scene": return "场景";
            case "subject": return "主体";
            case "action": return "动作";
            case "camera": return "镜头运动";
            case "audio": return "声音";
            case "confidence": return "置信度";
            case "segments": return "镜头分段";
            case "timeRange": return "时间范围";
            default: return key;
        }
    }

    /**
     * Turns nested JSON into headed plain text, e.g. {"scene":"beach","confidence":0.9} gives
     * "场景\nbeach\n\n置信度\n0.9\n\n".
     */
    static String readable(Object value, int depth) {
        // Values deeper than 5 levels, nulls and JSON nulls render as empty and are left out.
        if (depth > 5 || value == null || value == JSONObject.NULL) return "";
        if (value instanceof JSONObject) {
            StringBuilder output = new StringBuilder();
            JSONObject item = (JSONObject) value;
            Iterator<String> keys = item.keys();
            // Keys whose value renders empty are skipped with their heading.
            while (keys.hasNext()) { String key = keys.next(); String text = readable(item.opt(key), depth + 1); if (!text.isEmpty()) output.append(fieldLabel(key)).append("\n").append(text).append("\n\n"); }
            return output.toString();
        }
        if (value instanceof JSONArray) {
            StringBuilder output = new StringBuilder();
            JSONArray list = (JSONArray) value;
            // Each element is followed by a newline, so empty elements still leave a blank line.
            for (int i = 0; i < list.length(); i++) output.append(readable(list.opt(i), depth + 1)).append("\n");
            return output.toString();
        }
        return String.valueOf(value);
    }

    /**
     * Opens a saved task from the works list; show then checks the owner and renders it.
     */
    void openTask(JSONObject task) {
        returnToWorks = true;
        tool = task.optString("tool");
        record = task;
        show();
    }

    void history() { activity.works(); }
}
