/*
 * Robolectric tests of 作品 check the merged works list, its type and status filters, the ⋯ actions,
 * the full-screen image, the inline players, saving and sharing. WorksShelf seeds finished cloud
 * works for an account and serves their files. Helpers from CreationTest, ToolboxTest, DubbingTest
 * and CloneDesignTest create works through the app itself. Views are found by walking the visible
 * views under app.roots with views and collect; described also waits for its view, and action
 * opens a card's ⋯ menu and clicks one item. touch and pinch send synthetic MotionEvents to the
 * image viewer, and scale reads back its zoom.
 */
package net.dratevik.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.WorksShelf;

/** 作品: the merged list and its filters, work actions, the image viewer, inline players, saving and sharing. */
@RunWith(StandInRunner.class)
public class WorksTest {
    @Test public void listMergesLocalRecordsWithTheCloudListsAndFilters() throws Exception {
        App app = App.start();
        String email = app.signUp();
        // One cloud music work plus one image made in the app gives 2 works; each filter then
        // shows only its own type or status.
        WorksShelf.finished(email, "music", "夏夜的萤火", 30);
        image(app, "雨后的竹林小径");
        app.tap("作品");
        app.see("共 2 份作品");
        app.see("雨后的竹林小径");
        app.tap("音乐");
        app.see("夏夜的萤火");
        assertFalse(app.shows("雨后的竹林小径"));
        app.tap("图片");
        app.tap("已完成");
        app.see("雨后的竹林小径");
        assertFalse(app.shows("夏夜的萤火"));
        app.tap("生成中");
        // An empty filter offers 开始创作, which leads to AI 创作.
        app.see("这里还没有匹配的作品");
        app.tap("开始创作");
        assertEquals("AI 创作", app.activity.title.getText().toString());
    }

    @Test public void aWorkStillGeneratingSettlesOnTheNextReload() throws Exception {
        App app = App.start();
        app.signUp();
        CreationTest.tool(app, "AI 生图，文字与参考图创作");
        app.type("描述主体", "晨雾中的石桥");
        app.tap("生成图片");
        // The image is still generating (33 %), so it appears only under the 生成中 filter.
        app.see("生成中 · 33%");
        app.tap("作品");
        app.tap("生成中");
        app.see("正在创作，完成后自动显示结果");
        // Index 0 is the record that the image made just above created in the local creation
        // store.
        String task = new AiCreationStore(app.activity).all().getJSONObject(0).getString("taskId");
        // The task is read twice through the app's own client before the list reloads.
        for (int i = 0; i < 2; i++) get(app, "/api/ai/media/task/" + task);
        // After 15 s of idle time the list has reloaded, 生成中 is empty and the finished image is
        // under 已完成.
        app.idleFor(15_000);
        app.see("这里还没有匹配的作品");
        app.tap("已完成");
        app.see("放大预览");
    }

    @Test public void moreWorksPageInAndRefreshFetchesNewOnes() throws Exception {
        App app = App.start();
        String email = app.signUp();
        for (int i = 1; i <= 21; i++) WorksShelf.finished(email, "voices", "第 " + i + " 段配音", i);
        app.tap("作品");
        // With 21 works, the first page shows works 1 to 20; 查看更多作品 loads the 21st and then
        // disappears.
        app.see("共 21 份作品");
        app.see("第 20 段配音");
        assertFalse(app.shows("第 21 段配音"));
        app.tap("查看更多作品");
        app.see("第 21 段配音");
        assertFalse(app.shows("查看更多作品"));
        WorksShelf.finished(email, "videos", "新的短片", 0);
        app.tap("刷新");
        // 刷新 fetches the work added after the list loaded, raising the count to 22.
        app.see("共 22 份作品");
        app.see("新的短片");
    }

    @Test public void signedOutInvitesToSignInAndThenShowsTheAccountsWorks() throws Exception {
        App app = App.start();
        // The account exists but is signed out, so 作品 first shows the sign-in invitation.
        String email = AccountTest.account(app);
        WorksShelf.finished(email, "images", "窗边的绿萝", 5);
        app.tap("作品");
        app.see("让作品，有个家");
        app.tap("登录查看作品");
        app.type("请输入邮箱地址", email);
        app.type("请输入密码", "password123");
        AccountTest.press(app, "登录");
        app.see("共 1 份作品");
        // Menu item 0 opens the work's details page.
        action(app, "窗边的绿萝", 0);
        app.see("作品详情");
        app.see("类型：图片");
    }

