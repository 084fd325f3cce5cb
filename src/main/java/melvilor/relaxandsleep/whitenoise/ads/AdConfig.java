/*
 * Holds ad settings read from server config and from a JSON extends payload in static fields, and
 * picks a random promoted app from a JSON array. loadConfig re-reads show_rate, the exit ad type
 * and the mix player flag on every call, passing the last two to MixManager. It parses the extends
 * payload only until a non-empty one has been seen. getInstance creates the singleton and runs
 * loadConfig on its first call only. Splash and exit settings are read through instance getters,
 * while feature ads go through static methods.
 */
package melvilor.relaxandsleep.whitenoise.ads;

import android.content.Context;
import android.text.TextUtils;

import com.obrobex.baseadlib.data.ServerData;
import com.obrobex.zjad.AppAd;
import com.obrobex.zjad.ZjadUnitIds;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melvilor.relaxandsleep.whitenoise.notification.MixManager;
import melvilor.relaxandsleep.whitenoise.utils.log.Logger;

public class AdConfig {

    /**
     * Created lazily by getInstance; the instance keeps no state of its own, since every setting
     * is static.
     */
    private static AdConfig instance;

    /**
     * Raw JSON array text from the "feature_ad" key; while it is null or empty, pickFeatureAd
     * returns null.
     */
    private static String featureAd;
    private static int featureAdPosition = 4;

    /**
     * These defaults stay in effect whenever the extends payload lacks a key or fails to parse
     * before reaching it.
     */
    private static int splashShowTime = 4000;
    private static int splashShowAdRate = 50;
    private static int splashShowAdInterval = 10;
    private static int exitAppShowAdInterval = 8;

    /**
     * Set to 1 only when the server value is exactly "1"; anything else, including the default
     * "0", gives 0.
     */
    private static int showRate;

    private static boolean configLoaded;

    public static AdConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AdConfig();
            AdConfig.loadConfig(context);
        }

        return instance;
    }

    public static void loadConfig(Context context) {
        String show_rate = ServerData.getConfig(context, "show_rate", "0");
        if ("1".equals(show_rate)) {
            AdConfig.showRate = 1;
        } else {
            AdConfig.showRate = 0;
        }
        // Values other than "full" or "card" leave the current exit ad mode as it was.
        String exit_ad_type = ServerData.getConfig(context, "exit_ad_type", "full");
        // 1: full-screen exit ad, 2: card exit ad
        if ("full".equals(exit_ad_type)) {
            MixManager.getInstance(context).setExitAdMode(1);
        } else if ("card".equals(exit_ad_type)) {
            MixManager.getInstance(context).setExitAdMode(2);
        }

        // Values other than "true" or "false" leave the mix player flag unchanged, though the raw
        // value is still logged.
        String showMixPlayer = ServerData.getConfig(context, "show_mix_player", "false");
        if ("true".equals(showMixPlayer)) {
            MixManager.getInstance(context).setShowMixPlayer(true);
        } else if ("false".equals(showMixPlayer)) {
            MixManager.getInstance(context).setShowMixPlayer(false);
        }
        Logger.log("showMixPlayer = " + showMixPlayer);

        // The keys above are re-read on each call; the parsing below runs only until a non-empty
        // payload has been handled.
        if (configLoaded) {
            return;
        }
        String extendsData = ServerData.getExtendsData(context);
        if (!TextUtils.isEmpty(extendsData)) {
            // Set before parsing, so a payload that throws is not retried later, and fields
            // assigned before the exception keep their new values.
            configLoaded = true;
            try {
                JSONObject jsonObject = new JSONObject(extendsData);
                // Each nested key is optional, but a non-integer value makes getInt throw, which
                // skips every key after it, including feature_ad.
                if (jsonObject.has("full_screen_ad_config")) {
                    JSONObject full_screen_ad_config = jsonObject.getJSONObject("full_screen_ad_config");
                    if (full_screen_ad_config.has("splash_show_time")) {
                        splashShowTime = full_screen_ad_config.getInt("splash_show_time");
                    }
                    if (full_screen_ad_config.has("splash_show_ad_rate")) {
                        splashShowAdRate = full_screen_ad_config.getInt("splash_show_ad_rate");
                    }
                    if (full_screen_ad_config.has("splash_show_ad_interval")) {
                        splashShowAdInterval = full_screen_ad_config.getInt("splash_show_ad_interval");
                    }
                    if (full_screen_ad_config.has("exit_app_show_ad_interval")) {
                        exitAppShowAdInterval = full_screen_ad_config.getInt("exit_app_show_ad_interval");
                    }
                }

                if (jsonObject.has("feature_ad")) {
                    featureAd = jsonObject.getString("feature_ad");
                }
                if (jsonObject.has("feature_ad_position")) {
                    featureAdPosition = jsonObject.getInt("feature_ad_position");
                }

                Logger.log("ServerData.getExtendsData = " + jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                // Reads the payload again to log its raw text next to the error.
                Logger.log("JSONException = " + e.toString() + " " +
                        ServerData.getExtendsData(context));
            }

        }
    }

    public static int getFeatureAdPosition() {
        return featureAdPosition;
    }

    public int getSplashShowAdRate() {
        return splashShowAdRate;
    }

    public int getSplashShowTime() {
        return splashShowTime;
    }

    public int getSplashShowAdInterval() {
        return splashShowAdInterval;
    }

    public boolean isShowRate() {
        // True for any nonzero value, which loadConfig only ever sets to 1.
        return showRate != 0;
    }

    public static AppAd pickFeatureAd(Context context) {
        if (TextUtils.isEmpty(featureAd)) {
            return null;
        } else {
            return pickRandomAd(context, featureAd);
        }
    }

    /**
     * Applies the same filter as pickRandomAd: the app must not be installed and must not have
     * reached the limit check with threshold 3.
     */
    public static boolean isValidAd(Context context, AppAd app) {
        return !ZjadUnitIds.isAppInstalled(context, app.packageName)
                && !ServerData.reachedLimit(context,
                app.packageName, 3);
    }

    /**
     * Picks a random app ad from the given JSON array, skipping apps that are
     * installed or over their limit.
     */
    public static AppAd pickRandomAd(Context context, String featureAdJson) {
        // Candidates that pass the install and limit filter.
        ArrayList<AppAd> appAdList = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(featureAdJson);
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                // A missing "package" key gives an empty name, which still goes through the same
                // filter.
                String pckName = jsonObject.optString("package", "");
                if (!ZjadUnitIds.isAppInstalled(context, pckName)
                        && !ServerData.reachedLimit(context,
                        pckName, 3)) {
                    AppAd appAd = new AppAd();
                    appAd.packageName = pckName;
                    appAd.marketUrl = jsonObject.optString("market_url", "");
                    appAd.appName = jsonObject.optString("app_name", "");
                    appAd.appDes = jsonObject.optString("app_des", "");
                    appAd.appIcon = jsonObject.optString("app_icon", "");
                    appAd.action = jsonObject.optString("action", "");
                    appAdList.add(appAd);
                }
            }
        } catch (JSONException e) {
            // If parsing fails partway, the entries already collected are kept, so a pick may
            // still come from earlier elements; text that is not an array yields no candidates.
            e.printStackTrace();
        }

        if (appAdList.size() > 0) {
            Random random = new Random();
            // Uniform pick: with 3 candidates, nextInt(3) returns 0, 1 or 2.
            int index = random.nextInt(appAdList.size());
            return appAdList.get(index);
        } else {
            return null;
        }
    }

    public int getExitAppShowAdInterval() {
        return exitAppShowAdInterval;
    }
}
