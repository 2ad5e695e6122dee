/*
 * Drives the avatar form through the App helpers and Robolectric shadows, from picking a person
 * and a voice-over to the finished video, along with the refusals for missing picks, short
 * voice-overs, an unknown aspect ratio and GIF images. Voice-overs get readable lengths because
 * voiceOver registers a duration for their URL with ShadowMediaMetadataRetriever before the form
 * reads it. pick answers the system file picker by backing a content URI with the Picked provider
 * and a registered input stream. pick, like CreationTest's tool, polls and taps, is shared between
 * the test classes. Picked.types and the toast, dialog and metadata shadows are static state that
 * every test here reaches.
 */
package net.dratevik.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import standin.CreationDesk;

/** AI 数字人: person and voice-over (presets, existing voice-overs, uploads, instant clone), reference assets, the web batch page. */
@RunWith(StandInRunner.class)
public class AvatarTest {
    /**
     * Content description of the hub tile, which CreationTest.tool taps by description rather than
     * by its shown text.
     */
    private static final String AVATAR = "AI 数字人，照片与声音，生成口播";

    @Test public void avatarFromPresetAndExistingVoiceOver() throws Exception {
        App app = App.start();
        chosen(app, "欢迎来到新品发布会", 24);
        app.see("欢迎来到新品发布会 · 24 秒");
        // The button label carries the estimate: a 24 s voice-over reads 24 credits here and a 12
        // s one reads 12 in the refusal test below.
        app.tap("生成数字人 · 预计 24 积分");
        CreationTest.polls(app, "已完成");
        app.see("播放 / 保存视频");
    }

    /**
     * Nothing is signed in or picked, so the refusal can only come back as a toast, and the test
     * reads the latest one.
     */
    @Test public void avatarWithoutPersonOrVoiceOverIsRefused() {
        App app = App.start();
        CreationTest.tool(app, AVATAR);
        app.tap("生成数字人");
        assertEquals("请先选择人物和配音", ShadowToast.getTextOfLatestToast());
    }

    /**
     * chosen leaves the model as the form starts, and a 12 s voice-over falls below the 20 s floor
     * named in the basic model's refusal.
     */
    @Test public void basicModelVoiceOverUnderTwentySecondsIsRefused() throws Exception {
        App app = App.start();
        chosen(app, "短句", 12);
        app.tap("生成数字人 · 预计 12 积分");
        assertEquals("基础版配音需为 20 秒至 4 分 30 秒", ShadowToast.getTextOfLatestToast());
    }

    @Test public void basicModelOffersItsAdvancedSettings() {
        App app = App.start();
        CreationTest.tool(app, AVATAR);
        // The advanced fields stay hidden until this toggle opens them.
        app.tap("动作与高级设置 ⌄");
        app.see("负面提示词");
        app.see("推理步数");
        app.type("例如：新品介绍", "新品介绍");
        app.see("动作描述");
    }

    /**
     * Calls AvatarPolicy.request directly with the "original" aspect and a person that carries
     * only a URL, with no width or height.
     */
    @Test public void originalAspectIsRefusedWithoutThePersonsSize() throws Exception {
        JSONObject person = new JSONObject().put("url", "https://storage.app.example/p.png");
        JSONObject voice = new JSONObject().put("url", "https://storage.app.example/v.wav").put("duration", 24);
        try {
            AvatarPolicy.request("infinitetalk", person, voice, "original", "standard", 720, 25, 0, false, "", "", 4, "");
            // Reached only if request returns normally; an AssertionError is not an
            // IllegalArgumentException, so it escapes the catch and fails the test.
            throw new AssertionError("sent without the person's size");
        } catch (IllegalArgumentException refused) { assertEquals("无法读取原图比例，请选择横屏或竖屏", refused.getMessage()); }
    }

    @Test public void instantCloneVoiceOverIsUsedForTheAvatar() throws Exception {
        App app = App.start();
        String email = app.signUp();
        String url = voiceOver(email, "新品口播", 30);
        CreationTest.tool(app, AVATAR);
        // The instant-clone link leaves the form for the voice composer, and back returns to the
        // form.
        app.tap("即时克隆 ↗");
        app.see("创作配音");
        app.back();
        // The dubbing finished as the voice composer leaves it (that flow is the voice issue's).
        app.activity.tasks.save(new JSONObject().put("key", UUID.randomUUID().toString()).put("owner", CreationDesk.userId(email))
                .put("taskId", "tts-" + UUID.randomUUID()).put("status", "completed").put("audioUrl", url)
                .put("createdAt", System.currentTimeMillis()).put("request", new JSONObject().put("text", "新品口播")));
        app.tap("作品");
        app.tap("音频");
        app.tapDescribed("作品更多操作：新品口播");
        // Item 0 of the work's more-actions dialog leads to the screen offering 用于数字人.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        app.tap("用于数字人 →");
        app.see("即时克隆配音 · 30 秒");
        assertEquals("AI 数字人", app.activity.title.getText().toString());
    }

