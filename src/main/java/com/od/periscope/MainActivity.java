/*
 * Takes a Periscope broadcast link from the launching intent or the clipboard, resolves it to a
 * stream address and hands it to the application object for download, while listing saved
 * downloads and showing ads. A link passes through handleUrl, which creates a fresh currentVideo,
 * then fetchBroadcastPage, which scrapes the broadcast id from the page, then fetchVideoUrl, which
 * asks the accessVideoPublic API for the HLS or replay address. promptSaveName then asks for a
 * file name, and directStartDownload checks storage permission on API 23+ before startDownload
 * passes the item to OApplication.setCurrentVideo. The network steps are asynchronous and all
 * write into the shared currentVideo field. A runnable that reposts itself every second reloads
 * the list from the database until onDestroy removes it. Banner and interstitial ads try the
 * Facebook network first and load the AdMob equivalent when it reports an error.
 */
package com.od.periscope;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConstants;
import com.android.volley.DefaultRetryPolicy;
import unnamed.DirectoryPicker;
import unnamed.ErrorReporter;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import unnamed.UrlUtils;
import unnamed.VideoDatabaseHelper;
import unnamed.VideoItem;
import unnamed.VideoListAdapter;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

public class MainActivity extends AppCompatActivity {

    LinearLayout adLayout;
    LinearLayout bannerContainer;
    TextView urlText;
    ListView downloadListView;
    ProgressDialog progressDialog;
    /**
     * Text last accepted from the clipboard as a link; checkClipboard ignores the same text when
     * it appears again, so one copied link is handled once.
     */
    String lastClipboardUrl;
    /**
     * Records whether the pending permission request came from the folder button (true) or from a
     * download (false), so onRequestPermissionsResult knows which action to resume.
     */
    boolean chooseFolderOnGrant;
    VideoDatabaseHelper downloadDatabase;
    VideoListAdapter videoListAdapter;
    ImageView pasteButton;
    ImageView folderButton;
    ImageView rateButton;
    Animation blinkAnimation;
    /**
     * Set by requestStoragePermission when storage is not granted and no rationale is due; after a
     * denial it selects the settings dialog over the plain toast.
     */
    boolean permissionDeniedForever;
    /**
     * Item being resolved for the current link: handleUrl creates it, the two network callbacks
     * fill it, and startDownload hands it over. It is null until the first link is handled.
     */
    VideoItem currentVideo;
    /**
     * Link from the latest intent or clipboard; checkAlreadyDownloaded looks it up as an origin,
     * and onResume compares it with lastClipboardUrl.
     */
    String currentUrl;
    /**
     * Created on the first request by whichever fetch method runs first and stopped in onDestroy.
     */
    private RequestQueue requestQueue;
    private InterstitialAd interstitialAd;
    private AdView adView;
    private com.facebook.ads.InterstitialAd facebookInterstitialAd;
    private com.facebook.ads.AdView facebookBannerAd;
    private String interstitialAdUnitId = "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID";
    private String admobAppId = "YOUR_ADMOB_APP_ID";
    private String bannerAdUnitId = "YOUR_ADMOB_BANNER_AD_UNIT_ID";

    /**
     * Request code passed to requestPermissions and matched by the first case in
     * onRequestPermissionsResult.
     */
    private final int permissionRequestCode = 125;

