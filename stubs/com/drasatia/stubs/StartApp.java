package com.drasatia.stubs;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * The start: `mvn -q test -Dtest=StartApp` opens the app as a phone does on a fresh install, with
 * a module stand-in switched on nearby and the server stand-in listening, prints the texts of the
 * screen that shows and saves it to target/start.png.
 * Not a test: its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        new BleModuleStandIn("myLinx 1", "00:11:22:33:44:01");
        ServerStandIn server = ServerStandIn.start(phone.app, new File("stubs/dealers.json"), new File("target/uploads"));
        try {
            Activity screen = phone.launch();
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            for (String text : phone.texts()) System.out.println("  " + text);
            phone.screenshot("target/start.png");
            System.out.println("Saved target/start.png");
        } finally {
            server.stop();
        }
    }
}
