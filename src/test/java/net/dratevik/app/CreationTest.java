/*
 * Exercises the AI 创作 hub and its image, video and music forms from prompt to result, along with
 * task pages, refusals and credit checks. Tests move the app with App helpers and Robolectric's
 * main looper, and tool, polls, frame, select and taps are shared with the avatar tests. Server
 * behaviour is steered through CreationDesk credits and through system properties that each test
 * sets and clears in a finally block, since they hold for the whole JVM. polls advances the looper
 * until text appears, so each task page reaches its result without real waiting.
 */
package net.dratevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import standin.CreationDesk;

/** AI 创作: the hub, image, video and music from prompt to result, task pages, refusals and credits. */
@RunWith(StandInRunner.class)
public class CreationTest {
    @Test public void hubShowsToolsAndRotatingShowcaseThatOpensItsTool() {
        App app = App.start();
        app.tap("AI 创作");
        app.see("把想法，变成作品");
        for (String tile : new String[]{"AI 生图", "AI 生视频", "AI 数字人", "AI 音乐"}) app.see(tile);
        // The showcase starts on its fourth slide; advancing 6.5 s and drawing a frame moves it to
        // the fifth, because the smooth scroll only moves while drawing.
        app.see("04 / 05");
        app.idleFor(6500);
        frame(app);
        app.see("05 / 05");
        // Of the showcase's 开始创作 buttons, the fourth one in view-tree order opens the video tool.
        taps(app, "开始创作 →").get(3).performClick();
        app.see("画面描述");
        assertEquals("AI 生视频", app.activity.title.getText().toString());
    }

    @Test public void imageFromPromptAndReferenceToFinishedPicture() throws Exception {
        App app = App.start();
        app.signUp();
        tool(app, "AI 生图，文字与参考图创作");
        app.type("描述主体", "晨光里的玻璃温室，水彩");
        app.tap("选择图片");
        AvatarTest.pick(app, AiCreation.PICK_IMAGE, "image/png", "温室草图.png");
        app.see("温室草图.png");
        // A reference image raises the cost to 5 credits, against the 4 that the prompt-only forms
        // below show.
        app.tap("生成图片 · 消耗 5 积分");
        app.see("生成中 · 33%");
        polls(app, "已完成");
        app.tap("查看原图 / 保存");
        app.see("下载原图");
    }

    @Test public void aFormLeftOrSwitchedDuringAnUploadIsUsableWhenItEnds() throws Exception {
        App app = App.start();
        app.signUp();
        tool(app, "AI 生图，文字与参考图创作");
        app.tap("选择图片");
        AvatarTest.pick(app, AiCreation.PICK_IMAGE, "image/png", "草图.png");
        // Back to the hub and into the same form while the account is checked: the pick is dropped.
        app.activity.getOnBackPressedDispatcher().onBackPressed();
        app.activity.aiCreation.open("image");
        assertTrue(app.see("选择图片").isEnabled());
        app.tap("选择图片");
        AvatarTest.pick(app, AiCreation.PICK_IMAGE, "image/png", "新草图.png");
        java.io.File uploads = new java.io.File(app.activity.getCacheDir(), "ai-uploads");
        // The upload runs in the background; the wait ensures the cache holds its copy before
        // switching tools.
        app.waitFor("the upload", () -> uploads.list() != null && uploads.list().length > 0);
        // Another tool while the upload runs: the picture stays out of its form.
        app.activity.getOnBackPressedDispatcher().onBackPressed();
        app.activity.aiCreation.open("video");
        assertTrue(app.see("选择图片").isEnabled());
        assertFalse(app.shows("新草图.png"));
    }

    @Test public void emptyImagePromptIsRefusedBeforeSending() {
        App app = App.start();
        tool(app, "AI 生图，文字与参考图创作");
        app.tap("生成图片");
        assertEquals("请填写 1–2000 字的创作描述", ShadowToast.getTextOfLatestToast());
    }

    @Test public void videoFromMineShortcutToItsPlayerPage() {
        App app = App.start();
        app.signUp();
        app.tap("我的");
        app.tap("AI 生视频");
        app.type("描述主体", "海边灯塔，黄昏，航拍推进");
        select(app, "画幅", 0);
        select(app, "时长", 1);
        // Landscape-free choices aside, these picks of 画幅 item 0 and 时长 item 1 yield a 20-credit
        // label.
        app.tap("生成视频 · 消耗 20 积分");
        polls(app, "已完成");
        app.tap("播放 / 保存视频");
        app.see("播放 / 暂停");
        app.see("保存视频");
    }

    @Test public void customLyricsSongPlaysAndSaves() {
        // Every song source reports 8000 ms, which the player shows as 0:08.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        App app = App.start();
        app.signUp();
        tool(app, "AI 音乐，灵感写歌与原创旋律");
        app.tap("自定义歌词");
        app.type("例如：温暖治愈", "城市民谣，木吉他");
        app.type("[主歌]", "[主歌]\n路灯亮起的时候\n我们还在街口");
        select(app, "生成模型", 5);
        app.tap("生成音乐");
        polls(app, "已完成");
        app.tap("播放音乐");
        app.see("0:00 / 0:08");
        app.tap("保存音乐");
        Intent save = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        // Saving asks the system for a new document rather than writing the file itself.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
    }

    @Test public void emptyCustomLyricsAreRefused() {
        App app = App.start();
        tool(app, "AI 音乐，灵感写歌与原创旋律");
        app.tap("自定义歌词");
        app.type("例如：温暖治愈", "城市民谣");
        app.tap("生成音乐");
        assertEquals("请填写 1–3500 字歌词", ShadowToast.getTextOfLatestToast());
    }