    @Test public void workActionsCopyTheNameAndOpenTheCreationTask() throws Exception {
        App app = App.start();
        app.signUp();
        image(app, "雪后的山村");
        app.tap("作品");
        // Menu item 1 copies the work's name; item 0 then opens its creation task.
        action(app, "雪后的山村", 1);
        ToolboxTest.toast(app, "已复制");
        assertEquals("雪后的山村", clip(app));
        action(app, "雪后的山村", 0);
        assertEquals("AI 创作任务", app.activity.title.getText().toString());
        app.see("查看原图 / 保存");
    }

    @Test public void dubbingAndVoiceDesignWorksOpenTheirOwnPages() {
        App app = App.start();
        app.signUp();
        app.tapDescribed("使用吴老师");
        DubbingTest.generated(app, "作品里的配音");
        app.back();
        CloneDesignTest.designed(app);
        app.back();
        app.tap("作品");
        // A dubbing work opens its 配音任务 page, and a designed voice opens the voice_design route.
        action(app, "作品里的配音", 0);
        assertEquals("配音任务", app.activity.title.getText().toString());
        app.see("试听作品");
        app.back();
        action(app, "你好，很高兴与你相遇。愿我的声音，为你的故事带来一点温度。", 0);
        assertEquals("voice_design", app.activity.route);
        app.see("▶ 试听设计音色");
    }

    @Test public void analysisCardExpandsCopiesAndOpensItsToolTask() throws Exception {
        App app = ToolboxTest.fromAi("视频反推，提取镜头与创作提示词");
        ToolboxTest.choose(app, "选择视频", ToolboxTest.video(app, "街拍.mp4", 60, 6), "街拍.mp4 · 60 秒");
        app.tap("提取提示词");
        app.see("处理完成");
        app.tap("我的工具记录");
        app.see("分析方案");
        TextView analysis = app.see("《街拍.mp4》时长 60 秒");
        // The analysis card starts at 4 lines; 展开全文 lifts the limit to Integer.MAX_VALUE.
        assertEquals(4, analysis.getMaxLines());
        app.tap("展开全文");
        assertEquals(Integer.MAX_VALUE, analysis.getMaxLines());
        app.tap("复制内容");
        ToolboxTest.toast(app, "已复制");
        assertEquals(analysis.getText().toString(), clip(app));
        // Menu item 0 on the analysis card reopens its tool task.
        action(app, "视频反推", 0);
        app.see("复制创作方案");
    }

