/*
 * Robolectric tests of each toolbox tool reach it through fromAi or fromMine with a new account,
 * feed it files through pick, submit, and check the result pages, toasts, clipboard or saved file.
 * file writes test bytes to the cache, serves them through the shadow content resolver and, on the
 * first read of each stream, registers a duration and size for every copy in ai-uploads with the
 * shadow metadata retriever. video adds frames on top of file, while png and sound build the
 * bytes. reopenedTask prepares an extract task reopened from the tool records for the tests that
 * reopen one.
 */
package net.dratevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The toolbox: extract, denoise, AI cover, vocal separation, video to prompt, AI replica, and reopening a tool task. */
@RunWith(StandInRunner.class)
public class ToolboxTest {
    @Test public void extractsAVideoFromASharedLinkAndSavesIt() throws Exception {
        App app = fromAi("视频提取，链接提取视频或音频");
        app.tap("更多画质与 AI 字幕 ↗");
        // The link opens in a browser as a VIEW intent, without a wait.
        Intent browser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://voice-studio.example/zh/video-audio-downloader", browser.getDataString());
        app.type("粘贴视频链接或分享文案", "这条太好看了 https://v.example.com/s/Ab12Cd，复制打开看看");
        // Only the link inside the share text is used; the text around it is ignored.
        submit(app, "开始提取");
        app.see("处理完成");
        app.tap("查看与保存作品");
        app.see("播放 / 暂停");
        app.tap("保存视频");
        ShadowActivity.IntentForResult save = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        File target = new File(app.activity.getFilesDir(), "saved.mp4");
        // The save picker is answered by hand with a file Uri in the app's files folder.
        app.activity.onActivityResult(save.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        toast(app, "作品已保存");
        byte[] saved = Files.readAllBytes(target.toPath());
        // Bytes 4 to 7 of an MP4 hold the ftyp box type; the saved file must also contain the
        // source link.
        assertEquals("ftyp", new String(saved, 4, 4, StandardCharsets.US_ASCII));
        assertTrue(new String(saved, StandardCharsets.UTF_8).contains("https://v.example.com/s/Ab12Cd"));
    }

    @Test public void extractWithoutALinkAsksForOne() {
        App app = fromAi("视频提取，链接提取视频或音频");
        // Text without a link is refused with a toast, and no task starts.
        app.type("粘贴视频链接或分享文案", "快来看这条视频，复制打开");
        app.tap("开始提取");
        toast(app, "请粘贴视频链接或分享文案");
        assertFalse(app.shows("任务处理中"));
    }

    @Test public void denoisesAnUploadedAudio() {
        App app = fromMine("音频降噪");
        // A 5-second input shows its name and length once the app has read its metadata.
        choose(app, "选择音频", file(app, "采访.wav", sound(), 5, 0, 0), "采访.wav · 5 秒");
        submit(app, "开始降噪");
        app.see("处理完成");
        app.tap("试听原音频");
        app.see("降噪前");
        app.tap("查看与保存作品");
        app.see("保存音频");
    }

    @Test public void startingWithoutAFileAsksForThisAccountsMaterial() {
        App app = fromMine("音频降噪");
        app.tap("开始降噪");
        toast(app, "请使用当前账号选择所需素材");
        // Clearing toasts here keeps the second check from passing on the first toast.
        ShadowToast.reset();
        app.back();
        app.tap("我的");
        app.tap("人声分离");
        app.tap("开始人声分离");
        toast(app, "请使用当前账号选择所需素材");
    }

    /**
     * AI cover takes two files through the same button, the song first and then the reference
     * voice.
     */
    @Test public void coversASongWithAReferenceVoice() {
        App app = fromAi("AI 翻唱，添加歌曲，唱出专属音色");
        choose(app, "选择音频", file(app, "原唱.wav", sound(), 12, 0, 0), "原唱.wav · 12 秒");
        choose(app, "选择音频", file(app, "我的声音.wav", sound(), 8, 0, 0), "我的声音.wav · 8 秒");
        submit(app, "开始AI 翻唱");
        app.see("处理完成");
        app.tap("查看与保存作品");
        app.see("播放音频");
    }

    @Test public void coverWithoutAReferenceVoiceAsksForIt() {
        App app = fromAi("AI 翻唱，添加歌曲，唱出专属音色");
        choose(app, "选择音频", file(app, "原唱.wav", sound(), 12, 0, 0), "原唱.wav · 12 秒");
        app.tap("开始AI 翻唱");
        // With only the song, submitting asks for the reference voice.
        toast(app, "请选择目标音色参考音频");
    }

    @Test public void separatesVocalsFromASong() {
        App app = fromMine("人声分离");
        choose(app, "选择音频", file(app, "歌曲.wav", sound(), 30, 0, 0), "歌曲.wav · 30 秒");
        submit(app, "开始人声分离");
        app.see("人声 · 试听与保存");
        app.tap("伴奏 · 试听与保存");
        app.see("保存音频");
    }

    @Test public void analysesAReferenceVideoIntoAPrompt() {
        App app = fromAi("视频反推，提取镜头与创作提示词");
        choose(app, "选择视频", video(app, "街拍.mp4", 60, 6), "街拍.mp4 · 60 秒");
        app.type("镜头运动、人物动作", "人物走位");
        app.tap("提取提示词");
        app.see("处理完成");
        String analysis = app.see("内容概述").getText().toString();
        // The summary is built from the name, the 60 s length, the 1280×720 size that video
        // registers, the 6 frames and the focus text typed above.
        assertTrue(analysis, analysis.contains("《街拍.mp4》时长 60 秒，1280×720，共 6 个关键画面") && analysis.contains("重点关注：人物走位"));
        app.tap("复制创作方案");
        ClipboardManager clipboard = (ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying puts exactly the summary text on the clipboard.
        assertEquals(analysis, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        app.tap("用这个方案生成视频");
        assertEquals("AI 生视频", app.activity.title.getText().toString());
        app.see("重点关注：人物走位");
    }

    @Test public void aReferenceVideoOverFiveMinutesIsRefused() {
        App app = fromAi("视频反推，提取镜头与创作提示词");
        // 301 s is one second over five minutes, so the tool refuses to start.
        choose(app, "选择视频", video(app, "长片.mp4", 301, 6), "长片.mp4 · 301 秒");
        app.tap("提取提示词");
        toast(app, "参考视频时长超过当前工具上限");
    }

    @Test public void plansAReplicaAndHandsItsPromptToAiVideo() {
        App app = fromMine("AI 爆款复刻");
        choose(app, "选择视频", video(app, "爆款.mp4", 40, 8), "爆款.mp4 · 40 秒");
        // A 64×64 PNG of 0xff3366cc; the plan's shot text names it as #3366cc, without the alpha
        // byte.
        choose(app, "选择图片", file(app, "杯子.png", png(0xff3366cc), 0, 0, 0), "杯子.png");
        app.type("便携咖啡杯", "便携咖啡杯");
        app.tap("创建复刻方案");
        app.see("处理完成");
        app.tap("生成 · 便携咖啡杯 · 细节特写");
        assertEquals("AI 生视频", app.activity.title.getText().toString());
        // The chosen shot is handed to AI 生视频 with the product name and colour in its prompt.
        app.see("镜头推近展示产品细节与质感：便携咖啡杯，产品主色 #3366cc");
    }

    @Test public void replicaWithoutAProductImageAsksForIt() {
        App app = fromMine("AI 爆款复刻");
        choose(app, "选择视频", video(app, "爆款.mp4", 40, 8), "爆款.mp4 · 40 秒");
        app.tap("创建复刻方案");
        toast(app, "请选择目标产品图片");
    }

    @Test public void reopensAToolTaskFromWorksAndRefreshesIt() {
        App app = reopenedTask();
        app.tap("查看与保存作品");
        app.see("播放 / 暂停");
    }

    @Test public void aTaskReopenedWhileASubmissionIsAnsweredStaysShown() {
        App app = reopenedTask();
        // The extract task's record is kept so it can be opened again while the denoise submission
        // is pending.
        org.json.JSONObject extract = app.activity.toolbox.record;
        app.back();
        app.tap("我的");
        app.tap("音频降噪");
        choose(app, "选择音频", file(app, "采访.wav", sound(), 5, 0, 0), "采访.wav · 5 秒");
        app.tap("开始降噪");
        app.see("正在提交，请勿重复点击…");
        // The extract task is opened again from 作品 before the submission's answer arrives.
        app.activity.toolbox.openTask(extract);
        app.waitFor("the answer", () -> !app.activity.toolbox.busy);
        // Pausing and resuming reruns the activity's resume path; the reopened extract result must
        // still be on screen afterwards.
        app.controller.pause().resume();
        app.see("查看与保存作品");
        assertTrue(app.shows("处理完成"));
    }

    @Test public void anotherAccountCannotSeeAReopenedTask() {
        App app = reopenedTask();
        app.signUp();
        app.controller.pause().resume();
        // After a different account signs up and the page resumes, the task shows only the prompt
        // to log in as its owner.
        app.see("登录原账号后查看该任务");
        assertFalse(app.shows("查看与保存作品"));
    }

    @Test public void aPickedFilesLoginPromptAndUploadErrorReachTheUser() {
        App app = App.start();
        app.tap("我的");
        app.tap("音频降噪");
        app.tap("选择音频");
        pick(app, file(app, "采访.wav", sound(), 5, 0, 0));
        // Picking while signed out opens the login, closed here with ×.
        app.see("欢迎回来");
        app.tap("×");
        app.signUp();
        app.tap("选择音频");
        pick(app, file(app, "照片.png", png(0xff808080), 0, 0, 0));
        // After signing in, a PNG given to the audio picker is refused with a toast, and no
        // processing starts.
        toast(app, "请选择音频文件");
        assertFalse(app.shows("正在处理，请稍候…"));
    }

    /** A signed-in account on the tool behind {@code tile} under AI 创作. */
    static App fromAi(String tile) {
        App app = App.start();
        app.signUp();
        app.tap("AI 创作");
        app.tapDescribed(tile);
        return app;
    }

    /** A signed-in account on the tool behind {@code entry} on 我的. */
    static App fromMine(String entry) {
        App app = App.start();
        app.signUp();
        app.tap("我的");
        app.tap(entry);
        return app;
    }

    /** An extract task submitted while it was processing, reopened from 作品 (the tool's records). */
    static App reopenedTask() {
        App app = fromAi("视频提取，链接提取视频或音频");
        app.type("粘贴视频链接或分享文案", "https://v.example.com/s/Zz9");
        app.tap("开始提取");
        // The task is still processing when submitted; opened again from the records it shows as
        // done.
        app.see("任务处理中…");
        app.tap("我的工具记录");
        app.tap("任务详情");
        app.see("处理完成");
        return app;
    }

    static void choose(App app, String button, Uri file, String shown) {
        app.tap(button);
        // shown is what the page prints once the picked file is read, such as name · seconds.
        pick(app, file);
        app.see(shown);
    }

    /** Submits, sees the task processing, and refreshes it once. */
    static void submit(App app, String button) {
        app.tap(button);
        // One refresh after the processing state is seen moves the task on.
        app.see("任务处理中…");
        app.tap("刷新任务进度");
    }

    static void toast(App app, String text) {
        try { app.waitFor("toast \"" + text + "\"", () -> text.equals(ShadowToast.getTextOfLatestToast())); }
        catch (AssertionError late) { throw new AssertionError("last toast: " + ShadowToast.getTextOfLatestToast(), late); }
    }

    /** Answers the picker the page opened as Android does: the page stops, the result arrives, the page resumes. */
    static void pick(App app, Uri uri) {
        ShadowActivity.IntentForResult request = shadowOf(app.activity).getNextStartedActivityForResult();
        // The page must have asked with NativeToolbox.PICK; pause, stop and restart run before the
        // result, as when the picker covers the page.
        assertEquals(NativeToolbox.PICK, request.requestCode);
        app.controller.pause().stop().restart();
        app.activity.onActivityResult(request.requestCode, Activity.RESULT_OK, new Intent().setData(uri));
        app.controller.resume();
        app.idle();
    }

    /**
     * A file a picker hands back: a content Uri of {@code name}. As the app copies it, the media
     * decoder learns the copy's duration and size.
     */
    static Uri file(App app, String name, byte[] bytes, double seconds, int width, int height) {
        // tool-frames holds the sources; ai-uploads is where the app's copies appear and is the
        // folder whose files receive metadata.
        File folder = new File(app.activity.getCacheDir(), "tool-frames"), copies = new File(app.activity.getCacheDir(), "ai-uploads");
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(bytes); } catch (IOException e) { throw new AssertionError(e); }
        Uri uri = FileProvider.getUriForFile(app.activity, "net.dratevik.app.files", file);
        // The supplier builds a new stream for each open, so every read starts at position 0.
        shadowOf(app.activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes) {
            @Override public synchronized int read(byte[] buffer, int offset, int length) {
                // On the first read of a stream, with seconds above 0, each file then present in
                // ai-uploads gets a duration in milliseconds and a width and height; 12 s becomes
                // 12000, and images pass 0 and get none.
                if (pos == 0 && seconds > 0) for (File copy : copies.listFiles()) {
                    ShadowMediaMetadataRetriever.addMetadata(copy.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(Math.round(seconds * 1000)));
                    ShadowMediaMetadataRetriever.addMetadata(copy.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
                    ShadowMediaMetadataRetriever.addMetadata(copy.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
                }
                return super.read(buffer, offset, length);
            }
        });
        return uri;
    }

    /** A video the picker hands back, {@code seconds} long at 1280×720, with {@code frames} evenly spaced frames of changing colour. */
    static Uri video(App app, String name, double seconds, int frames) {
        // The bytes are only text; the duration, size and frames come from the shadow retriever.
        Uri uri = file(app, name, "mp4 bytes".getBytes(), seconds, 1280, 720);
        for (int i = 0; i < frames; i++) {
            Bitmap frame = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
            // Red rises by 40 per frame while green and blue stay at 0x80; frame 2 is 0xff508080.
            frame.eraseColor(0xff000000 | (i * 40) << 16 | 0x8080);
            // Frames sit at seconds × i / frames in microseconds; 60 s with 6 frames puts frame 1
            // at 10,000,000 µs.
            ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(app.activity, uri), (long) (seconds * i / frames * 1_000_000d), 640, 360, frame);
        }
        return uri;
    }

    static byte[] png(int colour) {
        Bitmap image = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        image.eraseColor(colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect.
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static byte[] sound() {
        byte[] bytes = new byte[8000];
        // A sine around 128 with amplitude 100 plus i × 31 % 7 (0 to 6) keeps every value between
        // 28 and 234, inside one unsigned byte.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (128 + 100 * Math.sin(i / 5.0) + (i * 31 % 7));
        return bytes;
    }
}