    @Test public void uploadedPersonAndVoiceOverCanBeChangedPreviewedAndRemoved() throws Exception {
        // Every MediaPlayer source reports 24000 ms, so the preview's counter reads 0:24.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(24000, 0));
        App app = App.start();
        app.signUp();
        CreationTest.tool(app, AVATAR);
        app.tap("上传照片");
        pick(app, AiCreation.PICK_IMAGE, "image/png", "正面照.png");
        app.see("正面照.png");
        app.tap("上传音频");
        pick(app, AiCreation.PICK_AUDIO, "audio/wav", "旁白.wav");
        app.see("旁白.wav · 24 秒");
        app.tap("试听");
        app.see("0:00 / 0:24");
        // taps lists clickable views in view-tree order; index 0 is the 更换 that reopens the image
        // picker, because the person card comes first.
        CreationTest.taps(app, "更换").get(0).performClick();
        pick(app, AiCreation.PICK_IMAGE, "image/png", "侧面照.png");
        app.see("侧面照.png");
        // Removing the photo brings back the empty card's hint text.
        CreationTest.taps(app, "移除").get(0).performClick();
        app.see("清晰正面照片 · JPG / PNG / WebP · 最大 10 MB");
    }

    @Test public void gifReferenceImageIsRefused() throws Exception {
        App app = App.start();
        app.signUp();
        CreationTest.tool(app, "AI 生图，文字与参考图创作");
        app.tap("选择图片");
        pick(app, AiCreation.PICK_IMAGE, "image/gif", "动图.gif");
        // The refusal toast arrives after the pick is processed, so the test waits for it, and the
        // empty picker button must still show.
        app.waitFor("upload refusal", () -> "支持 JPG、PNG、WebP 图片".equals(ShadowToast.getTextOfLatestToast()));
        app.see("选择图片");
    }

    @Test public void batchOpensTheWebAvatarPage() {
        App app = App.start();
        CreationTest.tool(app, AVATAR);
        app.tap("批量 ↗");
        // Robolectric records the started intent instead of opening a browser, so the action and
        // URL are checked on that record.
        Intent browser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://app.example/zh/ai-avatar", browser.getDataString());
    }

    /** A finished voice-over of the account, readable as {@code seconds} long. */
    private static String voiceOver(String email, String text, int seconds) throws Exception {
        String url = CreationDesk.finishedVoiceOver(email, text, seconds);
        // The duration is stored in milliseconds under the URL as the key: 24 seconds becomes
        // "24000".
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(seconds * 1000));
        return url;
    }

    /** A new account's avatar form with a preset person and its voice-over {@code text} of {@code seconds} chosen. */
    private static void chosen(App app, String text, int seconds) throws Exception {
        // Signing up first gives the new account exactly one finished voice-over to list.
        voiceOver(app.signUp(), text, seconds);
        CreationTest.tool(app, AVATAR);
        app.tap("预设形象");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        app.tap("使用这位人物");
        app.see("预设人物");
        app.tap("已有配音");
        // The voice-over list loads asynchronously, and until it shows, the latest dialog is still
        // the preset one; the wait checks the title so that item 0 is clicked in the right list.
        app.waitFor("voice-over list", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "选择已有配音".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    /** Answers the system file picker that request {@code code} opened with a file of {@code type}. */
    static void pick(App app, int code, String type, String name) throws Exception {
        // Takes the intent that the tapped button passed to startActivityForResult; calling this
        // before any tap fails there.
        Intent asked = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        // The encoded file name is the last path segment, which Picked.query returns decoded as
        // the display name, so the screen shows the name as given.
        Uri uri = Uri.parse("content://" + Picked.AUTHORITY + "/" + Uri.encode(name));
        Robolectric.setupContentProvider(Picked.class, Picked.AUTHORITY);
        // Keyed by path, so the resolver's getType, routed to Picked, answers with the type that
        // this pick asked for.
        Picked.types.put(uri.getPath(), type);
        // Audio gets a 24 s WAV and everything else a PNG built from the name, whatever the MIME
        // type says; a GIF pick therefore still sends PNG bytes with a GIF type.
        byte[] bytes = type.startsWith("audio") ? standin.CreationDesk.wav(24) : standin.CreationDesk.png(name);
        File uploads = new File(app.activity.getCacheDir(), "ai-uploads");
        shadowOf(app.activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes) {
            // The upload probes its cached copy for a duration; the copy is complete once the picked stream closes.
            @Override public void close() {
                // The directory may not exist yet, so listFiles can return null and the loop is
                // skipped.
                File[] copies = uploads.listFiles();
                if (copies != null) for (File copy : copies)
                    ShadowMediaMetadataRetriever.addMetadata(copy.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "24000");
            }
        });
        // The result is delivered straight to the activity with the given request code, and idle
        // then runs the work it posts.
        app.activity.onActivityResult(code, Activity.RESULT_OK, new Intent().setData(uri));
        app.idle();
    }

    /** The system picker's documents: a type and a display name per content URI. */
    public static final class Picked extends ContentProvider {
        /**
         * Also passed to setupContentProvider, so content URIs with this authority resolve to this
         * provider.
         */
        static final String AUTHORITY = "net.dratevik.app.test.picked";
        /**
         * Static, so entries outlive one test; a repeated file name overwrites its earlier type.
         */
        static final java.util.Map<String, String> types = new java.util.concurrent.ConcurrentHashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return types.get(uri.getPath()); }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A single _display_name column is all the picker's consumers query here.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name"});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
