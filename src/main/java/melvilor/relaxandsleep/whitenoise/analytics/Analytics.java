/*
 * Turns app events into log lines through Logger. Each method builds one string from a fixed
 * prefix and its arguments and writes it in a single synchronous call. logError writes at error
 * level and all other methods write with Logger.log. Nothing is kept between calls.
 */
package melvilor.relaxandsleep.whitenoise.analytics;

import android.content.Context;

import melvilor.relaxandsleep.whitenoise.base.data.model.MixSound;
import melvilor.relaxandsleep.whitenoise.utils.log.Logger;

/**
 * App events. Each one is written as a single {@link Logger} line: the event and its values.
 */
public class Analytics {

    public static void logEvent(Context context, String event) {
        Logger.log("event " + event);
    }

    public static void logEvent(Context context, int event) {
        Logger.log("event " + event);
    }

    public static void logEvent(Context context, String event, String value) {
        Logger.log("event " + event + ": " + value);
    }

    /**
     * The argument order is value then event, the reverse of the three-argument logEvent, but the
     * line reads the same; e.g. value 3 and event "rate" give "event rate: 3".
     */
    public static void logEventWithValue(Context context, int value, String event) {
        Logger.log("event " + event + ": " + value);
    }

    public static void logMixClick(Context context, MixSound mix) {
        // The mix must not be null; its id and name follow the prefix, e.g. id 5 gives "event mix
        // click: 5 " and then the name.
        Logger.log("event mix click: " + mix.getId() + " " + mix.getName());
    }

    public static void logAdEvent(Context context, String event) {
        Logger.log("ad event " + event);
    }

    public static void logAction(Context context, String action) {
        Logger.log("action " + action);
    }

    public static void logError(Context context, String error) {
        // The only method here that writes at error level.
        Logger.error("error event " + error);
    }

    public static void trackBedRemind(Context context) {
        Logger.log("event bed remind shown");
    }

    public static void trackMusicInactive(Context context) {
        Logger.log("event music inactive");
    }

    public static void logFirebaseDownloadShow(Context context, String source) {
        Logger.log("event download page shown: source " + source);
    }

    public static void logFirebaseDownload(Context context, String event) {
        Logger.log("event download: " + event);
    }

    /**
     * Both numbers are written raw, e.g. level 2 from 1 gives "event module download page shown:
     * level 2 from 1".
     */
    public static void logDownloadPageShow(Context context, int level, int from) {
        Logger.log("event module download page shown: level " + level + " from " + from);
    }

    public static void logDownloadClick(Context context, int level) {
        Logger.log("event module download click: level " + level);
    }

    public static void logDownloadCancel(Context context, int level) {
        Logger.log("event module download cancel: level " + level);
    }

    public static void logDownloadFail(Context context, int level, String reason) {
        Logger.log("event module download fail: level " + level + " " + reason);
    }

    public static void logDownloadConfirm(Context context, int level) {
        Logger.log("event module download confirm: level " + level);
    }

    public static void logDownloadSuccess(Context context, int level) {
        Logger.log("event module download success: level " + level);
    }

    /**
     * The duration is written in milliseconds with an " ms" suffix, e.g. level 3 and 1500 give
     * "event module download duration: level 3 1500 ms".
     */
    public static void logDownloadDuration(Context context, int level, long millis) {
        Logger.log("event module download duration: level " + level + " " + millis + " ms");
    }

    public static void logDownloadPending(Context context, int level) {
        Logger.log("event module download pending: level " + level);
    }

    /**
     * Same form as logDownloadDuration, but for the time spent on the download page.
     */
    public static void logPageDuration(Context context, int level, long millis) {
        Logger.log("event module download page duration: level " + level + " " + millis + " ms");
    }
}
