/*
 * Tests voice cloning and voice design through the App helpers. Cloning gets its reference clip
 * from a picked file or from a recording, and clip makes the app's cached copy report a chosen
 * length once the stream has been read to its end. Design tests share designed, which generates a
 * preset preview and advances the clock until it is ready; CloneDesignTest's static overload
 * serves other screens too. Both save paths end in 我的音色, reached through scrollToMyVoices, which
 * waits on the activity's voiceMine and voiceList fields. The @Before hook gives every MediaPlayer
 * source a 5 s length.
 */
package net.dratevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Voice cloning (pick or record a clip, play it, save it) and voice design (polish, preview, save). */
@RunWith(StandInRunner.class)
public class CloneDesignTest {
    @Before public void players() {
        // 5000 ms is why the design preview's counter reads 0:05.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    /** Opens 克隆声音 from the gallery's entry card, or signed out from 我的 → 声音克隆. */
    private static App cloneScreen(boolean signedIn) {
        // Signed in, the clone screen is reached from the AI配音 tab's card tapped by description;
        // signed out, it is reached from the 我的 menu row.
        App app = App.start();
        if (signedIn) app.signUp();
        app.tap(signedIn ? "AI配音" : "我的");
        if (signedIn) app.tapDescribed("克隆声音");
        else app.tap("声音克隆 ›");
        app.see("让声音，成为你的名片");
        return app;
    }

    /**
     * Lets {@code uri} give {@code bytes} as a picker or the microphone would; like a decoder, the
     * copy the app makes of it then reports {@code ms} as its length.
     */
    private static void clip(App app, Uri uri, byte[] bytes, long ms) {
        File samples = new File(app.activity.getCacheDir(), "clone-samples");
        // A read returning below zero means the stream is exhausted, so the app's copy in
        // clone-samples is complete. Every file there is then tagged with ms as its duration, for
        // example 12345 becomes "12345".
        shadowOf(app.activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes) {
            @Override public synchronized int read(byte[] into, int offset, int length) {
                int read = super.read(into, offset, length);
                if (read < 0) for (File copy : samples.listFiles())
                    ShadowMediaMetadataRetriever.addMetadata(copy.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
                return read;
            }
        });
    }

    /** Picks {@code name} of {@code ms} through 选择音频 (request 6100). */
    private static void pick(App app, String name, long ms) {
        app.tap("选择音频");
        Intent picker = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals("audio/*", picker.getType());
        Uri uri = Uri.parse("content://picker.example/audio/" + Uri.encode(name));
        clip(app, uri, new byte[]{'f', 't', 'y', 'p', 1, 2, 3, 4, 5, 6}, ms);
        app.activity.onActivityResult(VoiceClone.PICK, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static void pickMorningClip(App app) {
        // 12345 ms appears as 12.3 秒, a one-decimal rounding, just as 8000 ms shows as 8.0 秒
        // further down.
        pick(app, "晨读.m4a", 12345);
        app.see("12.3 秒");
    }

    @Test public void pickedClipIsShownWithNameAndLength() {
        App app = cloneScreen(false);
        pickMorningClip(app);
        app.see("晨读.m4a");
        app.see("更换音频");
    }

    @Test public void clipOverThirtySecondsIsRefused() {
        App app = cloneScreen(false);
        // 30500 ms is half a second over the 30 s cap, so the clip is dropped and the empty
        // reference card stays.
        pick(app, "长段.m4a", 30_500);
        app.see("参考音频最长 30 秒，请剪短后重新选择");
        assertTrue(app.shows("尚未添加参考音频"));
    }

    @Test public void recordingBecomesTheReferenceClip() throws IOException {
        App app = cloneScreen(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        app.tap("开始录音");
        app.see("结束录音");
        // Starting a recording creates exactly one voice-sample- file in the cache directory.
        File[] recordings = app.activity.getCacheDir().listFiles((dir, name) -> name.startsWith("voice-sample-"));
        assertEquals(1, recordings.length);
        byte[] voice = {'f', 't', 'y', 'p', 9, 8, 7, 6};
        // Written after recording starts and before it stops, as the microphone would fill the
        // file; the file URI is then backed by the same bytes and an 8000 ms length.
        try (FileOutputStream microphone = new FileOutputStream(recordings[0])) { microphone.write(voice); }
        clip(app, Uri.fromFile(recordings[0]), voice, 8000);
        app.tap("结束录音");
        app.see(recordings[0].getName());
        app.see("8.0 秒");
        app.see("重新录音");
    }

    @Test public void refusedMicrophoneKeepsPickingOpen() {
        App app = cloneScreen(false);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        app.tap("开始录音");
        // The denial is delivered by hand with the request code the screen asked for, and
        // recording must not start.
        assertEquals(VoiceClone.MIC, shadowOf(app.activity).getLastRequestedPermission().requestCode);
        app.activity.onRequestPermissionsResult(VoiceClone.MIC, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        app.see("未获得麦克风权限，仍可选择现有音频文件");
        assertFalse(app.shows("结束录音"));
    }

    @Test public void tappingTheReferenceCardPlaysItInTheDock() {
        App app = cloneScreen(false);
        pickMorningClip(app);
        app.tap("晨读.m4a");
        app.see("参考音频 · 晨读.m4a");
        // Waits for the player to report a length, then advances the clock 400 ms before the
        // dock's playing label is checked.
        app.waitFor("playback", () -> app.activity.preview.duration() > 0);
        app.idleFor(400);
        app.see("正在播放 · 点击暂停");
        app.see("Ⅱ");
    }

    @Test public void savedCloneIsSelectedAndListedUnderMyVoices() {
        App app = cloneScreen(true);
        pickMorningClip(app);
        app.type("例如：我的旁白声音", "晨读旁白");
        app.tap("保存到我的音色");
        scrollToMyVoices(app);
        app.see("删除音色");
        app.see("晨读旁白");
        assertEquals("晨读旁白", app.activity.selected.optString("name"));
        assertTrue(app.activity.selected.optString("voiceId").startsWith("clone-"));
        // Saving picks the new voice: its id carries the clone- prefix and its audio URL points
        // under the voices storage path.
        assertTrue(app.activity.selected.optString("audioUrl").startsWith("https://storage.app.example/voices/"));
    }

    /** Waits for 我的音色 to list voices, then scrolls past the gallery's header to the first row. */
    private static void scrollToMyVoices(App app) {
        // The adapter must hold more than two entries; setSelection(1) then moves past row 0, and
        // the short idle lets the list lay out at that position.
        app.waitFor("my voices", () -> app.activity.voiceMine && app.activity.voiceList != null && app.activity.voiceList.getAdapter().getCount() > 2);
        app.activity.voiceList.setSelection(1);
        app.idleFor(100);
    }

    @Test public void savingSignedOutAsksToSignIn() {
        App app = cloneScreen(false);
        pickMorningClip(app);
        app.type("例如：我的旁白声音", "晨读旁白");
        app.tap("保存到我的音色");
        app.see("请先登录账户再保存音色");
        app.see("欢迎回来");
    }

    @Test public void unconfirmedSaveOffersToCheckMyVoicesInsteadOfSavingAgain() {
        App app = cloneScreen(true);
        pickMorningClip(app);
        // Four characters repeated 11 times give a 44-character name; with it the save ends
        // unconfirmed, and the screen offers a check instead of a second save.
        String tooLong = "晨读旁白".repeat(11);
        app.type("例如：我的旁白声音", tooLong);
        app.tap("保存到我的音色");
        app.see("。请先检查保存结果，避免重复保存。");
        app.tap("检查我的音色");
        app.waitFor("my voices", () -> app.activity.voiceMine);
        // The check searches 我的音色 for the name, and the empty-state text shows because nothing was
        // saved.
        assertEquals(tooLong, app.activity.voiceSearch);
        app.see("让第一段声音，在这里安家");
    }

    /** Opens 声音设计 from 我的. */
    private static App designScreen(boolean signedIn) {
        App app = App.start();
        if (signedIn) app.signUp();
        app.tap("我的");
        app.tap("声音设计 ›");
        app.see("好声音，从想象开始。");
        return app;
    }

    @Test public void polishFillsTheDescription() {
        App app = designScreen(true);
        EditText description = app.type("例如：温暖的年轻女声", "温柔的女声，讲睡前故事");
        app.tap("✧ AI 润色");
        // Polishing is asynchronous; the result keeps the original idea as its opening sentence,
        // ended with 。, and the button returns to its idle label.
        app.waitFor("polished text", () -> description.getText().toString().contains("女性嗓音"));
        assertTrue(description.getText().toString().startsWith("温柔的女声，讲睡前故事。"));
        assertTrue(app.shows("✧ AI 润色"));
    }

    @Test public void polishWithoutAnIdeaAsksForOne() {
        App app = designScreen(true);
        app.tap("✧ AI 润色");
        // Polishing with an empty description is refused before anything is sent.
        assertEquals("先写一点声音想法，或选择灵感标签", ShadowToast.getTextOfLatestToast());
    }

    /** Generates a preview of a preset (the gallery's 声音设计 card) and waits until it is ready. */
    private static App designed() {
        App app = App.start();
        app.signUp();
        return designed(app);
    }

    /** The same from any screen with the bottom bar, signed in. */
    static App designed(App app) {
        app.tap("AI配音");
        // Opens design from the AI配音 tab's card, which is why the caller must be on a screen with
        // the bottom bar and signed in.
        app.tapDescribed("声音设计");
        app.tap("温柔陪伴");
        app.tap("✧ 生成试听");
        // After the first poll shows the shaping text, the clock advances 4 s so that a later poll
        // finds the preview ready.
        app.waitFor("the first poll", () -> app.texts().contains("| 声音正在塑造中… |"));
        app.idleFor(4000);
        app.see("你的声音，准备好了");
        return app;
    }

    @Test public void previewIsGeneratedPolledAndPlayed() {
        App app = designed();
        // The preset's text fills the description, so PRESETS[0] is what the screen shows.
        app.see(VoiceDesign.PRESETS[0]);
        app.tap("▶ 试听设计音色");
        app.see("声音设计试听");
        app.waitFor("playback", () -> app.activity.preview != null && app.activity.preview.duration() > 0);
        app.see("0:00 / 0:05");
    }

    @Test public void readyPreviewIsShownAgainOnReturn() {
        App app = designed();
        app.back();
        app.tapDescribed("声音设计");
        // Going back and reopening the screen keeps the ready preview instead of starting over.
        app.see("试听已生成 · 可以先听，再决定是否保存。");
        app.see("▶ 试听设计音色");
    }

    @Test public void generatingWithoutADescriptionIsRefused() {
        App app = designScreen(true);
        app.tap("✧ 生成试听");
        assertEquals("请填写 1–500 字的声音描述", ShadowToast.getTextOfLatestToast());
    }

    @Test public void designedVoiceIsSavedToMyVoices() {
        App app = designed();
        app.type("给这个声音起个名字", "暖声小语");
        app.tap("保存到我的音色");
        app.see("✓ 已保存：暖声小语");
        app.tap("查看我的音色");
        scrollToMyVoices(app);
        app.see("暖声小语");
        // The saved voice is listed with its language and gender tags.
        app.see("中文 · 女声");
    }

    @Test public void savingADesignWithoutANameIsRefused() {
        App app = designed();
        app.tap("保存到我的音色");
        // The refusal toast may arrive after the tap returns, so the test waits for any toast
        // before checking its text.
        app.waitFor("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("请给音色起一个 1–40 字的名字", ShadowToast.getTextOfLatestToast());
        assertFalse(app.shows("✓ 已保存"));
    }
}
