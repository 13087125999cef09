package com.od.periscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import unnamed.AppConstants;
import unnamed.UrlUtils;

public class DownloadFlowTest extends AppCase {

    @Test
    public void liveBroadcastIsSavedAsMp4() throws Exception {
        saveAndCheck(LIVE, "1aLiveBroadcast", "live");
    }

    @Test
    public void endedBroadcastIsSavedAsMp4() throws Exception {
        saveAndCheck(ENDED, "1bEndedBroadcast", "ended");
    }

    private void saveAndCheck(String link, String broadcastId, String name) throws Exception {
        MainActivity activity = open(view(link));
        assertTrue(awaitSaveDialog());
        Host.answer(name);
        assertTrue(awaitDownloads());
        File file = new File(downloads(), name + ".mp4");
        assertEquals(AppConstants.stateCompleted, row(broadcastId).state);
        assertEquals(file.getPath(), row(broadcastId).outputPath);
        // An MP4 file starts with a box whose type, at bytes 4 to 7, reads "ftyp", so the first
        // eight bytes show that the saved file is an MP4 container.
        try (InputStream in = new FileInputStream(file)) {
            byte[] head = new byte[8];
            assertEquals(8, in.read(head));
            assertEquals("ftyp", new String(Arrays.copyOfRange(head, 4, 8), StandardCharsets.US_ASCII));
        }
        assertFalse(progressShowing(activity));
    }

    @Test
    public void badInputEndsWithItsToastAndHidesProgress() throws Exception {
        MainActivity activity = open(new Intent(Intent.ACTION_MAIN));
        // Each case pairs a link with the toast it must end on. The cases cover a foreign host, an
        // unknown id, an extra path segment and a removed broadcast, whose expected text is given
        // literally.
        String[][] cases = {
                {"https://example.com/alice/1aLiveBroadcast", app.getString(R.string.noperiscolink)},
                {"https://www.periscope.tv/alice/1xUnknownBroadcast", app.getString(R.string.novideo)},
                {"https://www.periscope.tv/alice/1aLiveBroadcast/gone", app.getString(R.string.novideo)},
                {"https://www.periscope.tv/dave/1dRemovedBroadcast", "1 -2131492931"}};
        for (String[] badCase : cases) {
            // Resetting first means awaitToast waits for this case's toast and not the previous
            // one.
            ShadowToast.reset();
            controller.newIntent(view(badCase[0]));
            assertTrue(badCase[0], awaitToast());
            assertEquals(badCase[0], badCase[1], toast());
            assertFalse(badCase[0], progressShowing(activity));
        }
        // None of the bad links may leave a row behind.
        assertTrue(rows().isEmpty());
        assertTrue(UrlUtils.trySetBaseUrl("http://pscp.tv/carol/1cEndedBroadcast"));
        // A plain http link still sets the base URL with https and without the path.
        assertEquals("https://pscp.tv", AppConstants.baseUrl);
    }

    @Test
    public void savedBroadcastIsNotQueuedAgain() throws Exception {
        open(view(ENDED));
        assertTrue(awaitSaveDialog());
        Host.answer("first");
        assertTrue(awaitDownloads());
        // The same broadcast id under either host counts as already saved.
        for (String link : new String[]{ENDED, "https://pscp.tv/bob/1bEndedBroadcast"}) {
            ShadowToast.reset();
            controller.newIntent(view(link));
            assertTrue(link, awaitToast());
            assertEquals(link, app.getString(R.string.alreadydownload), toast());
        }
        assertEquals(1, rows().size());
    }

    @Test
    public void existingNameGetsASuffixAndCancelEndsTheFlow() throws Exception {
        downloads().mkdirs();
        // Creating clip.mp4 first makes the name "clip" taken, so the download has to pick a
        // numbered name.
        assertTrue(new File(downloads(), "clip.mp4").createNewFile());
        MainActivity activity = open(view(ENDED));
        assertTrue(awaitSaveDialog());
        Host.answer("clip");
        assertTrue(awaitDownloads());
        assertTrue(row("1bEndedBroadcast").outputPath.matches(".*/clip_\\d+\\.mp4"));

        controller.newIntent(view(OTHER_ENDED));
        assertTrue(awaitSaveDialog());
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.runFor(500);
        assertFalse(progressShowing(activity));
        assertNull(row("1cEndedBroadcast"));
    }

    @Test
    public void queueRunsOneAtATimeAndGoesOnAfterAFailure() throws Exception {
        open(view(LIVE));
        assertTrue(awaitSaveDialog());
        Host.answer("first");
        // The second video fails: its folder does not exist.
        controller.newIntent(view(ENDED));
        assertTrue(awaitSaveDialog());
        // The folder is changed before the second answer, so only the second item gets the missing
        // folder. It is restored before the third answer.
        AppConstants.saveFolder = "/nonexistent/folder";
        ShadowToast.reset();
        Host.answer("second");
        // The first download is still running, so the second is only queued.
        assertEquals(app.getString(R.string.queued), toast());
        controller.newIntent(view(OTHER_ENDED));
        assertTrue(awaitSaveDialog());
        AppConstants.saveFolder = downloads().getPath();
        Host.answer("third");
        // Only one row runs at a time: the first is INPROGRESS while the third still waits as NEW.
        assertEquals(AppConstants.stateInProgress, row("1aLiveBroadcast").state);
        assertEquals(AppConstants.stateNew, row("1cEndedBroadcast").state);

        assertTrue(awaitDownloads());
        assertEquals(AppConstants.stateCompleted, row("1aLiveBroadcast").state);
        assertEquals(AppConstants.stateFailed, row("1bEndedBroadcast").state);
        assertEquals(AppConstants.stateCompleted, row("1cEndedBroadcast").state);
    }
}
