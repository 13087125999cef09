/*
 * Checks how a broadcast link reaches the app: through a view intent, through shared text with the
 * link somewhere inside, or through the clipboard when no link is given. It also follows the
 * storage permission prompt through grant, denial with a rationale, and denial that leads to the
 * app's settings page. It walks the save-folder picker too. Each path ends at the save-name
 * dialog, a toast, a started activity or a stored preference.
 */
package com.od.periscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppConstants;

public class LinkIntakeTest extends AppCase {
    /**
     * Request code 125 is the one the app is expected to use when asking for this permission.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** The URL line shows the link, cut to 40 characters and "..." when long. */
    private static void assertShows(MainActivity activity, String link) {
        // The "..." marker is dropped first, so a long link cut to 40 characters still passes as a
        // prefix. Requiring more than 30 characters rules out an empty or barely filled line.
        String line = ((TextView) activity.findViewById(R.id.urltext)).getText().toString().replace("...", "");
        assertTrue(line, line.length() > 30 && link.startsWith(line));
    }

    @Test
    public void sharedTextStartsTheFlowAndTextWithoutALinkFallsBackToTheClipboard() throws Exception {
        // The link must be picked out of surrounding words. The second case ends it at a closing
        // parenthesis.
        MainActivity activity = open(share("Watch this: " + ENDED + " now!"));
        assertTrue(awaitSaveDialog());
        assertShows(activity, ENDED);
        dialog().cancel();

        controller.newIntent(share("and this (" + OTHER_ENDED + ")"));
        assertTrue(awaitSaveDialog());
        assertShows(activity, OTHER_ENDED);
        dialog().cancel();

        // Shared text without a link makes the app fall back to the clipboard, which is filled
        // here first.
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("link", LIVE));
        controller.newIntent(share("no link in these words"));
        assertTrue(awaitSaveDialog());
        assertShows(activity, LIVE);
    }

    @Test
    public void clipboardLinkStartsTheFlowAndOtherTextIsRefused() throws Exception {
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", ENDED));
        MainActivity activity = open(new Intent(Intent.ACTION_MAIN));
        assertTrue(awaitSaveDialog());
        // After the clipboard link is taken, the clip's text is expected to have been replaced
        // with the literal shown.
        assertEquals("periscope", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        dialog().cancel();
        clipboard.setPrimaryClip(ClipData.newPlainText("link", OTHER_ENDED));
        // Pausing and resuming makes the app read the clipboard again, this time with the new
        // link.
        controller.pause().resume();
        assertTrue(awaitSaveDialog());
        assertShows(activity, OTHER_ENDED);

        clipboard.setPrimaryClip(ClipData.newPlainText("words", "just some words"));
        ShadowToast.reset();
        // A fresh launch with non-link text on the clipboard must end on the no-link toast.
        open(new Intent(Intent.ACTION_MAIN));
        assertEquals(app.getString(R.string.noperiscolink), toast());
    }

    /** Takes the flow to the permission request: the app's own message, then the system's. */
    private MainActivity askForStorage() throws Exception {
        // Denying the permission makes the save answer lead to the app's own explanation first,
        // not to a download.
        shadowOf(app).denyPermissions(STORAGE);
        MainActivity activity = open(view(ENDED));
        assertTrue(awaitSaveDialog());
        Host.answer("asked");
        AlertDialog message = dialog();
        assertTrue(shadowOf(message).getMessage().toString().startsWith(app.getString(R.string.permission)));
        message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.runFor(100);
        // The short run lets the positive button's click post the system request before it is
        // read.
        assertEquals(125, shadowOf(activity).getLastRequestedPermission().requestCode);
        return activity;
    }

    @Test
    public void grantedStoragePermissionLetsTheDownloadGoOn() throws Exception {
        MainActivity activity = askForStorage();
        shadowOf(app).grantPermissions(STORAGE);
        // The result is delivered by calling the callback directly; the permission is granted
        // first so the app finds it held.
        activity.onRequestPermissionsResult(125, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(awaitDownloads());
        assertEquals(AppConstants.stateCompleted, row("1bEndedBroadcast").state);
    }

    @Test
    public void deniedStoragePermissionStopsOrLeadsToTheSettings() throws Exception {
        // With a rationale available, a denial just stops with a toast. Without one, as in the
        // second half, a settings dialog appears instead.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        MainActivity activity = askForStorage();
        activity.onRequestPermissionsResult(125, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.cannotcontinue), toast());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], false);
        activity = askForStorage();
        activity.onRequestPermissionsResult(125, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog settings = dialog();
        assertEquals(app.getString(R.string.storage_rationale), shadowOf(settings).getMessage().toString());
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.runFor(100);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The settings intent targets this app's own package details page.
        assertEquals("package:com.od.periscope", intent.getDataString());
    }

    /**
     * Reads the picker's folder names from its list adapter, in the order shown.
     */
    private static List<String> entries(AlertDialog picker) {
        ListAdapter adapter = picker.getListView().getAdapter();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            entries.add((String) adapter.getItem(i));
        }
        return entries;
    }

    @Test
    public void chosenSaveFolderIsStoredAndUsedByLaterSavesAndStarts() throws Exception {
        File root = android.os.Environment.getExternalStorageDirectory();
        assertTrue(new File(root, "Videos/Kept").mkdirs());
        MainActivity activity = open(new Intent(Intent.ACTION_MAIN));
        activity.findViewById(R.id.folder).performClick();
        AlertDialog picker = dialog();
        assertTrue(entries(picker).contains("Videos"));
        // Clicking a folder opens it and lists its subfolders; the back key then returns to the
        // parent level.
        shadowOf(picker).clickOnItem(entries(picker).indexOf("Videos"));
        assertEquals(List.of("Kept"), entries(picker));
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(entries(picker).contains("Videos"));
        shadowOf(picker).clickOnItem(entries(picker).indexOf("Videos"));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.runFor(100);
        String folder = new File(root, "Videos").getCanonicalPath();
        // Confirming stores the canonical folder path under the videopath preference.
        assertEquals(folder, PreferenceManager.getDefaultSharedPreferences(app).getString("videopath", ""));

        controller.newIntent(view(ENDED));
        assertTrue(awaitSaveDialog());
        Host.answer("kept");
        assertTrue(awaitDownloads());
        assertEquals(folder + "/kept.mp4", row("1bEndedBroadcast").outputPath);
        assertTrue(new File(folder, "kept.mp4").isFile());

        AppConstants.saveFolder = "";
        open(new Intent(Intent.ACTION_MAIN));
        // Clearing the folder and launching again shows that the stored preference is loaded back
        // on start.
        assertEquals(folder, AppConstants.saveFolder);
    }
}
