package com.od.periscope;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import unnamed.VideoDatabaseHelper;
import unnamed.VideoItem;

/** The app started as its host does, against the stand-in broadcast service. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    static final String LIVE = "https://www.periscope.tv/alice/1aLiveBroadcast";
    static final String ENDED = "https://www.periscope.tv/bob/1bEndedBroadcast";
    static final String OTHER_ENDED = "https://pscp.tv/carol/1cEndedBroadcast";

    OApplication app;
    /**
     * The controller is set by open and replaced on each call, so newIntent always reaches the
     * most recently opened activity.
     */
    ActivityController<MainActivity> controller;

    @Before
    public void startApp() throws Exception {
        Host.useStandIn();
        app = (OApplication) RuntimeEnvironment.getApplication();
        // Tests that need the permission prompt deny it again themselves after this grant.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    MainActivity open(Intent intent) {
        // setup takes the activity through create, start and resume, so intent handling has begun
        // by the time it returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    static Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    static File downloads() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    boolean awaitSaveDialog() throws InterruptedException {
        // The dialog must be showing and carry the save-name title, so an older dismissed dialog
        // or another prompt does not count.
        return Host.runUntil(() -> dialog() != null && dialog().isShowing()
                && "SAVE VIDEO NAME".equals(String.valueOf(shadowOf(dialog()).getTitle())), 15000);
    }

    boolean awaitToast() throws InterruptedException {
        return Host.runUntil(() -> toast() != null, 15000);
    }

    List<VideoItem> rows() {
        return new VideoDatabaseHelper(app).queryAll();
    }

    VideoItem row(String broadcastId) {
        // Returns null when no row has that broadcast id; the cancel test relies on this.
        return new VideoDatabaseHelper(app).findByPcpId(broadcastId);
    }

    boolean awaitDownloads() throws InterruptedException {
        return Host.awaitDownloads(app);
    }

    static boolean progressShowing(MainActivity activity) {
        return activity.progressDialog != null && activity.progressDialog.isShowing();
    }
}
