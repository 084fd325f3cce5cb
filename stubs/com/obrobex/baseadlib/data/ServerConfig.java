// Stand-in for the ad mediation library's remote ad config: answers from the app's
// SharedPreferences file "sleep_sound_prefs" (the one util.SharedPrefs uses) instead of a server.
// Keys: "server_region" (int, 0 when unset); per ad position key P, the String keys
// "server_banner_config_P", "server_native_config_P", "server_interstitial_config_P",
// "server_video_config_P" (JSON arrays of source codes) and "server_no_click_area_P";
// each String is "" when unset, so the default source list is kept.
package com.obrobex.baseadlib.data;

import android.content.Context;
import android.content.SharedPreferences;

public class ServerConfig {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("sleep_sound_prefs", Context.MODE_PRIVATE);
    }

    public static int getRegion(Context context) {
        return prefs(context).getInt("server_region", 0);
    }

    public static String getNoClickArea(Context context, String positionKey) {
        return prefs(context).getString("server_no_click_area_" + positionKey, "");
    }

    public static String getBannerConfig(Context context, String positionKey) {
        return prefs(context).getString("server_banner_config_" + positionKey, "");
    }

    public static String getNativeConfig(Context context, String positionKey) {
        return prefs(context).getString("server_native_config_" + positionKey, "");
    }

    public static String getInterstitialConfig(Context context, String positionKey) {
        return prefs(context).getString("server_interstitial_config_" + positionKey, "");
    }

    public static String getVideoConfig(Context context, String positionKey) {
        return prefs(context).getString("server_video_config_" + positionKey, "");
    }
}
