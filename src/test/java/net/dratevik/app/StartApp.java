package net.dratevik.app;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The README's start command: starts the backend's stand-in, then creates MainActivity as Android
 * does and prints the texts that the home screen shows.
 */
@RunWith(StandInRunner.class)
public class StartApp {
    @Test public void start() {
        App app = App.start();
        app.see("为你推荐");
        System.out.println("Home screen: " + app.texts());
    }
}
