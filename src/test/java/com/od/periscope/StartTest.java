package com.od.periscope;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import unnamed.AppConstants;
import unnamed.VideoDatabaseHelper;
import unnamed.VideoItem;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startMarksInterruptedRowsAndListsStoredRows() {
        OApplication app = (OApplication) RuntimeEnvironment.getApplication();
        VideoItem item = new VideoItem();
        item.broadcastId = "b1";
        item.tweetText = "alice";
        new VideoDatabaseHelper(app).insertVideo(item, "/x/a.mp4", AppConstants.stateInProgress);
        app.onCreate();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView list = activity.findViewById(R.id.dlistview);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(AppConstants.stateIncompleted, ((VideoItem) list.getAdapter().getItem(0)).state);
    }
}
