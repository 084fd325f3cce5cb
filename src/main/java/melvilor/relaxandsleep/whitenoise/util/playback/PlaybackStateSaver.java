/*
 * Stores the playing flag as one boolean in the app's SharedPrefs under a fixed key; each write
 * replaces the last.
 */
package melvilor.relaxandsleep.whitenoise.util.playback;

import android.content.Context;

import melvilor.relaxandsleep.whitenoise.util.SharedPrefs;

/**
 * Keeps whether sound is playing.
 */
public class PlaybackStateSaver {

    private static final String KEY_IS_PLAYING = "pref_key_is_playing";

    public static void savePlaying(Context context, boolean playing) {
        SharedPrefs.getInstance(context).setBoolean(KEY_IS_PLAYING, playing);
    }
}
