/*
 * Lets the user supply a reference voice clip, either picked as a document or recorded from the
 * microphone, then check it, name it and upload it. Every clip goes through inspect, which copies
 * it into the cache on a worker thread, reads its duration and applies ReferenceAudioPolicy, then
 * posts the outcome back to the main thread. A selection counter marks older reads as stale so
 * their results are dropped. The flags validating and uploading, plus a live recorder, decide in
 * readyControls which buttons are enabled. Upload checks the session before sending, and a failed
 * send switches the button into a mode that opens the voice list instead of sending again.
 */
package net.dratevik.app;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.json.JSONException;

/** Custom voice screen: pick or record a reference clip, name it and upload it. */
final class VoiceClone {
    /**
     * Request codes passed to startActivityForResult and requestPermissions.
     */
    static final int PICK = 6100, MIC = 6101;
    private final MainActivity activity; private final NativeUi ui;
    private final TextView status, pickButton, recordButton, uploadButton;
    private final LinearLayout referenceCard; private final TextView playIcon, referenceName, referenceMeta;
    private final EditText name; private Uri sample; private String sampleName = "";
    private long sampleDuration; private String lastPlaybackSnapshot = "";
    private MediaRecorder recorder; private File recording;
    /**
     * pickerOpen blocks a second picker launch, validating covers a running inspect, uploading
     * covers the network calls, and uncertain is set once an upload failed, after which the upload
     * button only opens the voice list.
     */
    private boolean pickerOpen, validating, uploading, uncertain;
    /**
     * Set only by leave; once true, most callbacks and posted results return early.
     */
    private volatile boolean left;
    /**
     * The stream the worker is copying from, published so the timeout and leave can close it from
     * the main thread.
     */
    private volatile InputStream reading;
    /**
     * Token counter: each inspect increments it and keeps its own value, and the timeout and leave
     * bump it again so an older worker stops copying and its posted result is ignored.
     */
    private volatile int selection;
    /**
     * Two main-thread handlers so that clearing the preview polling never removes the inspect
     * timeout or result posts, which live on handler.
     */
    private final Handler previewHandler = new Handler(Looper.getMainLooper()), handler = new Handler(Looper.getMainLooper());
    /**
     * Builds a snapshot such as "file:…:loading" and re-renders only when it changes, e.g. to
     * ":playing". It reschedules itself every 400 ms only while the activity is foreground and the
     * preview still holds this sample, so polling ends by itself until watchPreview runs again.
     */
    private final Runnable previewTick = new Runnable() { public void run() {
        if (left) return;
        String state = sample == null ? "none" : sample.toString() + ":" +
                (activity.preview != null && activity.preview.playing(sample.toString()) ? "playing"
                        : activity.preview != null && activity.preview.preparing(sample.toString()) ? "loading" : "idle");
        if (!state.equals(lastPlaybackSnapshot)) {
            lastPlaybackSnapshot = state;
            renderReference();
        }
        if (activity.foreground && sample != null && activity.preview != null && activity.preview.hasSource(sample.toString())) {
            previewHandler.postDelayed(this, 400);
        }
    } };

