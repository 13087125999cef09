/*
 * Checks what the app does on start. It covers how stored rows are listed and a row left
 * INPROGRESS is marked INCOMPLETED, and where the help, rate and paste buttons lead. It also
 * checks that the ad banners fall back when no ad is filled and that an interstitial ad is loaded
 * only after five seconds.
 */
package com.od.periscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import unnamed.AppConstants;
import unnamed.VideoDatabaseHelper;
import unnamed.VideoItem;

public class StartTest extends AppCase {
    @Test
    public void startMarksInterruptedRowsAndListsStoredRows() throws Exception {
        VideoItem item = new VideoItem();
        item.broadcastId = "b1";
        item.tweetText = "alice";
        // This row stands for a download cut off by a stopped app.
        new VideoDatabaseHelper(app).insertVideo(item, "/x/a.mp4", AppConstants.stateInProgress);
        // Running the application's onCreate again is what marks the interrupted row INCOMPLETED.
        app.onCreate();
        MainActivity activity = open(new Intent(Intent.ACTION_MAIN));
        item.broadcastId = "b2";
        // The second row is added after the activity opened, so the count of 2 shows that the list
        // picks up new rows within about a second.
        new VideoDatabaseHelper(app).insertVideo(item, "/x/b.mp4", AppConstants.stateCompleted);
        Host.runFor(1100);
        ListView list = activity.findViewById(R.id.dlistview);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(AppConstants.stateIncompleted, row("b1").state);
        for (int id : new int[]{R.id.pastebutton, R.id.folder, R.id.help, R.id.ratemeapp, R.id.urltext}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void helpOpensGuideWhoseAdsFallBackToAdMob() throws Exception {
        MainActivity activity = open(new Intent(Intent.ACTION_MAIN));
        activity.findViewById(R.id.help).performClick();
        Intent guideIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Guide.class.getName(), guideIntent.getComponent().getClassName());
        Guide guide = Robolectric.buildActivity(Guide.class, guideIntent).setup().get();
        Host.runFor(200);
        assertEquals("Error: No fill", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, guide.findViewById(R.id.banner_container).getVisibility());
        assertEquals(View.VISIBLE, guide.findViewById(R.id.adlayout_vdm).getVisibility());
    }

    @Test
    public void rateOpensTheMarketAndPasteOpensTheBroadcastAppWhenInstalled() throws Exception {
        MainActivity activity = open(new Intent(Intent.ACTION_MAIN));
        activity.findViewById(R.id.ratemeapp).performClick();
        assertEquals("market://details?id=com.od.periscope",
                shadowOf(activity).getNextStartedActivity().getData().toString());

        activity.findViewById(R.id.pastebutton).performClick();
        // With the broadcast app not installed, paste starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        installBroadcastApp();
        activity.findViewById(R.id.pastebutton).performClick();
        assertEquals("tv.periscope.android", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    private void installBroadcastApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = "tv.periscope.android";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        // A launcher activity with a MAIN and LAUNCHER filter lets the package manager return a
        // launch intent for the package.
        ComponentName launcher = new ComponentName(info.packageName, info.packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    @Test
    public void mainScreenBannerFallsBackAndInterstitialIsAskedAfterFiveSeconds() throws Exception {
        MainActivity activity = open(new Intent(Intent.ACTION_MAIN));
        Host.runFor(200);
        assertEquals(View.GONE, activity.findViewById(R.id.banner_container).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adlayout_vdm).getVisibility());
        // The interstitial field stays null until five seconds of looper time have passed.
        assertNull(ReflectionHelpers.getField(activity, "interstitialAd"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotNull(ReflectionHelpers.getField(activity, "interstitialAd"));
        // The activity is closed at the end so the timers it started stop.
        controller.pause().stop().destroy();
    }
}
