// Stand-in for the ad mediation library's click tracker: counts the clicks on an app's ad in the
// app's SharedPreferences file "sleep_sound_prefs" under "ad_click_count_" + package name, the
// count data.ServerData.reachedLimit reads. Counting stops at the given limit.
package com.obrobex.baseadlib.util;

import android.content.Context;
import android.content.SharedPreferences;

public class AdTracker {

    public static void track(Context context, String packageName, int limit) {
        SharedPreferences prefs = context.getSharedPreferences("sleep_sound_prefs", Context.MODE_PRIVATE);
        String key = "ad_click_count_" + packageName;
        int count = prefs.getInt(key, 0);
        if (count < limit) {
            prefs.edit().putInt(key, count + 1).apply();
        }
    }
}
