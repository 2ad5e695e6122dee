/*
 * Exercises voice browsing through App: home recommendations, the paged gallery list and its
 * filters, the signed-in user's own voices, sample playback and picking a voice into compose.
 * Because the gallery is a ListView that holds only rows near the screen, listed() and top()
 * scroll it as a user would before checking text, and seeListed() polls listed() until the text
 * appears. choose() clicks a row in a dialog's list by position, and DubbingTest relies on it.
 * ownVoice() builds the JSON that Dubbing.addVoice stores under an account.
 */
package net.dratevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.Dubbing;

/** Dubbing's voices: home recommendations, the gallery and its filters, own voices, samples and picking a voice. */
@RunWith(StandInRunner.class)
public class GalleryTest {
    @Before public void phone() {
        // A phone that is tapped is in touch mode (lists then keep no selected row).
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Every sample reports a 2000 ms duration, so the player dock reads 0:00 / 0:02.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    /**
     * The voice id is the given id with a vc- prefix; the status is private, the kind the delete
     * test removes.
     */
    static String ownVoice(String id, String name, String audioUrl) throws Exception {
        return new JSONObject().put("id", id).put("voiceId", "vc-" + id).put("name", name).put("language", "zh")
                .put("gender", "female").put("status", "private").put("audioUrl", audioUrl).toString();
    }

    /**
     * Whether the voice list shows {@code text}, scrolling down from the top as a person would; it
     * stays where the text shows, else goes back to the top.
     */
    static boolean listed(App app, String text) {
        ListView list = app.activity.voiceList;
        top(app);
        // Bounded to 60 swipes and stops early once the list cannot scroll further; with no voice
        // list on screen the loop is skipped and only the current screen is checked.
        for (int swipe = 0; list != null && swipe < 60; swipe++) {
            if (app.shows(text)) return true;
            if (!list.canScrollList(1)) break;
            // Half a screen per swipe, so rows cut off at the bottom edge are fully shown on the
            // next check.
            list.scrollListBy(list.getHeight() / 2);
            app.idleFor(20);
        }
        // After a miss the list goes back to the top, so the following steps start from the same
        // place.
        top(app);
        return app.shows(text);
    }

    static void top(App app) {
        ListView list = app.activity.voiceList;
        // Scrolls up a full screen at a time, at most 60 times, until the list cannot go further
        // up.
        for (int swipe = 0; list != null && swipe < 60 && list.canScrollList(-1); swipe++) {
            list.scrollListBy(-list.getHeight());
            app.idleFor(20);
        }
    }

    /** Waits until the voice list shows {@code text}, scrolled to it. */
    static void seeListed(App app, String text) { app.waitFor("\"" + text + "\" in the voice list", () -> listed(app, text)); }

    /** Taps the item showing {@code text} in a dialog's list. */
    static void choose(App app, String text) {
        View item = app.see(text);
        // The item's parent must be a ListView, or the cast fails; performItemClick with its
        // position and id runs the same item-click listener a real tap would.
        ListView list = (ListView) item.getParent();
        int position = list.getPositionForView(item);
        list.performItemClick(item, position, list.getItemIdAtPosition(position));
        app.idle();
    }

    /** Opens the gallery from the bottom bar. */
    static App gallery() {
        App app = App.start();
        app.tap("AI配音");
        app.see("发现好声音");
        // The catalog loads in the background, so this waits for 林清 in the list rather than
        // checking once.
        seeListed(app, "林清");
        return app;
    }

    @Test public void homeRecommendsTheCuratedVoicesThenTheServedCatalog() {
        App app = App.start();
        app.see("为你推荐");
        for (String name : new String[]{"吴老师", "雪琪", "宇辉"}) app.see(name);
        // The served copy passes HomeCatalogPolicy and is kept for the next start.
        File served = new File(app.activity.getFilesDir(), "home-voices-v1.json");
        // The file appears only once the served catalog has been stored, so its existence shows
        // that the served copy was accepted.
        app.waitFor("the served home catalog", served::isFile);
        app.see("更多音色  →");
    }

    @Test public void galleryShowsTwoColumnsAndPagesInTwentyMore() {
        App app = gallery();
        ListView list = app.activity.voiceList;
        // 20 voices in rows of two, plus the header and footer.
        assertEquals(10 + 2, list.getAdapter().getCount());
        int[] left = new int[2], right = new int[2];
        app.see("林清").getLocationOnScreen(left);
        app.see("陈清").getLocationOnScreen(right);
        // The two voices share a screen row (equal y), with 林清 on the left.
        assertEquals(left[1], right[1]);
        assertTrue(left[0] < right[0]);
        // Scrolling to the end loads the next page, which holds 唐然 (the 36th voice).
        seeListed(app, "唐然");
        // 18 rows plus header and footer after the next page loads, so the list then holds 36
        // voices.
        assertEquals(18 + 2, list.getAdapter().getCount());
    }

    @Test public void galleryWithNoCatalogAsksToRetry() throws Exception {
        // Reads the catalog's static snapshot by reflection so its in-memory copy can be replaced
        // for this test only.
        Field store = GalleryCatalog.class.getDeclaredField("STORE"), memory = CatalogSnapshot.class.getDeclaredField("memory");
        store.setAccessible(true); memory.setAccessible(true);
        Object snapshot = store.get(null);
        // With this property set, the gallery request fails, so together with the empty in-memory
        // catalog no voices are available.
        System.setProperty("standin.galleryDown", "true");
        try {
            App app = App.start();
            // Neither a bundled nor a served catalog: what CatalogSnapshot.current gives then.
            memory.set(snapshot, new JSONObject());
            app.tap("AI配音");
            seeListed(app, "音色清单暂不可用，请重试");
            app.see("加载失败，点击重试");
        } finally {
            System.clearProperty("standin.galleryDown");
            // Resetting the memory to null keeps the empty catalog set here from reaching later
            // tests.
            memory.set(snapshot, null);
        }
    }

    @Test public void searchLanguageGenderAndCategoryNarrowTheGallery() {
        App app = gallery();
        top(app);
        app.type("搜索音色、语言或风格", "唐");
        app.tap("搜索");
        seeListed(app, "唐远");
        assertFalse(listed(app, "林清"));
        // × clears the search, and the next search lists every voice again before the language
        // filter is applied.
        app.tap("×");
        app.tap("搜索");
        app.tap("中文");
        choose(app, "英文");
        seeListed(app, "Emma");
        assertFalse(listed(app, "林清"));
        app.tap("性别⌄");
        choose(app, "男声");
        seeListed(app, "Oliver");
        assertFalse(listed(app, "Emma"));
        app.tap("英文");
        choose(app, "全部语言");
        app.tap("分类⌄");
        app.see("筛选声音");
        app.tap("有声书");
        // 重置 clears the categories tapped so far; after choosing 有声书 and 温柔 the sheet reports two
        // categories, and only voices that match remain.
        app.tap("重置");
        app.tap("有声书");
        app.tap("温柔");
        app.tap("女声");
        app.tap("查看音色");
        app.see("已选：有声书 · 温柔");
        app.see("分类 · 2");
        seeListed(app, "林清");
        seeListed(app, "林然");
        assertFalse(listed(app, "陈清"));
        app.type("搜索音色、语言或风格", "不存在的声音");
        app.tap("搜索");
        app.see("没有匹配的音色");
    }

    /** Signs up with {@code voices} of one's own and opens 我的音色 from home. */
    static App myVoices(String... voices) throws Exception {
        App app = App.start();
        String email = app.signUp();
        // Voices are stored for the account before 我的音色 opens, so its first load already includes
        // them.
        for (String voice : voices) Dubbing.addVoice(email, voice);
        app.tap("我的音色");
        return app;
    }

    @Test public void myVoicesListsTheSignedInUsersVoicesOnly() throws Exception {
        App app = App.start();
        // Signed out, 我的音色 shows a sign-in prompt; after signUp the tab is tapped again to reload
        // for the new account.
        app.tap("我的音色");
        app.see("登录查看音色");
        String email = app.signUp();
        Dubbing.addVoice(email, ownVoice("mine-1", "我的旁白", "https://storage.app.example/voices/mine-1.wav"));
        app.tap("我的音色");
        seeListed(app, "我的旁白");
        app.see("删除音色");
        // Only the account's own voices appear; the catalog voice 林清 is absent.
        assertFalse(listed(app, "林清"));
        app.see("全部语言⌄");
    }

    @Test public void deletingAPrivateVoiceReloadsWithoutIt() throws Exception {
        App app = myVoices(ownVoice("gone", "要删的声音", "https://storage.app.example/voices/gone.wav"),
                ownVoice("keep", "留下的声音", "https://storage.app.example/voices/keep.wav"));
        seeListed(app, "要删的声音");
        app.tap("删除音色");
        app.see("删除这个私人音色？");
        app.tap("删除");
        seeListed(app, "留下的声音");
        assertFalse(listed(app, "要删的声音"));
    }

    @Test public void samplePlaysInTheDock() {
        App app = gallery();
        app.tap("试听");
        app.see("0:00 / 0:02");
        assertEquals(View.VISIBLE, app.activity.playerDock.getVisibility());
        app.tapDescribed("暂停音频");
        app.tapDescribed("播放音频");
        app.tapDescribed("关闭试听");
        assertEquals(View.GONE, app.activity.playerDock.getVisibility());
    }

    @Test public void sampleOnAHostMediaRouteRefusesSaysUnavailable() throws Exception {
        // This voice's audio lives on a different host from the other own-voice tests, and its
        // sample shows the unavailable message instead of playing.
        App app = myVoices(ownVoice("far", "远方的声音", "https://uploads.example/voices/far.wav"));
        seeListed(app, "远方的声音");
        app.tap("试听");
        app.see("音频暂不可用，请重试");
    }

    @Test public void pickedVoiceShowsOnCompose() {
        App app = App.start();
        app.tap("开始配音  →");
        app.tap("选择一个声音");
        app.see("选择声音");
        seeListed(app, "林清");
        // Picking a voice from compose's picker returns to compose with that voice shown as
        // selected.
        app.tapDescribed("使用林清");
        app.see("创作配音");
        app.see("林清");
        app.see("已选声音 · 点击更换");
    }
}
