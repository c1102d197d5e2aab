package com.teldebex.allplay.soundstage;

import android.app.Activity;
import android.content.Intent;

import mediaserver.MediaServerStandIn;
import signup.SignUpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * The start: `mvn -q test -Dtest=StartExample`. Starts the stand-ins from stubs/, puts the phone's
 * music in, launches the manifest's launcher activity under Robolectric, lets the main looper run
 * for a few seconds and prints the screen that shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        SignUpServer signUp = SignUpServer.start();
        MediaServerStandIn media = MediaServerStandIn.start(new File("stubs/media"), "Home Media", 0);
        System.setProperty("soundstage.upnp.discovery", "127.0.0.1:" + media.getSsdpPort());
        PhoneMedia phone = PhoneMedia.register(Files.createTempDirectory("music").toFile());
        try {
            Host.start();
            phone.add("Blue Night", "Ann", "Evening Jazz", 1, "Evening Jazz/Blue Night.wav", true);
            phone.add("Highway", "Bo", "Road Songs", 1, "Road Songs/Highway.wav", true);
            Intent launcher = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
            Host.idleFor(3000);
            System.out.println(Host.screen(activity));
        } finally {
            Host.stop();
            phone.shutdown();
            media.stop();
            signUp.stop();
        }
    }
}
