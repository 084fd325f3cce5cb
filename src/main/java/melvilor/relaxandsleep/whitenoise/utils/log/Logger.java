package melvilor.relaxandsleep.whitenoise.utils.log;

import android.util.Log;

/**
 * The app's log: every line goes to android.util.Log under one tag.
 */
public class Logger {

    /**
     * One tag for all lines, so filtering logcat by this tag shows the whole app log.
     */
    public static final String TAG = "WhiteNoise";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * Same as {@link #log(String)}; the flag is kept for the callers' signature.
     */
    public static void log(String msg, boolean show) {
        Log.d(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * Logged at error level, so it still shows when logcat is filtered to errors.
     */
    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