    /**
     * The string fields start empty rather than null, so lastClipboardUrl.equals in checkClipboard
     * works before any link has been seen.
     */
    public MainActivity() {
        this.currentUrl = "";
        this.chooseFolderOnGrant = false;
        this.lastClipboardUrl = "";
        // Refreshes the download list every second
        this.refreshRunnable = new Runnable() {
            @Override
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        List<VideoItem> videos = downloadDatabase.queryAll();
                        Log.d(AppConstants.logTag, "list size:" + videos.size());
                        ((VideoListAdapter) MainActivity.this.downloadListView.getAdapter()).setVideos(videos);
                    }
                });
                // The runnable reposts itself after each pass, so the refresh continues until
                // onDestroy calls removeCallbacks; each pass gives the adapter a new queryAll
                // result, which picks up state changes that OApplication writes as downloads
                // progress.
                downloadListView.postDelayed(this, 1000L);
            }
        };
    }

    /**
     * Returns "" rather than throwing when the key is absent, so callers can test isEmpty; for
     * example, a response without replay_url gives "" and fetchVideoUrl treats the broadcast as
     * live.
     */
    private String getJsonString(JSONObject object, String key) {
        String s = "";
        try {
            s = object.getString(key);
        } catch (JSONException ignored) {
        }
        return s;
    }

    /**
     * OK runs the given listener and Cancel only closes the dialog; showPermissionSettingsDialog
     * uses it to offer the settings screen.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(MainActivity.this).setMessage(message)
                          .setPositiveButton(getString(R.string.okk), listener)
                          .setNegativeButton(getString(R.string.cancel), null)
                          .create().show();
    }

    /**
     * Downloads the broadcast page as plain text and scrapes the broadcast id from it. On success
     * it continues in fetchVideoUrl; on a parse failure or a network error it hides the progress
     * dialog and shows the novideo message.
     */
    private void fetchBroadcastPage(String title, final String url, String text1, String text2) {
        if (requestQueue == null) {requestQueue = Volley.newRequestQueue(getApplicationContext());}
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The broadcast id follows "broadcast/" in the page source
                    String[] parts = response.split("broadcast/");
                    String id = parts[1].split("\"")[0];
                    // broadcastId is the value used for the API query in fetchVideoUrl and for
                    // duplicate checks through findByPcpId.
                    currentVideo.mediaId = id;
                    currentVideo.broadcastId = id;
                    currentVideo.periscopeUrl = url;
                    // username and tweetText start as the id. fetchVideoUrl overwrites them with
                    // the username from the API.
                    currentVideo.username = id;
                    currentVideo.tweetText = id;
                    fetchVideoUrl();

                } catch (Exception e) {
                    hideProgress();
                    Toast.makeText(getApplicationContext(), R.string.novideo, Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgress();
                ErrorReporter.report(error);
                Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.novideo), Toast.LENGTH_LONG).show();
            }
        }) {
        };
        // Both network requests carry the tag "download", which Volley's cancelAll(tag) would
        // match together.
        request.setTag("download");
        // Uses a 15 s timeout with one retry; with backoff multiplier 1.0, Volley adds 15000 * 1.0
        // to the timeout, so the retry waits up to 30 s.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
        requestQueue.add(request);
    }

    /**
     * Called only on API 23+, because both call sites check SDK_INT. If storage is already
     * granted, it goes straight to the folder picker or to startDownload. Otherwise it explains
     * the need in a dialog, requests the permission, and lets onRequestPermissionsResult resume
     * the chosen action.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestStoragePermission(VideoItem video, boolean chooseFolder) {
        List<String> messages = new ArrayList<>();
        List<String> permissions = new ArrayList<>();
        boolean needPrompt = false;
        // Stored before any prompt, because the grant result arrives later in a separate callback
        // that must know what to resume.
        chooseFolderOnGrant = chooseFolder;
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            messages.add(getString(R.string.storage));
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            needPrompt = true;
        }
        // shouldShowRequestPermissionRationale is false both after "don't ask again" and before
        // the first request, so this flag is set in either case. Nothing here clears it, so
        // onRequestPermissionsResult asks again after a denial.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionDeniedForever = true;
        }
        if (needPrompt) {
            // The message is the permission header followed by one line per missing permission;
            // with only storage checked, it has two lines.
            String message = getString(R.string.permission);
            message = message + "\n" + messages.get(0);
            for (int i = 1; i < messages.size(); i++) {
                message += "\n" + messages.get(i);
            }
            showMessageDialog(message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity.this.requestPermissions(permissions.toArray(new String[permissions.size()]), permissionRequestCode);
                    dialog.dismiss();
                }
            });
        } else {
            if (chooseFolder) {
                chooseSaveFolder("");
            } else {
                startDownload();
            }
        }
    }

    /**
     * Returns an empty object instead of null when the key is missing, so getJsonString on the
     * result yields "" for each field rather than failing.
     */
    private JSONObject getJsonObject(JSONObject object, String key) {
        JSONObject child = null;
        try {
            child = object.getJSONObject(key);
        } catch (JSONException ignored) {
            child = new JSONObject();
        }
        return child;
    }

    /**
     * Cancel only closes the dialog, so the permission is not requested and the pending action
     * does not continue.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this).setMessage(message)
                          .setPositiveButton(getString(R.string.okk), listener)
                          .setNegativeButton(getString(R.string.cancel), null)
                          .create().show();
    }

    /**
     * The chosen folder is stored under "videopath", the same key loadSavePath reads at start. It
     * also becomes AppConstants.saveFolder, which promptSaveName prefixes to file names.
     */
    private void chooseSaveFolder(String location) {
        // The picker opens at the root; the chosen path is saved to preferences and applied in
        // memory at once.
        new DirectoryPicker(this, new DirectoryPicker.DirectorySelectedListener() {
            @Override
            public void onSelected(String path) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = prefs.edit();
                Toast.makeText(getApplicationContext(), "File : " + path, Toast.LENGTH_LONG).show();
                editor.putString("videopath", path);
                // commit writes the preference synchronously; setting saveFolder as well means the
                // next promptSaveName uses the new folder without rereading preferences.
                editor.commit();
                AppConstants.saveFolder = path;
            }
        }).openRoot();
    }

    /**
     * Reads the text of the first clipboard item and treats it as a candidate link. Nothing
     * happens when there is no clip or the item has no text, and an invalid link only shows a
     * toast. A valid link that differs from the last one is recorded, displayed and, unless
     * already downloaded, handled.
     */
    private void checkClipboard() {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboardManager.hasPrimaryClip()) {
            CharSequence clipText = clipboardManager.getPrimaryClip().getItemAt(0).getText();
            String url = clipText != null ? clipText.toString() : null;
            if (url != null) {
                // The boolean result of trySetBaseUrl decides whether the text is accepted as a
                // link.
                boolean valid = UrlUtils.trySetBaseUrl(url);
                if (!valid) {
                    Toast.makeText(this, getString(R.string.noperiscolink), Toast.LENGTH_SHORT).show();
                } else {
                    // The same text as last time is ignored, so returning to the activity does not
                    // reprocess a link that is still on the clipboard.
                    if (lastClipboardUrl.equals(url)) {
                    } else {
                        lastClipboardUrl = url;
                        currentUrl = url;
                        showUrl(url);

                        // currentUrl was set to this link two lines above, so the duplicate check
                        // applies to it.
                        if (!checkAlreadyDownloaded()) {
                            loadBlinkAnimation();
                            // Overwrites the clipboard with the plain text "periscope", so the
                            // consumed link no longer sits there.
                            clipboardManager.setPrimaryClip(ClipData.newPlainText("periscope", "periscope"));
                            handleUrl(url);
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks the public access endpoint for the broadcast's stream addresses, sending any cookies
     * held for the page URL. On success it fills the stream, username and image fields and moves
     * on to promptSaveName; on failure it hides progress and shows a toast.
     */
    private void fetchVideoUrl() {
        String url = "https://api.periscope.tv/api/v2/accessVideoPublic?broadcast_id=" + currentVideo.broadcastId + "&replay_redirect=false";
        if (requestQueue == null) {requestQueue = Volley.newRequestQueue(getApplicationContext());}
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                currentVideo.hlsUrl = getJsonString(response, "hls_url");
                currentVideo.replayUrl = getJsonString(response, "replay_url");
                // Example: hls_url "a" with no replay_url leaves isReplay false and hlsUrl "a"; a
                // replay_url of "b" sets isReplay true and hlsUrl "b".
                if (currentVideo.replayUrl.isEmpty()) {
                    currentVideo.isReplay = false;
                } else {
                    currentVideo.isReplay = true;
                    currentVideo.hlsUrl = currentVideo.replayUrl;
                }
                JSONObject broadcast = getJsonObject(response, "broadcast");
                // Both fields replace the id placeholder set in fetchBroadcastPage; if the
                // response has no broadcast object, getJsonObject returns an empty one and both
                // become "".
                currentVideo.tweetText = getJsonString(broadcast, "username");
                currentVideo.username = getJsonString(broadcast, "username");
                currentVideo.imageUrl = getJsonString(broadcast, "image_url");
                promptSaveName();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgress();
                Toast.makeText(getApplicationContext(), "1 -2131492931", Toast.LENGTH_LONG).show();

            }
        }) {
            // Volley calls getHeaders when the request is sent, so the cookie lookup happens then;
            // addCookies also updates AppConstants.cookie, which startFfmpegDownload sends for
            // replay downloads.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                addCookies(headers, currentVideo.periscopeUrl);
                return headers;
            }
        };
        request.setTag("download");
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
        requestQueue.add(request);
    }

    /**
     * Stops with the alreadydownload toast if the broadcast id is already stored. Otherwise it
     * asks for a file name, builds the MP4 path under saveFolder and continues to
     * directStartDownload.
     */
    private void promptSaveName() {
        VideoDatabaseHelper dbh = new VideoDatabaseHelper(getApplicationContext());

        VideoItem already = dbh.findByPcpId(currentVideo.broadcastId);
        if (already != null) {
            Toast.makeText(MainActivity.this, getString(R.string.alreadydownload), Toast.LENGTH_SHORT).show();

            hideProgress();
            return;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("SAVE VIDEO NAME");
            final EditText nameInput = new EditText(this);
            nameInput.setGravity(4);
            builder.setView(nameInput);
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Example: with saveFolder /sdcard/Download and name clip, the path is
                    // /sdcard/Download/clip.mp4; if that file exists, a random 0 to 999 suffix is
                    // added, as in clip_417.mp4. An empty name gives saveFolder + "/.mp4".
                    currentVideo.outputPath = AppConstants.saveFolder + "/" + nameInput.getText() + ".mp4";
                    File f = new File(currentVideo.outputPath);
                    if (f.exists()) {
                        Random rand = new Random();
                        int intRand = rand.nextInt(1000);
                        currentVideo.outputPath = (AppConstants.saveFolder + "/" + nameInput.getText() + "_" + intRand + ".mp4");

                    }
                    directStartDownload();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Cancel hides the spinner shown by handleUrl; nothing is queued.
                    hideProgress();
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Ensures the app folder exists under Downloads, derives downloadUrl from the stream
     * addresses, and hands the item to the application object, which queues it.
     */
    private void startDownload() {
        hideProgress();
        OApplication.createFolder("/"+OApplication.appFolderName+"/");
        if (currentVideo.replayUrl.isEmpty()) {
            currentVideo.downloadUrl = currentVideo.hlsUrl.split("\\?t=")[0];
            currentVideo.downloadUrl = currentVideo.downloadUrl.replace("playlist.m3u8", "");
            currentVideo.isReplay = false;
        } else {
            // For replays, only the part before "?t=" is kept, e.g. .../replay.m3u8?t=abc becomes
            // .../replay.m3u8.
            currentVideo.downloadUrl = currentVideo.replayUrl.split("\\?t=")[0];
            currentVideo.isReplay = true;
        }
        ((OApplication) getApplicationContext()).setCurrentVideo(currentVideo);
    }

    /**
     * Below API 23, storage permission is granted at install, so the download starts directly.
     */
    private void directStartDownload() {
        if (Build.VERSION.SDK_INT >= 23) {
            requestStoragePermission(currentVideo, false);
        } else {
            startDownload();
        }
    }

    /**
     * Once the system no longer shows the request dialog, this dialog sends the user to the app's
     * settings page to grant storage by hand.
     */
    private void showPermissionSettingsDialog() {
        showConfirmDialog(getString(R.string.storage_rationale), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });
    }

    /**
     * Entry point for a new link. It shows the spinner and stops early if currentUrl is already
     * recorded as an origin. Both callers set currentUrl to the same link before calling.
     * Otherwise it starts a new VideoItem and, for a valid link, the page fetch.
     */
    public void handleUrl(String periscopeUrl) {
        showProgress();
        showUrl(periscopeUrl);
        Log.d(AppConstants.logTag, "url:" + periscopeUrl);
        if (checkAlreadyDownloaded()) {
            hideProgress();
            return;
        } else {
            // A new item for each link, so fields from the previous link do not carry over.
            currentVideo = new VideoItem();
            currentVideo.origin = periscopeUrl;
            boolean valid = UrlUtils.trySetBaseUrl(periscopeUrl);
            if (!valid) {
                Toast.makeText(this, getString(R.string.noperiscolink), Toast.LENGTH_SHORT).show();
                hideProgress();
            } else {
                fetchBroadcastPage("", periscopeUrl, "", "");
            }
        }
    }

    /**
     * Reads the cookies that the WebView CookieManager holds for url and adds them to the given
     * header map. It also writes them to AppConstants.requestHeaders, which is reset on each call.
     * AppConstants.cookie receives the raw string, which is null when there are no cookies, and
     * the maps then stay empty.
     */
    public void addCookies(Map<String, String> headers, String url) {
        String cookieString;
        AppConstants.requestHeaders = new HashMap<String, String>();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieString = cookieManager.getCookie(url);
        AppConstants.cookie = cookieString;
        if (cookieString != null) {
            headers.put("Cookie", cookieString);
            AppConstants.requestHeaders.put("Cookie", cookieString);
        }
    }

    /**
     * Opens the Periscope app if it is installed and does nothing otherwise; a link copied there
     * is picked up by checkClipboard in onResume when the user returns.
     */
    public void openPeriscopeApp() {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("tv.periscope.android");
        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launchIntent);//null pointer check in case package name was not found
        }
    }

    /**
     * Example: a 50-character link is shown as its first 40 characters plus "...", 43 characters
     * in all; links of up to 43 characters are shown whole.
     */
    public void showUrl(String url) {
        String displayUrl = url;
        if (url.length() > 43) {
            displayUrl = url.substring(0, 40) + "...";
        }
        urlText.setText(displayUrl);
    }

    /**
     * Fallback interstitial, loaded when the Facebook interstitial reports an error. It is shown
     * as soon as it loads, after the Facebook instance is destroyed; a load failure does nothing.
     */
    public void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(interstitialAdUnitId);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (facebookInterstitialAd != null) {
                    facebookInterstitialAd.destroy();
                }
                interstitialAd.show();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {

            }
        });
        AdRequest interstitialRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(interstitialRequest);
    }

    /**
     * Fallback banner, loaded when the Facebook banner reports an error. It destroys that banner
     * and loads an AdMob ad into the adView from the layout.
     */
    public void loadBannerAd() {
        if (facebookBannerAd != null) {facebookBannerAd.destroy();}
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Adds a 50 dp high Facebook banner to bannerContainer. On error it hides the container and
     * falls back to loadBannerAd; on success it hides adLayout.
     */
    public void loadFacebookBanner() {
        facebookBannerAd = new com.facebook.ads.AdView(this, "YOUR_FACEBOOK_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);

        bannerContainer.addView(facebookBannerAd);

        // Set the listener for the ad
        facebookBannerAd.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                bannerContainer.setVisibility(View.GONE);
                loadBannerAd();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                adLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });

        // Initiate a request to load an ad.
        facebookBannerAd.loadAd();
    }

    /**
     * Called 5 s after onCreate. The ad is shown as soon as it loads, and an error switches to
     * loadInterstitialAd.
     */
    public void loadFacebookInterstitial() {
        // Instantiate an InterstitialAd object.
        facebookInterstitialAd = new com.facebook.ads.InterstitialAd(this, "YOUR_FACEBOOK_INTERSTITIAL_PLACEMENT_ID");

        // Set a listener to get notified on changes or when the user interact with the ad.
        facebookInterstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                loadInterstitialAd();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Show the ad when it's loaded
                facebookInterstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        });


        // Initiate a request to load an ad.
        facebookInterstitialAd.loadAd();
    }

    /**
     * Each call creates a new indeterminate dialog, and progressDialog keeps only the latest one,
     * which hideProgress dismisses.
     */
    public void showProgress() {
        progressDialog = ProgressDialog.show(this, "", getString(R.string.videlist), true);
        progressDialog.show();
    }

    /**
     * Safe to call before any showProgress because of the null check; it also stops the blink
     * animation, so every early exit clears both indicators.
     */
    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog.cancel();
        }
        stopBlinkAnimation();
    }

    /**
     * Looks up currentUrl as an origin in the database; on a match it shows the alreadydownload
     * toast, clears the indicators and returns true so the caller stops.
     */
    public boolean checkAlreadyDownloaded() {
        VideoDatabaseHelper dbh = new VideoDatabaseHelper(getApplicationContext());
        VideoItem already = dbh.findByOrigin(currentUrl);
        if (already != null) {
            Toast.makeText(MainActivity.this, getString(R.string.alreadydownload), Toast.LENGTH_SHORT).show();

            hideProgress();
            stopBlinkAnimation();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only loads the animation; stopBlinkAnimation resets and cancels whichever instance was
     * loaded last.
     */
    public void loadBlinkAnimation() {
        blinkAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);
    }

    /**
     * Any exception from reset or cancel is caught here, so hideProgress continues past this call.
     */
    public void stopBlinkAnimation() {
        try {
            if (blinkAnimation != null) {
                blinkAnimation.reset();
                blinkAnimation.cancel();
            }
        } catch (Exception e) {

        }
    }

    /**
     * "no" marks that no folder was chosen yet, in which case the public Downloads directory is
     * used; otherwise the path saved by chooseSaveFolder is used.
     */
    public void loadSavePath() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String path = prefs.getString("videopath", "no");
        if (path.equals("no")) {
            AppConstants.saveFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        } else {
            AppConstants.saveFolder = path;
        }
    }

    /**
     * Assigned in the constructor and posted from onCreate; being final, the same instance is
     * passed to removeCallbacks in onDestroy.
     */
    final private Runnable refreshRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // loadSavePath must run before any link is handled, because promptSaveName builds paths
        // from saveFolder.
        MobileAds.initialize(this, admobAppId);
        adLayout = (LinearLayout) findViewById(R.id.adlayout_vdm);
        loadSavePath();
        bannerContainer = ((LinearLayout) findViewById(R.id.banner_container));
        loadFacebookBanner();
        pasteButton = (ImageView) findViewById(R.id.pastebutton);
        // Delays the first interstitial by 5000 ms after creation.
        pasteButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadFacebookInterstitial();
            }
        }, 5000);

        ImageView helpButton = (ImageView) findViewById(R.id.help);
        folderButton = (ImageView) findViewById(R.id.folder);
        urlText = (TextView) findViewById(R.id.urltext);
        rateButton = (ImageView) findViewById(R.id.ratemeapp);
        urlText.setText("");
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, Guide.class));
            }
        });
        downloadListView = (ListView) findViewById(R.id.dlistview);
        // The first list refresh runs 1 s after creation, and the runnable keeps rescheduling
        // itself from then on.
        downloadListView.postDelayed(refreshRunnable, 1000L);
        downloadDatabase = new VideoDatabaseHelper(MainActivity.this);
        videoListAdapter = new VideoListAdapter(getApplicationContext(), MainActivity.this, downloadDatabase.queryAll());
        downloadListView.setAdapter(videoListAdapter);
        downloadListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Queries the database again and takes the row at the clicked position, relying on
                // queryAll returning rows in the order the adapter shows.
                VideoItem item = downloadDatabase.queryAll().get(position);
                // Items still in progress are not opened, since their output file is still being
                // written.
                if (!item.state.equals(AppConstants.stateInProgress)) {
                    String filePath = item.outputPath;
                    File f = new File(filePath);
                    if (f.exists()) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.fromFile(f), "video/*");
                                startActivity(Intent.createChooser(intent, null));
                            }
                        }).start();
                    } else {
                        Toast.makeText(getApplicationContext(), "file not found", Toast.LENGTH_SHORT).show();

                    }
                }
            }
        });


        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPeriscopeApp();
            }
        });

        folderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On API 23+, the folder picker is reached through the permission check, with
                // chooseFolder set to true.
                if (Build.VERSION.SDK_INT >= 23) {
                    requestStoragePermission(currentVideo, true);
                } else {
                    chooseSaveFolder("");
                }
            }
        });

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent market_intent = new Intent(Intent.ACTION_VIEW);
                // Opens this app's store page through the market scheme.
                market_intent.setData(Uri.parse("market://details?id="+getPackageName()));
                market_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(market_intent);
            }
        });

        // An empty result means the activity was started without a shared link, so the clipboard
        // is checked instead.
        currentUrl = UrlUtils.extractUrl(getIntent());

        if (currentUrl.isEmpty()) {
            checkClipboard();
        } else {
            handleUrl(currentUrl);
        }
    }

    /**
     * Ends the refresh loop, releases both Facebook ads and stops the request queue's dispatchers.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (facebookBannerAd != null) {facebookBannerAd.destroy();}
        if (facebookInterstitialAd != null) {facebookInterstitialAd.destroy();}
        downloadListView.removeCallbacks(refreshRunnable);
        if (requestQueue != null) {requestQueue.stop();}
    }

    /**
     * A running activity that receives a new shared link handles it the same way onCreate does.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        currentUrl = UrlUtils.extractUrl(intent);
        if (currentUrl.isEmpty()) {
            checkClipboard();
        } else {
            handleUrl(currentUrl);
        }
    }

    /**
     * A grant resumes the action chosen in requestStoragePermission: the folder picker or
     * startDownload. A denial leads either to the settings dialog or to the cannotcontinue toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (chooseFolderOnGrant) {
                        chooseSaveFolder("");
                    } else {
                        startDownload();
                    }
                } else {
                    // Example: before the first request, the rationale is false, so the flag is
                    // set. If the user then denies once, the rationale becomes true and the toast
                    // appears. If the user picks don't ask again, it stays false and the settings
                    // dialog appears.
                    if (permissionDeniedForever && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showPermissionSettingsDialog();
                    } else {
                        Toast.makeText(this, getString(R.string.cannotcontinue), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            default:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDownload();
                } else {
                    if (permissionDeniedForever && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showPermissionSettingsDialog();
                    } else {
                        Toast.makeText(this, getString(R.string.cannotcontinue), Toast.LENGTH_LONG).show();
                    }
                }
        }
    }

    /**
     * Reads the clipboard when there is no intent link or the current link came from the
     * clipboard, so a link copied in another app is picked up on return. A different link from an
     * intent suppresses the check.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(AppConstants.logTag, "onresume");
        if (currentUrl.isEmpty() || currentUrl.equals(lastClipboardUrl)) {
            checkClipboard();
        }
    }

    @Override
    protected void onStart() {
        Log.d(AppConstants.logTag, "onStart");
        super.onStart();
    }

}
