/*
 * Runs the download queue for the whole process: items handed in by setCurrentVideo become rows in
 * the video table, and FFmpeg copies each stream into an MP4 file. enqueueDownload inserts a row
 * in state new and, when FfmpegManager is idle, startNextQueuedDownload marks the first new row in
 * progress and calls startFfmpegDownload. Its success and failure callbacks set the row's final
 * state and start the next new row, so the queue drains one item at a time. currentState and
 * status broadcasts report progress and results. At process start, onCreate marks rows left in
 * progress as incompleted, since no download from this process is running yet.
 */
package com.od.periscope;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppConstants;
import unnamed.FfmpegCommandException;
import unnamed.FfmpegListener;
import unnamed.FfmpegLoadException;
import unnamed.FfmpegLoadListener;
import unnamed.FfmpegManager;
import unnamed.VideoDatabaseHelper;
import unnamed.VideoItem;

public class OApplication extends Application {

    /**
     * Folder created under the public Downloads directory by MainActivity.startDownload.
     */
    public static String appFolderName = "perosaver";
    /**
     * Latest FFmpeg progress message, or the finish or fail action once a run ends; being static,
     * it can be read without the instance.
     */
    public static String currentState;
    VideoDatabaseHelper databaseHelper;
    public List<String> pendingUrls;
    VideoItem currentVideo;

    /**
     * name is appended to the Downloads path, e.g. "/perosaver/" gives .../Download/perosaver/;
     * mkdir creates only the last level, and its result is ignored.
     */
    public static void createFolder(String name) {
        File direct = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + name);
        if (!direct.exists()) {
            direct.mkdir();
        }
    }

    // Escapes a value for use inside a single-quoted SQL literal
    private static String escapeSql(String value) {
        // Example: O'Brien becomes O''Brien; String.valueOf turns a null value into the text null.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Takes the first row in state new; if that row has no outputPath, it stays new and nothing
     * starts.
     */
    private void startNextQueuedDownload() {
        List<VideoItem> queuedVideos = databaseHelper.queryVideos("select * from video where state='" + AppConstants.stateNew + "'");
        if (!queuedVideos.isEmpty()) {
            VideoItem item = queuedVideos.get(0);
            if (item.outputPath != null) {
                // The row is marked in progress before the run starts, so the next call's select
                // no longer returns it.
                databaseHelper.executeSql("update video set state='" + AppConstants.stateInProgress + "' where pcp_id='" + escapeSql(item.broadcastId) + "'");
                startFfmpegDownload(item);
            }
        }
    }

    /**
     * A broadcast already in the table is not inserted again. When FFmpeg is idle, the first new
     * row is started, which may be an earlier queued item rather than this one. When FFmpeg is
     * busy, a toast says queued or in progress and the finish action is broadcast.
     */
    private void enqueueDownload(VideoItem video) {
        VideoItem existingDownload = databaseHelper.findByPcpId(video.broadcastId);
        if (existingDownload == null) {
            databaseHelper.insertVideo(video, video.outputPath, AppConstants.stateNew);
        }
        if (!FfmpegManager.getInstance(this).isBusy()) {
            startNextQueuedDownload();
        } else {
            if (existingDownload == null) {
                Toast.makeText(this, getString(R.string.queued), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, getString(R.string.inprogress), Toast.LENGTH_LONG).show();
            }
            // The action given to the constructor is replaced on the next line, so receivers see
            // finishAction.
            Intent intent = new Intent(AppConstants.statusAction);
            intent.setAction(AppConstants.finishAction);
            sendBroadcast(intent);
        }
    }

    /**
     * Rows in progress when the process starts belong to an earlier process, so they become
     * incompleted.
     */
    public void resetDownloadingStates() {
        databaseHelper.executeSql("update video set state='" + AppConstants.stateIncompleted + "' where state='" + AppConstants.stateInProgress + "'");
    }

    /**
     * Loads the FFmpeg binary, builds a copy command for the stream and runs it, with callbacks
     * that update the row and start the next queued item.
     */
    public void startFfmpegDownload(final VideoItem video) {
        final FfmpegManager ffmpeg = FfmpegManager.getInstance(this);
        try {
            ffmpeg.load(new FfmpegLoadListener() {

                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure() {

                }

                @Override
                public void onFinish() {

                }
            });
        } catch (FfmpegLoadException e) {
        }

        String url;
        String headersString;
        // Replays read downloadUrl and send the cookie that addCookies captured; live streams read
        // hlsUrl and send only the User-Agent. Each header line ends with \r\n, as FFmpeg's
        // -headers option expects.
        if (video.isReplay) {
            url = video.downloadUrl;
            headersString = "User-Agent:Mozilla/5.0 (Windows NT 6.1; WOW64; rv:40.0) Gecko/20100101 Firefox/40.0\r\nCookie:" + AppConstants.cookie + "\r\n";
        } else {
            url = video.hlsUrl;
            headersString = "User-Agent:Mozilla/5.0 (Windows NT 6.1; WOW64; rv:40.0) Gecko/20100101 Firefox/40.0\r\n";
        }
        // -c copy keeps the streams without re-encoding, and the aac_adtstoasc filter converts
        // ADTS AAC audio for the MP4 container named last.
        String[] cmd = {"-headers", headersString, "-i", url, "-c", "copy", "-bsf:a", "aac_adtstoasc", video.outputPath};

        try {
            ffmpeg.execute(cmd, new FfmpegListener() {

                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(String message) {
                    // The row becomes completed, then the next queued row starts, if there is one.
                    databaseHelper.executeSql("update video set state='" + AppConstants.stateCompleted + "' where pcp_id='" + escapeSql(video.broadcastId) + "'");
                    startNextQueuedDownload();
                }

                @Override
                public void onFinish() {
                    // The finish action is broadcast whenever a run ends, so listeners can
                    // refresh.
                    currentState = AppConstants.finishAction;
                    Intent intent = new Intent(AppConstants.statusAction);
                    intent.setAction(AppConstants.finishAction);
                    sendBroadcast(intent);
                }

                @Override
                public void onProgress(String message) {
                    // Stores each progress message unchanged for readers of currentState.
                    currentState = message;
                }

                @Override
                public void onFailure(String message) {
                    // The row becomes failed and the queue moves on before the fail action is
                    // broadcast.
                    databaseHelper.executeSql("update video set state='" + AppConstants.stateFailed + "' where pcp_id='" + escapeSql(video.broadcastId) + "'");
                    startNextQueuedDownload();
                    currentState = AppConstants.failAction;
                    Intent intent = new Intent(AppConstants.statusAction);
                    intent.setAction(AppConstants.failAction);
                    sendBroadcast(intent);
                }

            });
        } catch (FfmpegCommandException e) {
            // A rejected command never runs, so its row is marked failed and the fail action sent.
            databaseHelper.getWritableDatabase().execSQL("update video set state=? where pcp_id=?", new Object[]{AppConstants.stateFailed, video.broadcastId});
            currentState = AppConstants.failAction;
            Intent intent = new Intent(AppConstants.statusAction);
            intent.setAction(AppConstants.failAction);
            sendBroadcast(intent);
        }
    }

    /**
     * Called by MainActivity.startDownload; keeps the item as the current one and queues it.
     */
    public void setCurrentVideo(VideoItem item) {
        currentVideo = item;
        enqueueDownload(item);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        pendingUrls = new ArrayList<>();
        databaseHelper = new VideoDatabaseHelper(this);
        // Runs after databaseHelper is created, which this update needs.
        resetDownloadingStates();
    }
}
