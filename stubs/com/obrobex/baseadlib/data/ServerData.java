// Stand-in for the ad mediation library's remote app config: answers from the app's
// SharedPreferences file "sleep_sound_prefs" (the one util.SharedPrefs uses) instead of a server.
// Keys: getConfig reads the config key itself (String, the given default when unset);
// getExtendsData reads "server_extends_data" (String JSON object, "" when unset); reachedLimit
// reads "ad_click_count_" + package name (int, written by util.AdTracker, 0 when unset).
package com.obrobex.baseadlib.data;

import android.content.Context;
import android.content.SharedPreferences;

public class ServerData {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("sleep_sound_prefs", Context.MODE_PRIVATE);
    }

    public static String getConfig(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static String getExtendsData(Context context) {
        return prefs(context).getString("server_extends_data", "");
    }

    /** True once the clicks AdTracker counted for this package have reached the limit. */
    public static boolean reachedLimit(Context context, String packageName, int limit) {
        return prefs(context).getInt("ad_click_count_" + packageName, 0) >= limit;
    }
}
