/*
 * Handles work requests on the IntentService worker thread, one intent at a time. onHandleIntent
 * picks a handler by the intent's action string and passes it the two string extras read from the
 * intent.
 */
package com.od.periscope;

import android.app.IntentService;
import android.content.Intent;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class DownloadService extends IntentService {
    public DownloadService() {
        // The name given to the superclass becomes the name of the worker thread that runs
        // onHandleIntent.
        super("DownloadService");
    }

    private void handleFoo(String param1, String param2) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private void handleBaz(String param1, String param2) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, so no handler is reached.
        if (intent != null) {
            final String action = intent.getAction();
            // The literal is compared against the action, so a null action just matches nothing,
            // and any unknown action is dropped without error.
            if ("com.ozda.periscosaver.action.FOO".equals(action)) {
                // getStringExtra returns null for a missing extra, and that null is passed on to
                // the handler unchanged.
                final String param1 = intent.getStringExtra("com.ozda.periscosaver.extra.PARAM1");
                final String param2 = intent.getStringExtra("com.ozda.periscosaver.extra.PARAM2");
                handleFoo(param1, param2);
            } else if ("com.ozda.periscosaver.action.BAZ".equals(action)) {
                final String param1 = intent.getStringExtra("com.ozda.periscosaver.extra.PARAM1");
                final String param2 = intent.getStringExtra("com.ozda.periscosaver.extra.PARAM2");
                handleBaz(param1, param2);
            }
        }
    }
}