    @Test public void anImageOpensFullScreenAndZoomsByPinchAndDoubleTap() throws Exception {
        App app = App.start();
        WorksShelf.finished(app.signUp(), "images", "湖面的倒影", 1);
        app.tap("作品");
        app.tapDescribed("放大图片：湖面的倒影");
        app.see("双指缩放 · 双击放大");
        app.see("下载原图");
        ImageView image = (ImageView) described(app, "作品大图，双指缩放，双击放大");
        app.waitFor("the picture", () -> image.getDrawable() != null && image.getWidth() > 0);
        // fit is the scale the picture has after layout, before any gesture.
        float fit = scale(image);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 2; i++) {
            // Two taps 150 ms apart, each 50 ms long, at (200,300) count as a double tap and zoom
            // to 2.5 × fit.
            touch(image, t, t + i * 150, MotionEvent.ACTION_DOWN, 200, 300);
            touch(image, t, t + i * 150 + 50, MotionEvent.ACTION_UP, 200, 300);
        }
        assertEquals(fit * 2.5f, scale(image), 0.01f);
        // A second pair of taps, 200 ms apart, returns the picture to fit.
        touch(image, t + 400, t + 400, MotionEvent.ACTION_DOWN, 200, 300);
        touch(image, t + 400, t + 450, MotionEvent.ACTION_UP, 200, 300);
        touch(image, t + 600, t + 600, MotionEvent.ACTION_DOWN, 200, 300);
        touch(image, t + 600, t + 650, MotionEvent.ACTION_UP, 200, 300);
        assertEquals(fit, scale(image), 0.01f);
        // Spreading two fingers from 100 to 400 px apart must zoom past 1.5 × fit.
        pinch(image, t + 1000);
        assertTrue(scale(image) > fit * 1.5f);
        app.tap("×");
        assertFalse(app.shows("双指缩放 · 双击放大"));
    }

    @Test public void aVideoPlaysInlineAndFullScreen() throws Exception {
        App app = App.start();
        String url = WorksShelf.finished(app.signUp(), "videos", "海浪拍岸", 1);
        app.tap("作品");
        app.tapDescribed("播放视频：海浪拍岸");
        // Exactly one VideoView is visible, and it has the work's URL set.
        VideoView inline = (VideoView) only(app, VideoView.class);
        assertEquals(url, shadowOf(inline).getVideoURIString());
        app.tap("全屏播放");
        // 全屏播放 moves to the media route, whose own VideoView plays the same URL.
        assertEquals("media", app.activity.route);
        app.see("保存视频");
        app.tap("播放 / 暂停");
        VideoView page = app.activity.media.video;
        assertEquals(url, shadowOf(page).getVideoURIString());
        assertTrue(page.isPlaying());
    }

    @Test public void aSongMadeInTheAppPlaysInlineWithItsSeekBarAndTime() {
        // Set before the app starts, so each player the shadow creates reports 8000 ms, which the
        // time label shows as 0:08.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        App app = App.start();
        app.signUp();
        CreationTest.tool(app, "AI 音乐，灵感写歌与原创旋律");
        app.type("例如：温暖治愈", "海边的夏天，轻快吉他");
        app.tap("生成音乐");
        CreationTest.polls(app, "已完成");
        app.tap("作品");
        app.tapDescribed("播放音频");
        // Playing turns the button to Ⅱ and enables the seek bar; pausing returns it to ▶.
        CreationTest.polls(app, "Ⅱ");
        app.see(" / 0:08");
        assertTrue(described(app, "作品播放进度").isEnabled());
        app.tapDescribed("暂停音频");
        CreationTest.polls(app, "▶");
    }

    @Test public void anImageSavesIntoTheChosenDocument() throws Exception {
        App app = App.start();
        String url = WorksShelf.finished(app.signUp(), "images", "山间的云海", 1);
        app.tap("作品");
        File target = new File(app.activity.getFilesDir(), "云海.png");
        app.tap("下载原图");
        assertEquals("image/*", app.answerSave(NativeMedia.SAVE, Uri.fromFile(target)).getType());
        app.see("已保存");
        // The saved bytes must equal the work's file on WorksShelf.
        assertArrayEquals(WorksShelf.file(url), Files.readAllBytes(target.toPath()));
    }

    @Test public void aCancelledSavePickerSaysSoAndOffersTheButtonAgain() throws Exception {
        App app = App.start();
        WorksShelf.finished(app.signUp(), "videos", "林间小路", 1);
        app.tap("作品");
        app.tap("下载视频");
        // A null answer acts as a cancelled picker: a toast, and the 下载 button enabled again.
        assertEquals("video/mp4", app.answerSave(NativeMedia.SAVE, null).getType());
        ToolboxTest.toast(app, "已取消保存");
        assertTrue(app.see("下载").isEnabled());
    }

    @Test public void anAudioWorkSavesWhereChosenAndTellsItsSize() throws Exception {
        App app = App.start();
        String url = WorksShelf.finished(app.signUp(), "voices", "早安问候", 1);
        app.tap("作品");
        File target = new File(app.activity.getFilesDir(), "问候.wav");
        app.tap("下载音频");
        // Audio saves answer request 6400; the confirmation reports the file's length in bytes.
        app.answerSave(6400, Uri.fromFile(target));
        byte[] wav = WorksShelf.file(url);
        CreationTest.polls(app, "音频已保存到你选择的位置 · " + wav.length + " 字节");
        assertArrayEquals(wav, Files.readAllBytes(target.toPath()));
    }

    @Test public void aSongIsSharedAsItsFetchedFile() throws Exception {
        App app = App.start();
        String url = WorksShelf.finished(app.signUp(), "music", "晚风", 1);
        app.tap("作品");
        app.tap("分享");
        app.waitFor("the share chooser", () -> shadowOf(app.activity).peekNextStartedActivity() != null);
        // Sharing starts a chooser wrapping the send intent; its stream Uri must read back the
        // exact fetched file.
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/wav", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = app.activity.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(WorksShelf.file(url), in.readAllBytes());
        }
    }

    /** The picture's scale on screen. */
    static float scale(ImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        // MSCALE_X is the matrix's horizontal scale factor, which matches the zoom only while
        // scaling is uniform.
        return values[Matrix.MSCALE_X];
    }

    static void touch(View view, long down, long at, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
        // dispatchTouchEvent handles the event synchronously, so recycling it right after dispatch
        // is fine.
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Two fingers spreading from 100 px apart to 400 px apart. */
    static void pinch(View view, long t) {
        // Shifting 1 by ACTION_POINTER_INDEX_SHIFT marks the second finger as the one going down
        // or up.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, MotionEvent.ACTION_UP};
        // The fingers sit at 200 ∓ span / 2; a span of 300 puts them at x 50 and 350.
        float[] spans = {100, 100, 200, 300, 400, 400, 400};
        for (int i = 0; i < actions.length; i++) {
            // The first and last events carry one finger; the ones between carry two.
            int fingers = i == 0 || i == actions.length - 1 ? 1 : 2;
            MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
            for (int f = 0; f < fingers; f++) {
                properties[f] = new MotionEvent.PointerProperties();
                properties[f].id = f;
                properties[f].toolType = MotionEvent.TOOL_TYPE_FINGER;
                coords[f] = new MotionEvent.PointerCoords();
                coords[f].x = 200 + (f == 0 ? -1 : 1) * spans[i] / 2;
                coords[f].y = 300;
                coords[f].pressure = 1;
                coords[f].size = 1;
            }
            // Every event shares down time t and is 20 ms after the previous one, from a
            // touchscreen source.
            MotionEvent event = MotionEvent.obtain(t, t + i * 20L, actions[i], fingers, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** The view described {@code description}, once shown. */
    static View described(App app, String description) {
        // String.valueOf turns a missing description into text, so views without one simply fail
        // to match; the tree is walked again below because waitFor keeps no result.
        app.waitFor(description, () -> !views(app, view -> description.contentEquals(String.valueOf(view.getContentDescription()))).isEmpty());
        return views(app, view -> description.contentEquals(String.valueOf(view.getContentDescription()))).get(0);
    }

    /** The one shown view of {@code type}. */
    static View only(App app, Class<?> type) {
        List<View> found = views(app, type::isInstance);
        // Exactly one visible view of the type must exist.
        assertEquals(1, found.size());
        return found.get(0);
    }

    static List<View> views(App app, Predicate<View> match) {
        List<View> found = new ArrayList<>();
        for (View root : app.roots()) collect(root, match, found);
        return found;
    }

    private static void collect(View view, Predicate<View> match, List<View> found) {
        // A view that is not VISIBLE stops the walk, so none of its children are checked, even
        // visible ones.
        if (view.getVisibility() != View.VISIBLE) return;
        if (match.test(view)) found.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), match, found);
    }

    /** Picks item {@code index} of the ⋯ menu (作品操作) of the card titled {@code title}. */
    static void action(App app, String title, int index) {
        app.tapDescribed("作品更多操作：" + title);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog must be the 作品操作 menu, so a click never lands in some other dialog.
        assertEquals("作品操作", shadowOf(menu).getTitle().toString());
        shadowOf(menu).clickOnItem(index);
        // Idling runs the chosen action before the caller checks its effect.
        app.idle();
    }

    static String clip(App app) {
        return ((ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Reads {@code path} through the app's own client, as another screen or device of the account would. */
    static void get(App app, String path) {
        boolean[] done = {false};
        // The callback only sets the flag; the result and error are ignored, and waitFor idles
        // until the call has answered.
        app.activity.api.get(path, (result, error) -> done[0] = true);
        app.waitFor(path, () -> done[0]);
    }

    /** A new image made on the AI image form, followed until it is done. */
    static void image(App app, String prompt) {
        CreationTest.tool(app, "AI 生图，文字与参考图创作");
        app.type("描述主体", prompt);
        app.tap("生成图片");
        // polls waits until the task shows 已完成, so the image is finished when this returns.
        CreationTest.polls(app, "已完成");
    }
}