    @Test public void taskIsFollowedFromWorksToItsResult() {
        App app = App.start();
        app.signUp();
        submitImage(app, "雨后的竹林小径");
        app.see("生成中 · 33%");
        app.tap("作品");
        app.tap("任务详情");
        app.see("雨后的竹林小径");
        polls(app, "已完成");
        app.see("查看原图 / 保存");
    }

    @Test public void taskOfAnotherAccountIsNotShown() {
        App app = App.start();
        app.signUp();
        submitImage(app, "雪山下的木屋");
        app.see("生成中");
        // A second sign-up switches to a new account; pausing and resuming makes the task page
        // reload for it.
        app.signUp();
        app.controller.pause().resume();
        app.see("该任务属于其他账号，请返回作品");
        assertFalse(app.shows("雪山下的木屋"));
    }

    @Test public void unconfirmedSubmissionSendsToCloudWorksOfItsKind() {
        // Marks this model as unavailable, so the image submission cannot be confirmed.
        System.setProperty("standin.unavailableModels", "gpt-image-2");
        try {
            App app = App.start();
            app.signUp();
            submitImage(app, "星空下的帐篷");
            app.see("提交结果待确认，请先核对云端作品");
            app.tap("核对云端作品");
            app.see("我的作品");
            // WorksScreen.kind is static, so the works screen opened by the check is filtered to
            // images.
            assertEquals("image", WorksScreen.kind);
            app.tap("全部");
        } finally {
            System.clearProperty("standin.unavailableModels");
        }
    }

    @Test public void promptRefusedForItsContentReopensTheDraftAndResubmits() {
        // Prompts containing this word are refused for their content; the retry replaces it and
        // goes through at 4 credits.
        System.setProperty("standin.blockedWords", "禁区");
        try {
            App app = App.start();
            app.signUp();
            submitImage(app, "禁区里的夜景");
            app.see("提示词未通过内容审核，请修改后重试");
            app.tap("修改提示词");
            app.see("禁区里的夜景");
            app.type("描述主体", "湖边的夜景");
            app.tap("生成图片 · 消耗 4 积分");
            polls(app, "已完成");
        } finally {
            System.clearProperty("standin.blockedWords");
        }
    }

    @Test public void shortCreditsOpenTheDialogLeadingToMembership() {
        App app = App.start();
        imageFormWithCredits(app, 2);
        app.tap("生成图片 · 消耗 4 积分");
        app.see("创作积分不足");
        // 2 credits against an estimate of 4 stops the request on the device, and the dialog
        // quotes both numbers.
        app.see("预计需要 4 创作积分，当前可用 2");
        app.tap("去充值");
        app.see("会员中心");
    }

    @Test public void serverRefusalForCreditsOpensTheSameDialog() {
        App app = App.start();
        String email = imageFormWithCredits(app, 3);
        select(app, "分辨率", 1);
        // With resolution item 1 the label shows no estimate and the device sends the request, so
        // the refusal comes from the server; continuing returns to the form and the balance stays
        // 3, so nothing was charged.
        app.tap("生成图片");
        app.see("创作积分不足");
        app.tap("继续编辑");
        assertEquals("ai_form", app.activity.route);
        assertEquals(3, CreationDesk.credits(email));
    }

    /** A new account holding {@code credits} creation credits, on the image form with a prompt; returns its email. */
    private static String imageFormWithCredits(App app, int credits) {
        String email = app.signUp();
        CreationDesk.setCredits(email, credits);
        tool(app, "AI 生图，文字与参考图创作");
        app.type("描述主体", "橘猫在窗台晒太阳");
        return email;
    }

    /** Opens a tool from the hub's tile described {@code tile}. */
    static void tool(App app, String tile) {
        app.tap("AI 创作");
        app.tapDescribed(tile);
    }

    private static void submitImage(App app, String prompt) {
        tool(app, "AI 生图，文字与参考图创作");
        app.type("描述主体", prompt);
        app.tap("生成图片");
    }

    /** Runs the main looper's clock on until {@code text} shows (the task page polls every 5 s). */
    static void polls(App app, String text) {
        // A 30 s wall-clock budget: each round advances the looper 1 s and sleeps 40 ms so that
        // background threads can post results. The error lists the screen's texts.
        long end = System.currentTimeMillis() + 30_000;
        while (!app.shows(text)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no \"" + text + "\"; screen shows: " + app.texts());
            app.idleFor(1000);
            try { Thread.sleep(40); } catch (InterruptedException stop) { throw new AssertionError(stop); }
        }
    }

    /** Draws one frame of the window, as the display does (smooth scrolls advance while drawing). */
    static void frame(App app) {
        View decor = app.activity.getWindow().getDecorView();
        // Draws into an offscreen bitmap the size of the window; only the side effect of drawing
        // matters.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        app.idle();
    }

    /** Picks item {@code index} of the spinner that follows the label {@code label}. */
    static void select(App app, String label, int index) {
        View shown = app.see(label);
        ViewGroup parent = (ViewGroup) shown.getParent();
        // Only siblings after the label in the same parent are searched, and the first Spinner
        // among them is used.
        for (int i = parent.indexOfChild(shown) + 1; i < parent.getChildCount(); i++)
            if (parent.getChildAt(i) instanceof Spinner) { ((Spinner) parent.getChildAt(i)).setSelection(index); app.idle(); return; }
        throw new AssertionError("no picker after \"" + label + "\"");
    }

    /** The clickable views showing {@code text}, in screen order. */
    static List<View> taps(App app, String text) {
        List<View> found = new ArrayList<>();
        collect(app.activity.getWindow().getDecorView(), text, found);
        return found;
    }

    private static void collect(View view, String text, List<View> found) {
        // Depth-first over the whole window: a view counts only if it is a TextView with exactly
        // this text and is clickable.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isClickable()) found.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text, found);
    }
}
