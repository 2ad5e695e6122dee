/*
 * Drives the dubbing flow end to end through the App UI driver and checks results both on screen
 * and in the account records that Dubbing exposes. Most tests start from compose(), which signs up
 * and keeps the new account's email in the email field, so that Dubbing.tasks, voiceCredits and
 * setVoiceCredits all look at the same account. generated() types a script, taps generate and
 * idles until the task reads 已完成. saveAs() and answer() reply to the document and content pickers
 * through Robolectric's activity-result and content-resolver shadows. The one test that sets a
 * system property clears it in a finally block, so later tests keep the default server behaviour.
 */
package net.dratevik.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import standin.Dubbing;

/** Dubbing from compose to the finished work: script, models, advanced controls, generate, follow, save and share. */
@RunWith(StandInRunner.class)
public class DubbingTest {
    /**
     * Account of the current test, set when signUp runs in compose() or directly in the test; it
     * stays null in tests that never sign up, so onlyTask and the credit calls only work after one
     * of those.
     */
    private String email;

    @Before public void phone() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Every media source reports a 2000 ms duration with no preparation delay, which is why
        // each player dock in these tests reads 0:00 / 0:02.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    /** Signs up, then picks 吴老师 from home's recommendations into compose. */
    private App compose() {
        App app = App.start();
        email = app.signUp();
        app.tapDescribed("使用吴老师");
        app.see("创作配音");
        return app;
    }

    private App generated(String text) { return generated(compose(), text); }

    /** Generates {@code text} from compose and follows the task until it is done. */
    static App generated(App app, String text) {
        app.type("写下你想说的话…", text);
        app.tap("生成配音");
        app.see("配音任务");
        app.see("生成中");
        app.see("排队或生成中");
        app.idleFor(4000);
        app.see("已完成");
        return app;
    }

