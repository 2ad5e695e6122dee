package net.dratevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The app's shell: start behind the splash, the bottom bar, home's shortcuts, back and recreation. */
@RunWith(StandInRunner.class)
public class ShellTest {
    @Test public void startsToHomeBehindTheSplash() {
        App app = App.start();
        assertFalse(app.activity.startupSplashShowing);
        assertEquals("Dratevik", app.activity.title.getText().toString());
        for (String tab : new String[]{"首页", "AI配音", "AI 创作", "作品", "我的"}) app.see(tab);
        app.see("让灵感，开口说话");
        app.see("开始配音  →");
    }
}
