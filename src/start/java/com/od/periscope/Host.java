package com.od.periscope;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.BroadcastService;
import unnamed.AppConstants;
import unnamed.VideoDatabaseHelper;
import unnamed.VideoItem;

/**
 * The host's part, shared by the start and the tests: the stand-in broadcast service, the main
 * looper, typing into a dialog and what the screen shows.
 */
public class Host {

    /** Starts the stand-in broadcast service once a JVM and points this JVM's HTTPS at it. */
    public static synchronized void useStandIn() throws Exception {
        // The proxy-port property doubles as the started flag: the first call sets it, and every
        // later call in the same JVM skips starting a second service.
        if (System.getProperty("https.proxyPort") == null) {
            BroadcastService service = new BroadcastService(new File("stubs/broadcasts.txt"));
            System.setProperty("https.proxyHost", "localhost");
            System.setProperty("https.proxyPort", String.valueOf(service.proxyPort));
            System.setProperty("javax.net.ssl.trustStore", service.keyStore.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", BroadcastService.PASSWORD);
        }
    }

    /** Runs the main looper until done is true or millis have passed; other threads answer meanwhile. */
    public static boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
        // Each round costs about 50 ms of looper time plus 50 ms of real time, so 15000 gives at
        // most 300 checks. A millis of 0 returns false without checking done at all.
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Runs until every stored row has left NEW and INPROGRESS. */
    public static boolean awaitDownloads(Context context) throws InterruptedException {
        // Opens a fresh helper on each poll so every check reads the rows as they stand now. An
        // empty table counts as done, because noneMatch is true with no rows.
        return runUntil(() -> new VideoDatabaseHelper(context).queryAll().stream().noneMatch(row ->
                row.state.equals(AppConstants.stateNew) || row.state.equals(AppConstants.stateInProgress)), 60000);
    }

    public static void runFor(long millis) throws InterruptedException {
        // Passes a condition that never holds, so the loop always uses the whole time and its
        // false result is ignored.
        runUntil(() -> false, millis);
    }

    /** Types text into the latest dialog's text field and presses its positive button. */
    public static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Takes the first EditText found depth-first in the dialog's view tree. If there is none,
        // setText fails with a NullPointerException.
        findEditText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Drains the main looper so the work posted by the click has run before the caller looks
        // at the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The URL line, the latest dialog and toast, and the list's rows with state and file. */
    public static String screen(MainActivity activity) {
        StringBuilder screen = new StringBuilder();
        screen.append("URL line: ").append(((TextView) activity.findViewById(R.id.urltext)).getText()).append('\n');
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog stays the latest one, so it is printed only while it still shows.
        if (dialog != null && dialog.isShowing()) {
            screen.append("Dialog: ").append(shadowOf(dialog).getTitle()).append(' ')
                    .append(shadowOf(dialog).getMessage()).append('\n');
        }
        screen.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        ListAdapter rows = ((ListView) activity.findViewById(R.id.dlistview)).getAdapter();
        // The list adapter's items are VideoItem rows, so each line shows the row's state, text
        // and file path.
        for (int i = 0; i < rows.getCount(); i++) {
            VideoItem row = (VideoItem) rows.getItem(i);
            screen.append("Row: ").append(row.state).append(' ').append(row.tweetText).append(' ')
                    .append(row.outputPath).append('\n');
        }
        return screen.toString();
    }
}
