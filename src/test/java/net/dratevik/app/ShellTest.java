/*
 * Robolectric tests of the activity's shell check where navigation lands by reading route, title,
 * nav and backButton directly off MainActivity, alongside tapping shown texts. They cover startup
 * past the splash, the bottom tabs, the home shortcuts, back handling and recreation with state
 * kept.
 */
package net.dratevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

/** The app's shell: start behind the splash, the bottom bar, home's shortcuts, back and recreation. */
@RunWith(StandInRunner.class)
public class ShellTest {
    @Test public void startsToHomeBehindTheSplash() {
        App app = App.start();
        // By the time App.start returns, the splash is no longer showing.
        assertFalse(app.activity.startupSplashShowing);
        assertEquals("Dratevik", app.activity.title.getText().toString());
        for (String tab : new String[]{"首页", "AI配音", "AI 创作", "作品", "我的"}) app.see(tab);
        app.see("让灵感，开口说话");
        app.see("开始配音  →");
    }

    @Test public void eachBottomTabOpensItsScreen() {
        App app = App.start();
        // Each row holds a tab label, its expected route and its expected title; home comes last
        // so the loop ends on the screen it started from.
        String[][] tabs = {{"AI配音", "voices", "发现好声音"}, {"AI 创作", "ai", "AI 创作"}, {"作品", "works", "我的作品"},
                {"我的", "mine", "我的"}, {"首页", "home", "Dratevik"}};
        for (String[] tab : tabs) {
            // Clicking nav's child by its position in the bar avoids matching a title text, which
            // for 我的 and AI 创作 is the same as the tab label.
            app.activity.nav.getChildAt(java.util.Arrays.asList("首页", "AI配音", "AI 创作", "作品", "我的").indexOf(tab[0])).performClick();
            app.idle();
            // The tab label is the failure message, so a wrong route names the tab.
            assertEquals(tab[0], tab[1], app.activity.route);
            assertEquals(tab[2], app.activity.title.getText().toString());
        }
    }

    @Test public void homeShortcutsOpenTheirScreens() {
        App app = App.start();
        app.tap("开始配音  →");
        assertEquals("compose", app.activity.route);
        String[][] cards = {{"文字配音", "compose"}, {"我的音色", "voices"}, {"我的作品", "works"}};
        for (String[] card : cards) {
            // Each card leaves home, so home() runs before every tap.
            app.activity.home();
            app.tapDescribed(card[0]);
            assertEquals(card[0], card[1], app.activity.route);
        }
        app.activity.home();
        app.tap("图片、视频与音乐");
        assertEquals("ai", app.activity.route);
    }

    @Test public void backGoesWhereNavigateBackSays() {
        App app = App.start();
        app.tap("开始配音  →");
        // From compose, the header back button is shown and goes home; from balance, back goes to
        // mine.
        assertTrue(app.activity.backButton.isShown());
        app.activity.backButton.performClick();
        app.idle();
        assertEquals("home", app.activity.route);
        app.activity.balance();
        app.back();
        assertEquals("mine", app.activity.route);
        app.activity.home();
        // Back on home keeps the activity and moves the task to the back instead of finishing.
        app.back();
        assertEquals("home", app.activity.route);
        assertFalse(app.activity.isFinishing());
        assertTrue(Shadows.shadowOf(app.activity).isTaskMovedToBack());
    }

    @Test public void aScreenSurvivesRecreation() {
        App app = App.start();
        app.tap("开始配音  →");
        app.activity.editor.setText("重建后仍在的文案");
        // Recreation must keep the route, the title and the editor's unsaved text.
        app.recreate();
        assertEquals("compose", app.activity.route);
        assertEquals("创作配音", app.activity.title.getText().toString());
        assertEquals("重建后仍在的文案", app.activity.editor.getText().toString());
    }
}