    /**
     * Searches every window root, dialogs included, by content description and returns the first
     * SeekBar among the matches; other views with the same description are skipped. On a miss, the
     * error lists the texts on screen.
     */
    private static SeekBar slider(App app, String description) {
        ArrayList<View> found = new ArrayList<>();
        for (View root : app.roots()) root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : found) if (view instanceof SeekBar) return (SeekBar) view;
        throw new AssertionError("no slider \"" + description + "\"; screen shows: " + app.texts());
    }

    /**
     * Fails unless the account has exactly one task, so each caller must have submitted once and
     * only once; the task record is parsed as JSON.
     */
    private static JSONObject onlyTask(String email) throws Exception {
        List<String> tasks = Dubbing.tasks(email);
        assertEquals(1, tasks.size());
        return new JSONObject(tasks.get(0));
    }

    /** Taps {@code button} and creates {@code name} in the system's picker; returns what the app writes there. */
    private static ByteArrayOutputStream saveAs(App app, String button, int request, String name) {
        // The document id encodes primary:Download/<name> in the form the external-storage
        // documents provider uses.
        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2F" + name);
        ByteArrayOutputStream saved = app.document(document);
        app.tap(button);
        app.answerSave(request, document);
        return saved;
    }

    /** Answers the next picker the app opened, checking its request code. */
    private static void answer(App app, int request, Uri chosen) {
        ShadowActivity.IntentForResult picker = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(request, picker.requestCode);
        // A null choice is answered as RESULT_CANCELED with no data, as when the user backs out;
        // otherwise RESULT_OK carries the URI in the intent data. idle() then runs the work the
        // app posts in response.
        app.activity.onActivityResult(request, chosen == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, chosen == null ? null : new Intent().setData(chosen));
        app.idle();
    }

    /**
     * The counter shows 6 for 你好ab, which is four characters long, so the counter does not count
     * plain string length.
     */
    @Test public void scriptTypingRandomClearAndCounter() {
        App app = App.start();
        app.signUp();
        // Entering compose through the start button without a chosen voice shows the preview hint,
        // and generate stays disabled until a voice is picked from home.
        app.tap("开始配音  →");
        app.see("先试听，再开始创作");
        assertFalse(app.see("生成配音").isEnabled());
        app.back();
        app.tapDescribed("使用吴老师");
        EditText editor = app.type("写下你想说的话…", "你好ab");
        app.see("6 / 5000");
        app.tap("⇄ 随机文案");
        assertNotEquals("你好ab", editor.getText().toString());
        app.tap("撤销");
        assertEquals("你好ab", editor.getText().toString());
        // Clearing empties the script and disables generate; undoing the clear restores both the
        // text and the enabled button.
        app.tapDescribed("清空文案");
        assertEquals("", editor.getText().toString());
        assertFalse(app.see("生成配音").isEnabled());
        app.tapDescribed("撤销清空");
        assertEquals("你好ab", editor.getText().toString());
        assertTrue(app.see("生成配音").isEnabled());
    }

    @Test public void chosenModelIsMarkedAndItsSamplePlays() {
        App app = compose();
        app.see("已选：真实自然 · V1 真实");
        app.tap("专业模型 · 展开  ›");
        app.tap("▷ 试听 · 英文");
        app.see("已选：英文朗读 · Sonara");
        // The selected mark sits on the model row, the label's grandparent, so the chosen model's
        // row is selected and the previous one's is not.
        assertTrue(((View) app.see("英文朗读").getParent().getParent()).isSelected());
        assertFalse(((View) app.see("真实自然").getParent().getParent()).isSelected());
        app.see("Sonara · 模型示例");
        app.see("0:00 / 0:02");
    }

    /**
     * Controls depend on the model: v1-real shows volume, subtitles and pronunciation rules but no
     * emotion control, and after switching to 指令风格 the panel shows 表达指令 and drops pronunciation
     * rules.
     */
    @Test public void advancedControlsApplyTheNewSpeed() {
        App app = compose();
        app.tap("高级控制 · 语速 / 情绪 / 更多");
        app.see("当前模型：v1-real");
        for (String control : new String[]{"音量", "生成字幕", "读音规则"}) app.see(control);
        assertFalse(app.shows("情绪控制"));
        SeekBar speed = slider(app, "语速");
        // One DPAD_RIGHT press moves the speed slider by one step, which shows as 1.10×; after
        // 应用设置 compose reports the applied speed.
        speed.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        app.see("语速  1.10×");
        app.tap("应用设置");
        app.see("当前语速 1.10×");
        app.tap("指令风格");
        app.tap("高级控制 · 语速 / 情绪 / 更多");
        app.see("表达指令");
        assertFalse(app.shows("读音规则"));
    }

    /**
     * A pinyin rule without tone digits is rejected, and the panel stays open, still showing the
     * model line, so the message appears beside the rule.
     */
    @Test public void badPronunciationRuleShowsItsMessageInThePanel() {
        App app = compose();
        app.tap("高级控制 · 语速 / 情绪 / 更多");
        app.type("重庆=chong2 qing4", "重庆=chong qing");
        app.tap("应用设置");
        app.see("拼音请使用 1–5 标注声调");
        app.see("当前模型：v1-real");
    }

    @Test public void pausesAndVoiceTagsGoInAtTheCursor() {
        App app = compose();
        EditText editor = app.type("写下你想说的话…", "你好世界");
        // The cursor sits between 你好 and 世界, so the pause token goes in there. The laughter tag
        // then lands right after #0.5s#, which shows that the cursor ends after each inserted
        // token.
        editor.setSelection(2);
        app.tap("高级控制 · 语速 / 情绪 / 更多");
        app.tap("0.5 秒");
        assertEquals("你好#0.5s#世界", editor.getText().toString());
        assertEquals("已插入文案：#0.5s#", ShadowToast.getTextOfLatestToast());
        app.tapDescribed("关闭高级控制");
        app.tap("专业模型 · 展开  ›");
        app.tap("全能表达");
        app.tap("高级控制 · 语速 / 情绪 / 更多");
        app.see("声音标签");
        app.tap("笑声");
        assertEquals("你好#0.5s#[laughter]世界", editor.getText().toString());
    }

    /** Chooses 情绪参考音频 for v2-emotion and opens the picker for the reference. */
    private App emotionPicker() {
        App app = compose();
        app.tap("情绪表达");
        app.tap("高级控制 · 语速 / 情绪 / 更多");
        app.see("情绪控制");
        app.tap("情绪方式：跟随原声");
        GalleryTest.choose(app, "情绪参考音频");
        app.tap("上传情绪参考音频");
        return app;
    }

    /** Chooses 情绪参考音频 for v2-emotion and picks {@code audio} as the reference. */
    private App emotionReference(byte[] audio) {
        App app = emotionPicker();
        Uri picked = Uri.parse("content://media.example/audio/7");
        // The content resolver returns audio for the picked URI, so whatever the app reads from it
        // is exactly these bytes.
        shadowOf(app.activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(audio));
        answer(app, AdvancedControls.PICK_EMOTION, picked);
        return app;
    }

    @Test public void appClosedWhileAnEmotionReferenceIsSignedDropsTheUpload() throws Exception {
        App app = emotionPicker();
        Uri picked = Uri.parse("content://media.example/audio/8");
        java.util.concurrent.CountDownLatch read = new java.util.concurrent.CountDownLatch(1);
        // The overridden close() tells the test when the app has finished reading the picked file;
        // the latch waits up to 5 seconds because the read happens off the main thread.
        shadowOf(app.activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("RIFF\0\0\0\0WAVE".getBytes(StandardCharsets.US_ASCII)) {
            @Override public void close() { read.countDown(); }
        });
        app.activity.onActivityResult(AdvancedControls.PICK_EMOTION, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(read.await(5, java.util.concurrent.TimeUnit.SECONDS));
        // Gives the reading thread time to send its upload-address request before the main looper
        // runs.
        Thread.sleep(100);
        // The read file asks for its upload address; the answer waits on the main thread while the app closes.
        app.idle();
        Thread.sleep(500);
        // Destroying the activity while the reply is still pending, then idling for a second, runs
        // the callbacks posted after destroy; the test passes as long as none of them throws.
        app.controller.pause().stop().destroy();
        app.idleFor(1000);
    }

    @Test public void emotionReferenceUploadsAndGoesWithTheRequest() throws Exception {
        App app = emotionReference("RIFF\0\0\0\0WAVEfmt reference".getBytes(StandardCharsets.US_ASCII));
        app.see("参考音频已上传");
        app.tap("应用设置");
        app.tap("生成配音");
        app.see("配音任务");
        // The task is created after the submission returns, so the test polls the account until a
        // task exists instead of reading it straight away.
        app.waitFor("the task", () -> !Dubbing.tasks(email).isEmpty());
        String reference = onlyTask(email).getJSONObject("request").getJSONObject("emotion").getString("referenceAudioUrl");
        assertTrue(reference, reference.startsWith("https://media-bucket.example/uploads/"));
        // The file stored at the reference URL must equal the picked bytes exactly, so the upload
        // neither changes nor truncates the audio.
        assertEquals("RIFF\0\0\0\0WAVEfmt reference", new String(Dubbing.file(reference), StandardCharsets.US_ASCII));
    }

    @Test public void emptyEmotionReferenceSaysTheFileIsEmpty() {
        App app = emotionReference(new byte[0]);
        app.see("音频文件为空");
        // A zero-byte file is refused before any upload, and the upload button stays on screen for
        // another try.
        app.see("上传情绪参考音频");
    }

    @Test public void generateAsksToSignInThenFollowsTheTaskToItsResult() throws Exception {
        App app = App.start();
        app.tapDescribed("使用吴老师");
        // Generating while signed out asks the user to sign in first; after signUp, generated()
        // continues from the same compose screen.
        app.tap("生成配音");
        app.see("继续声音创作");
        email = app.signUp();
        generated(app, "今天天气很好。");
        for (String action : new String[]{"试听作品", "下载音频", "分享音频文件", "下载字幕 · SRT"}) app.see(action);
        // The account starts at 5000 credits and the seven-character script 今天天气很好。 costs 13, so
        // the charge is not its string length.
        assertEquals(5000 - 13, Dubbing.voiceCredits(email));
        assertEquals("completed", onlyTask(email).getString("status"));
    }

    @Test public void refusedGenerationFailsWithTheMessage() {
        App app = compose();
        // Credits are set to zero after compose, so the refusal comes from the server at
        // submission time, and its message is shown on the failed task.
        Dubbing.setVoiceCredits(email, 0);
        app.tap("生成配音");
        app.see("积分不足，请充值后继续");
        app.see("生成失败");
        app.see("返回编辑器");
    }

    @Test public void unconfirmedJobResubmitsWithItsKey() throws Exception {
        App app = compose();
        // With this property set, the server creates the task but the reply to the submission is
        // lost, so the app cannot confirm it and shows 提交结果未确认.
        System.setProperty("standin.dubbing.lostReply", "true");
        try {
            app.tap("生成配音");
            app.see("提交结果未确认");
        } finally {
            System.clearProperty("standin.dubbing.lostReply");
        }
        String made = onlyTask(email).getString("id");
        // Resuming resends the original request with its key; the visible task id matches the one
        // created first, and the account still holds a single task, so the resend made no
        // duplicate.
        app.tap("恢复原请求");
        app.see("排队或生成中");
        assertEquals(made, app.activity.visibleTask.getString("taskId"));
        assertEquals(made, onlyTask(email).getString("id"));
    }

    @Test public void resultPlaysInTheDock() {
        App app = generated("试听一下。");
        app.tap("试听作品");
        app.see("配音试听");
        app.see("0:00 / 0:02");
    }

    @Test public void downloadSavesToTheChosenDocumentAndPlaysIt() throws Exception {
        App app = generated("保存下来。");
        // 6400 is the request code the download picker must be started with.
        ByteArrayOutputStream saved = saveAs(app, "下载音频", 6400, "dub.wav");
        byte[] audio = Dubbing.file(onlyTask(email).getString("audioUrl"));
        // Each poll idles 500 ms before checking, so the background save can finish; the message
        // quotes the saved byte count, here the length of the task's audio file.
        app.waitFor("the save", () -> { app.idleFor(500); return app.shows("音频已保存到你选择的位置 · " + audio.length + " 字节"); });
        assertArrayEquals(audio, saved.toByteArray());
        app.tap("在 App 内试听");
        app.see("已保存作品");
        app.see("0:00 / 0:02");
        assertFalse(app.shows("音频暂不可用"));
    }

    @Test public void cancelledDownloadSaysSo() {
        App app = generated("取消保存。");
        app.tap("下载音频");
        // Answering the save picker with no document counts as a cancellation and shows a toast
        // instead of writing anything.
        app.answerSave(6400, null);
        assertEquals("已取消保存", ShadowToast.getTextOfLatestToast());
    }

    @Test public void shareHandsTheFetchedFileToAChooser() throws Exception {
        App app = generated("分享出去。");
        app.tap("分享音频文件");
        // The audio is fetched before sharing, so the test polls until the app has started an
        // activity.
        app.waitFor("the share chooser", () -> shadowOf(app.activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file travels as a content URI under the app's files authority, not as a file
        // path.
        assertEquals("net.dratevik.app.files", stream.getAuthority());
        // The URI's last path segment names the copy in the cache's shared-audio directory, which
        // must hold the task's audio bytes.
        File shared = new File(new File(app.activity.getCacheDir(), "shared-audio"), stream.getLastPathSegment());
        assertArrayEquals(Dubbing.file(onlyTask(email).getString("audioUrl")), Files.readAllBytes(shared.toPath()));
    }

    @Test public void subtitlesSaveToTheChosenDocument() throws Exception {
        App app = generated("第一句。第二句。");
        ByteArrayOutputStream saved = saveAs(app, "下载字幕 · SRT", SubtitleSave.PICK, "dub.srt");
        app.waitFor("the subtitles", () -> "字幕已保存".equals(ShadowToast.getTextOfLatestToast()));
        String srt = saved.toString("UTF-8");
        // The SRT must start with cue 1 at 00:00:00,000 and contain both sentences of the script.
        assertTrue(srt, srt.startsWith("1\n00:00:00,000 --> ") && srt.contains("第一句。") && srt.contains("第二句。"));
    }

    @Test public void homeListsTheThreeNewestJobs() {
        App app = compose();
        // Each pass submits a job, leaves its task screen and returns to compose through home, so
        // four jobs exist in submission order.
        for (String text : new String[]{"第一条配音", "第二条配音", "第三条配音", "第四条配音"}) {
            app.type("写下你想说的话…", text);
            app.tap("生成配音");
            app.see("排队或生成中");
            app.back();
            app.tap("首页");
            app.tap("开始配音  →");
        }
        app.back();
        app.see("最近配音");
        for (String text : new String[]{"第四条配音", "第三条配音", "第二条配音"}) app.see(text);
        assertFalse(app.shows("第一条配音"));
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is
        // exactly the number of 查看任务与音频 links, here 3.
        assertEquals(3, app.texts().split("查看任务与音频", -1).length - 1);
        // The last job was never idled to completion, so home still shows it as in progress.
        app.see("生成中");
    }
}