    VoiceClone(MainActivity activity) {
        this.activity = activity; this.ui = activity.ui;
        LinearLayout hero = ui.row(); hero.setPadding(ui.d(16), ui.d(12), ui.d(8), ui.d(12)); hero.setBackground(ui.surface(NativeUi.SOFT, 22));
        LinearLayout heroText = ui.column();
        heroText.addView(ui.text("让声音，成为你的名片", 20, NativeUi.INK, true));
        StudioScreens.small(heroText, ui, "一段清晰的人声，就能开始创作");
        TextView limitHint = ui.text("30 秒以内 · 最大 20 MB", 11, NativeUi.ACCENT, true);
        limitHint.setPadding(0, ui.d(8), 0, 0);
        heroText.addView(limitHint);
        hero.addView(heroText, new LinearLayout.LayoutParams(0, -2, 1f));
        hero.addView(new StudioArt(activity, -1), new LinearLayout.LayoutParams(ui.d(88), ui.d(104)));
        activity.body.addView(hero); ui.space(activity.body, 18);
        LinearLayout source = ui.card(activity.body);
        source.addView(ui.text("参考音频", 15, NativeUi.INK, true)); ui.space(source, 12);
        referenceCard = ui.row();
        referenceCard.setPadding(ui.d(12), ui.d(14), ui.d(12), ui.d(14));
        playIcon = ui.text("♪", 19, NativeUi.MUTED, true);
        playIcon.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(ui.d(44), ui.d(44));
        iconLp.rightMargin = ui.d(12); referenceCard.addView(playIcon, iconLp);
        LinearLayout referenceText = ui.column();
        referenceName = ui.text("尚未添加参考音频", 14, NativeUi.INK, true);
        referenceName.setMaxLines(2); referenceName.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        referenceText.addView(referenceName);
        referenceMeta = ui.text("选择文件，或直接录下你的声音", 11, NativeUi.MUTED, false);
        referenceMeta.setPadding(0, ui.d(6), 0, 0); referenceText.addView(referenceMeta);
        referenceCard.addView(referenceText, new LinearLayout.LayoutParams(0, -2, 1f));
        // Plays only when a sample exists and no check, upload or recording is running;
        // watchPreview then keeps the icon in step with playback.
        referenceCard.setOnClickListener(v -> {
            if (sample != null && !validating && !uploading && recorder == null) {
                activity.play(sample.toString(), "参考音频 · " + sampleName);
                watchPreview();
            }
        });
        source.addView(referenceCard); ui.space(source, 12);
        LinearLayout actions = ui.row();
        pickButton = ui.chip("选择音频", false, this::choose);
        actions.addView(pickButton, new LinearLayout.LayoutParams(0, ui.d(46), 1f));
        recordButton = ui.chip("开始录音", false, this::recordClick);
        LinearLayout.LayoutParams record = new LinearLayout.LayoutParams(0, ui.d(46), 1f);
        record.leftMargin = ui.d(8); actions.addView(recordButton, record); source.addView(actions);
        StudioScreens.small(source, ui, "建议单人说话，避免噪声和背景音乐。");
        status = ui.text("", 12, NativeUi.ACCENT, false);
        status.setPadding(0, ui.d(6), 0, 0); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); status.setVisibility(View.GONE);
        // setText replaces the whole text, so count is the new length and setting "" hides the
        // status line.
        status.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                status.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
            }
            public void afterTextChanged(Editable value) {}
        });
        source.addView(status);
        LinearLayout identity = ui.card(activity.body);
        identity.addView(ui.text("音色名称", 15, NativeUi.INK, true)); ui.space(identity, 10);
        name = ui.input("例如：我的旁白声音", false);
        name.setTextSize(14); name.setPadding(ui.d(12), 0, ui.d(12), 0);
        name.setMinHeight(0); name.setGravity(Gravity.CENTER_VERTICAL);
        name.setBackground(ui.surface(NativeUi.SURFACE, 12));
        name.setContentDescription("音色名称");
        identity.addView(name, new LinearLayout.LayoutParams(-1, ui.d(48)));
        // The upload button lives in the shared action footer, not in the scrolling body.
        activity.actionFooter.setVisibility(View.VISIBLE);
        uploadButton = ui.button("保存到我的音色", true, this::upload); uploadButton.setTextSize(14); activity.actionFooter.addView(uploadButton);
        // Registered only after uploadButton exists, because readyControls reads it on every
        // keystroke.
        name.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            public void onTextChanged(CharSequence value, int start, int before, int count) { readyControls(); }
            public void afterTextChanged(Editable value) {}
        }); readyControls();
    }

    /**
     * Card enablement follows the same idle rule as the tap handler; playback state is read fresh
     * from activity.preview on every call.
     */
    private void renderReference() {
        boolean hasSample = sample != null;
        referenceCard.setEnabled(hasSample && !validating && !uploading && recorder == null);
        referenceCard.setFocusable(hasSample);
        GradientDrawable card = ui.surface(hasSample ? NativeUi.SOFT : NativeUi.SURFACE, 16);
        card.setStroke(ui.d(1), hasSample ? NativeUi.ACTION : NativeUi.LINE);
        referenceCard.setBackground(card);
        playIcon.setBackground(ui.surface(hasSample ? NativeUi.ACTION : 0xffffffff, 22));
        playIcon.setTextColor(hasSample ? NativeUi.INK : NativeUi.MUTED);
        if (!hasSample) {
            referenceName.setText("尚未添加参考音频");
            referenceMeta.setText("选择文件，或直接录下你的声音");
            playIcon.setText("♪");
            referenceCard.setContentDescription("尚未添加参考音频");
            return;
        }
        referenceName.setText(sampleName);
        boolean playing = activity.preview != null && activity.preview.playing(sample.toString());
        boolean preparing = activity.preview != null && activity.preview.preparing(sample.toString());
        playIcon.setText(playing ? "Ⅱ" : "▶");
        // Example: sampleDuration 12345 ms gives "12.3 秒"; Locale.ROOT keeps a dot as the decimal
        // separator.
        referenceMeta.setText(String.format(Locale.ROOT, "%.1f 秒", sampleDuration / 1000d)
                + "  ·  " + (preparing ? "正在准备试听" : playing ? "正在播放 · 点击暂停" : "点击试听"));
        referenceCard.setContentDescription((playing ? "暂停" : "试听") + "参考音频，" + sampleName);
    }

    void resumePreview() { if (sample != null) watchPreview(); }

    /**
     * Clears any pending tick first so repeated taps never start parallel polling chains.
     */
    private void watchPreview() { previewHandler.removeCallbacksAndMessages(null); previewTick.run(); }

    /**
     * Tries ACTION_OPEN_DOCUMENT and falls back to ACTION_GET_CONTENT when no app handles it.
     * pickerOpen stays true until cancelled, picked or a failed launch clears it.
     */
    private void choose() {
        if (left || uploading || validating || pickerOpen) return;
        pickerOpen = true; status.setText("请选择不超过 30 秒的参考音频");
        try {
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("audio/*").addCategory(Intent.CATEGORY_OPENABLE);
            activity.startActivityForResult(pick, PICK);
        } catch (ActivityNotFoundException missingDocumentPicker) {
            try {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*").addCategory(Intent.CATEGORY_OPENABLE);
                activity.startActivityForResult(pick, PICK);
            } catch (Exception missingPicker) {
                pickerOpen = false;
                status.setText("无法打开文件选择器，请检查系统文件应用，或使用录音");
            }
        }
    }

    void cancelled() {
        pickerOpen = false;
        if (left) return;
        status.setText(sample == null ? "已取消选择，可以重新选择音频或直接录音"
                : "已取消选择，保留上一次的参考音频");
    }

    void picked(Uri uri) { inspect(uri, null); }

    /**
     * suggestedName is non-null only on restore, where it replaces the name looked up from the
     * URI.
     */
    private void inspect(Uri source, String suggestedName) {
        if (left || source == null) return;
        pickerOpen = false;
        // This worker's token; any later inspect, timeout or leave makes it stale.
        final int token = ++selection; validating = true;
        // All three actions stay disabled until the result or the timeout runs readyControls.
        pickButton.setEnabled(false); recordButton.setEnabled(false); uploadButton.setEnabled(false);
        status.setText("正在读取并检查音频时长…");
        renderReference();
        // Abort the read if it has not finished within 30 seconds so the controls become usable again.
        handler.postDelayed(() -> {
            // Does nothing if the result already arrived or a newer selection started. Bumping
            // selection makes the worker abort on its next chunk and discard its result.
            if (left || !validating || token != selection) return;
            selection++; validating = false;
            try { if (reading != null) reading.close(); } catch (IOException ignore) {}
            readyControls(); status.setText("读取音频超时，请先下载到手机后重新选择");
        }, 30000);
        new Thread(() -> {
            // The clip name falls back to "参考音频" when neither the URI nor the provider gives one.
            String suggested = "参考音频"; File copied = null; long duration = 0; String failure = null;
            try {
                // Starts from the last path segment and, for content URIs, takes the provider's
                // DISPLAY_NAME from the first row instead.
                String displayName = source.getLastPathSegment();
                if ("content".equals(source.getScheme())) {
                    Cursor cursor = activity.getContentResolver().query(source,
                            new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                    try { if (cursor != null && cursor.moveToFirst()) displayName = cursor.getString(0); }
                    finally { if (cursor != null) cursor.close(); }
                }
                if (displayName != null) suggested = displayName;
                if (suggestedName != null && !suggestedName.isEmpty()) suggested = suggestedName;
                // Copies live in the clone-samples subfolder, which discardCached relies on; the
                // temp file's suffix comes from the chosen name's extension.
                File cache = new File(activity.getCacheDir(), "clone-samples");
                if (!cache.exists() && !cache.mkdirs()) throw new IOException("无法准备音频缓存");
                copied = File.createTempFile("reference-", ReferenceAudioPolicy.extension(suggested), cache);
                long copiedBytes = 0;
                try (InputStream input = activity.getContentResolver().openInputStream(source);
                     OutputStream output = new FileOutputStream(copied)) {
                    if (input == null) throw new IOException("无法读取所选音频");
                    // Published before the loop so a timeout or leave can close it mid-copy.
                    reading = input;
                    byte[] buffer = new byte[16 * 1024]; int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Checked once per 16 KB chunk, so a cancelled or superseded selection
                        // stops within one read.
                        if (Thread.currentThread().isInterrupted() || token != selection)
                            throw new IOException("读取已取消");
                        copiedBytes += read;
                        // The size limit is checked before the chunk is written, so an oversized
                        // source is abandoned without copying it in full.
                        if (copiedBytes > ReferenceAudioPolicy.MAX_BYTES)
                            throw new IOException("音频不能超过 20 MB，请重新选择");
                        output.write(buffer, 0, read);
                    }
                } finally {
                    reading = null;
                }
                // Duration is in milliseconds; a missing value becomes 0 and is judged by
                // ReferenceAudioPolicy.problem together with the byte count, where a non-null
                // message rejects the clip.
                MediaMetadataRetriever metadata = new MediaMetadataRetriever();
                try { metadata.setDataSource(copied.getAbsolutePath());
                      String value = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                      duration = value == null ? 0 : Long.parseLong(value); }
                finally { metadata.release(); }
                String problem = ReferenceAudioPolicy.problem(copiedBytes, duration);
                if (problem != null) throw new IOException(problem);
            } catch (Exception error) {
                // IOException messages are shown to the user as they are, which is why the checks
                // above throw them with readable text; other errors get a generic message.
                failure = error instanceof IOException ? error.getMessage()
                        : "无法读取这段音频，请选择可播放的音频文件";
            }
            // A finished recording is read from the cache root; only its checked copy is kept.
            if ("file".equals(source.getScheme()) && source.getPath().startsWith(activity.getCacheDir().getPath() + "/voice-sample-")) new File(source.getPath()).delete();
            // Copied into effectively final locals so the main-thread lambda can capture them.
            File accepted = copied; String message = failure;
            String acceptedName = suggested; long acceptedDuration = duration;
            handler.post(() -> {
                // A stale result deletes its own copy and leaves the current sample untouched.
                if (left || token != selection) { if (accepted != null) accepted.delete(); return; }
                // Also drops the pending 30-second timeout so it cannot report a timeout for a
                // read that finished.
                handler.removeCallbacksAndMessages(null);
                validating = false; readyControls();
                if (message != null) {
                    if (accepted != null) accepted.delete();
                    // On failure the previous sample, if any, is kept and the message says so.
                    status.setText(message + (sample != null ? "；已保留上一次选择" : ""));
                    return;
                }
                // The old sample's preview is closed and its cached copy deleted before the new
                // copy takes its place.
                if (sample != null && activity.preview != null && activity.preview.hasSource(sample.toString()))
                    activity.preview.close();
                discardCached(sample);
                sample = Uri.fromFile(accepted);
                sampleName = acceptedName; sampleDuration = acceptedDuration;
                status.setText(""); pickButton.setText("更换音频"); readyControls();
            });
        }, "dratevik-reference-check").start();
    }

    /**
     * Deletes only files directly inside clone-samples, comparing canonical paths so other cache
     * files, such as raw recordings in the cache root, are never removed here; any error leaves
     * the file in place.
     */
    private void discardCached(Uri cached) {
        if (cached == null || !"file".equals(cached.getScheme())) return;
        try {
            File file = new File(cached.getPath()), dir = new File(activity.getCacheDir(), "clone-samples");
            if (file.getCanonicalFile().getParentFile().equals(dir.getCanonicalFile()))
                file.delete();
        } catch (Exception ignore) {}
    }

    /**
     * Recording disables pick and upload but not record, so the same button can stop it. In
     * uncertain mode upload is enabled without a sample or name, because it only opens the voice
     * list.
     */
    private void readyControls() {
        pickButton.setEnabled(!uploading && !validating && recorder == null);
        recordButton.setEnabled(!uploading && !validating);
        uploadButton.setEnabled(!uploading && !validating && recorder == null
                && (uncertain || (sample != null && !name.getText().toString().trim().isEmpty())));
        uploadButton.setAlpha(uploadButton.isEnabled() ? 1f : .45f);
        renderReference();
    }

    /**
     * The same button starts and stops recording; without microphone permission the request is
     * made and the answer arrives through permission.
     */
    private void recordClick() {
        if (validating || uploading) return;
        if (recorder != null) { stopRecording(); return; }
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MIC); return;
        }
        beginRecording();
    }

    void permission(boolean granted) {
        if (left) return;
        if (granted) beginRecording();
        else status.setText("未获得麦克风权限，仍可选择现有音频文件");
    }

    /**
     * Closes any preview first. The file goes in the cache root with the "voice-sample-" prefix
     * that inspect matches to delete the raw recording after copying it.
     */
    private void beginRecording() {
        if (left || recorder != null) return;
        if (activity.preview != null) activity.preview.close();
        try {
            recording = File.createTempFile("voice-sample-", ".m4a", activity.getCacheDir());
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioSamplingRate(44100);
            recorder.setAudioEncodingBitRate(128000);
            recorder.setOutputFile(recording.getAbsolutePath());
            // 29500 ms keeps a recording under the 30-second limit; the info listener stops it
            // when the cap is hit.
            recorder.setMaxDuration(29500);
            recorder.setOnInfoListener((ignored, what, extra) -> {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) stopRecording();
            });
            recorder.prepare(); recorder.start();
            // Any previous sample is dropped, with its cached copy, so it can no longer be played
            // or uploaded while recording.
            discardCached(sample); sample = null; pickButton.setEnabled(false); uploadButton.setEnabled(false);
            recordButton.setText("结束录音");
            status.setText("录音中，最多 30 秒；离开页面将结束录音");
            readyControls();
        } catch (Exception e) {
            if (recorder != null) recorder.release(); recorder = null;
            status.setText("无法开始录音，请检查权限或选择音频文件");
        }
    }

    /**
     * MediaRecorder.stop throws a RuntimeException when no usable audio was captured, such as a
     * very short recording. The finally block always releases the recorder and resets the button,
     * and a usable file then goes through inspect like a picked one.
     */
    void stopRecording() {
        if (recorder == null) return;
        final File finished = recording;
        boolean usable = true;
        try { recorder.stop(); } catch (RuntimeException e) { usable = false; sample = null; status.setText("录音过短，请重新录制"); }
        finally { recorder.release(); recorder = null; recordButton.setText("重新录音"); readyControls(); }
        if (!usable) {
            if (finished != null) finished.delete();
            return;
        }
        // After leave the recording is not checked, only deleted.
        if (!left) picked(Uri.fromFile(finished));
        else if (finished != null) finished.delete();
    }

    /**
     * Order matters: uncertain mode never sends, a running recording is only stopped, and a real
     * upload needs both a sample and a non-blank name.
     */
    private void upload() {
        if (uploading || validating) return;
        if (uncertain) {
            activity.voices(true, true, name.getText().toString().trim());
            return;
        }
        if (recorder != null) { stopRecording(); return; }
        final String label = name.getText().toString().trim();
        if (sample == null || label.isEmpty()) { status.setText("请填写名称并选择参考音频"); return; }
        uploading = true; uploadButton.setEnabled(false); pickButton.setEnabled(false); recordButton.setEnabled(false);
        status.setText("正在确认账号并保存音色…");
        // A session without a "user" object counts as logged out and opens login; a transport
        // error is shown as is.
        activity.api.get("/api/auth/get-session", (session, error) -> {
            if (left) return;
            if (error != null || session.optJSONObject("user") == null) {
                uploading = false; readyControls();
                status.setText(error == null ? "请先登录账户再保存音色" : error);
                if (error == null) activity.login();
                return;
            }
            // A failed upload may still have been saved on the server, so uncertain is set and the
            // button switches to checking the voice list rather than retrying.
            activity.api.uploadVoice(label, sample, session, (result, failure) -> {
                uploading = false; if (left) return; readyControls();
                if (failure != null) {
                    uncertain = true;
                    uploadButton.setText("检查我的音色");
                    status.setText(failure + "。请先检查保存结果，避免重复保存。");
                    return;
                }
                // The name is written into the result before it becomes the activity's selected
                // voice.
                try { result.put("name", label); } catch (JSONException ignore) {}
                activity.selected = result; activity.voices(true, true, label);
            });
        });
    }

    /**
     * An upload in flight is saved as uncertain, so the restored screen asks the user to check
     * instead of sending twice.
     */
    void snapshot(Bundle bundle) {
        stopRecording(); bundle.putBoolean("cloneUncertain", uploading || uncertain);
        bundle.putString("cloneName", name.getText().toString());
        bundle.putString("cloneSampleName", sampleName);
        if (sample != null) bundle.putString("cloneSample", sample.toString());
    }

    void restore(Bundle bundle) {
        if (uncertain = bundle.getBoolean("cloneUncertain")) uploadButton.setText("检查我的音色");
        name.setText(bundle.getString("cloneName", ""));
        String uri = bundle.getString("cloneSample", "");
        // The saved sample is checked again from scratch, with its stored display name, so size
        // and duration are re-verified.
        if (!uri.isEmpty()) inspect(Uri.parse(uri),
                bundle.getString("cloneSampleName", ""));
    }

    /**
     * left is set first so every later callback bails out. Bumping selection stops the worker and
     * voids its result, the handlers are cleared, and the read stream is closed. stopRecording
     * then deletes any recording, since left is already true.
     */
    void leave() {
        left = true; previewHandler.removeCallbacksAndMessages(null);
        selection++; handler.removeCallbacksAndMessages(null);
        try { if (reading != null) reading.close(); } catch (IOException ignore) {}
        stopRecording();
    }
}
