package com.drasatia.stubs;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: `mvn -q test -Dtest=StartApp` opens the app on a fresh install as a phone would,
 * prints the texts of the screen that shows and saves it to target/start.png.
 * Not a test: its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        Activity screen = phone.launch();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : phone.texts()) System.out.println("  " + text);
        phone.screenshot("target/start.png");
        System.out.println("Saved target/start.png");
    }
}
