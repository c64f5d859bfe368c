package core;

import android.util.Log;

/**
 * Records the app's usage events in the log.
 */
public class Analytics {

    private static final String TAG = "Analytics";

    public void logEvent(String event, String value) {
        // This logs at info level as "event: value". A null value logs as "null".
        Log.i(TAG, event + ": " + value);
    }
}
