/*
 * Runs once as a JUnit test, so the host can drive the app with system properties and read the
 * printed screens.
 */
package com.od.periscope;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its host would: OApplication and MainActivity in Robolectric, a link given as
 * -Dlink arriving as a VIEW intent. Given -Dname, it types that name into "SAVE VIDEO NAME",
 * presses OK and runs until the download has ended. It prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Host.useStandIn();
        String link = System.getProperty("link", "");
        String name = System.getProperty("name", "");
        // The user grants the storage permission when asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With no link the activity starts as a plain launch, with no intent data to act on.
        Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Host.runFor(3000);
        System.out.println(Host.screen(activity));
        if (!name.isEmpty()) {
            Host.answer(name);
            // The wait is capped at 60 seconds by Host.awaitDownloads, and its result is ignored:
            // the screen prints either way.
            Host.awaitDownloads(activity);
            // An extra second lets the list catch up with the final row states.
            Host.runFor(1000);
            System.out.println(Host.screen(activity));
        }
    }
}
