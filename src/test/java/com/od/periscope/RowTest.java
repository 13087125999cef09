/*
 * Checks the download list's rows. It covers what a tap does for running, saved and missing files,
 * the dots menu on a running and on a finished row, and what a row shows while it runs and after
 * it ends. Rows are either stored straight into the table or made by a real save of the live
 * broadcast. Short looper runs between steps let the list refresh before it is read.
 */
package com.od.periscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

import unnamed.AppConstants;
import unnamed.FfmpegManager;
import unnamed.VideoDatabaseHelper;
import unnamed.VideoItem;

public class RowTest extends AppCase {

    /**
     * Only the broadcast id is set, so the row carries the given path and state and nothing else.
     */
    private void store(String broadcastId, String path, String state) {
        VideoItem item = new VideoItem();
        item.broadcastId = broadcastId;
        new VideoDatabaseHelper(app).insertVideo(item, path, state);
    }

    /**
     * Finds the row by broadcast id, because the list order is not relied upon.
     */
    private static int position(ListView list, String broadcastId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((VideoItem) list.getAdapter().getItem(i)).broadcastId.equals(broadcastId)) {
                return i;
            }
        }
        throw new AssertionError(broadcastId + " is not listed");
    }

    @Test
    public void tappingARowOffersItsFileOrReportsItMissing() throws Exception {
        downloads().mkdirs();
        File saved = new File(downloads(), "saved.mp4");
        assertTrue(saved.createNewFile());
        store("saved", saved.getPath(), AppConstants.stateCompleted);
        store("missing", new File(downloads(), "missing.mp4").getPath(), AppConstants.stateCompleted);
        store("running", saved.getPath(), AppConstants.stateInProgress);
        MainActivity activity = open(new Intent(Intent.ACTION_MAIN));
        ListView list = activity.findViewById(R.id.dlistview);

        // Tapping a running row must start nothing and show no toast.
        list.performItemClick(null, position(list, "running"), 0);
        Host.runFor(300);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(toast());

        list.performItemClick(null, position(list, "saved"), 0);
        // The chooser may be started after other work, so the test polls with peek to leave it
        // queued for the read below.
        assertTrue(Host.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent player = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(saved), player.getData());
        assertEquals("video/*", player.getType());

        list.performItemClick(null, position(list, "missing"), 0);
        // A completed row whose file is gone gets the literal "file not found" toast.
        assertEquals("file not found", toast());
    }

    /** Saves the live broadcast under name and returns the list once its row shows it running. */
    private ListView listRunningDownload(String name) throws Exception {
        MainActivity activity = open(view(LIVE));
        assertTrue(awaitSaveDialog());
        Host.answer(name);
        assertTrue(Host.runUntil(() -> FfmpegManager.getInstance(app).isRunning(), 10000));
        // Just over a second lets the list refresh so the row shows the running state.
        Host.runFor(1100);
        return activity.findViewById(R.id.dlistview);
    }

    /** Opens the dots menu of the first row and returns its dialog. */
    private static AlertDialog rowMenu(ListView list) {
        list.getChildAt(0).findViewById(R.id.dotmenu).performClick();
        return dialog();
    }

    @Test
    public void rowMenuStopsARunningRowShowsThePathAndRemovesARow() throws Exception {
        ListView list = listRunningDownload("menu");

        AlertDialog menu = rowMenu(list);
        assertEquals(Arrays.asList(app.getString(R.string.stop), app.getString(R.string.showfilepath)),
                Arrays.asList(shadowOf(menu).getItems()));
        // Item 0 on a running row is stop. Stopping ends the download and leaves its row FAILED.
        shadowOf(menu).clickOnItem(0);
        assertTrue(awaitDownloads());
        assertFalse(FfmpegManager.getInstance(app).isRunning());
        assertEquals(AppConstants.stateFailed, row("1aLiveBroadcast").state);
        Host.runFor(1100);

        menu = rowMenu(list);
        // Once the row is no longer running, the menu's first item becomes remove, and the file
        // path moves to item 1.
        assertEquals(app.getString(R.string.remove), shadowOf(menu).getItems()[0]);
        shadowOf(menu).clickOnItem(1);
        assertEquals(new File(downloads(), "menu.mp4").getPath(), toast());
        // Removing a row empties both the list and the table.
        shadowOf(rowMenu(list)).clickOnItem(0);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(rows().isEmpty());
    }

    @Test
    public void rowShowsTheBroadcastersImageItsTextAndBlinksWhileRunning() throws Exception {
        ListView list = listRunningDownload("look");
        View row = list.getChildAt(0);
        // The record indicator is an image whose blinking shows as an attached animation while the
        // row runs.
        ImageView record = row.findViewById(R.id.progressBar12);
        assertEquals(View.VISIBLE, record.getVisibility());
        assertNotNull(record.getAnimation());
        TextView text = row.findViewById(R.id.mname);
        // While running, the row text follows OApplication.currentState.
        assertTrue(Host.runUntil(() -> text.getText().toString().equals(OApplication.currentState), 5000));
        ImageView icon = row.findViewById(R.id.uicon);
        assertTrue(Host.runUntil(() -> icon.getDrawable() != null, 10000));

        assertTrue(awaitDownloads());
        Host.runFor(1100);
        row = list.getChildAt(0);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.progressBar12).getVisibility());
        // A finished row shows the user name, a blank line and the saved path.
        assertEquals("alice\n\n" + new File(downloads(), "look.mp4").getPath(),
                ((TextView) row.findViewById(R.id.mname)).getText().toString());
    }
}
