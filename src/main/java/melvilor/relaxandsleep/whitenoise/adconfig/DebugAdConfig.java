/*
 * Keeps debug overrides for four ad placements (full-screen, banner, card, reward) in static
 * fields shared across the app. loadDebugConfig reads the debug switch and the four JSON-like
 * config strings from SharedPrefs, then rebuilds each placement's per-network enabled flags by
 * substring matching. saveDebugConfig writes the same fields back. The getters hand the strings to
 * the ad loaders, returning null for the "[]" default. Call loadDebugConfig before the getters so
 * they reflect saved prefs, and call saveDebugConfig after changing fields so the change survives
 * a restart.
 */
package melvilor.relaxandsleep.whitenoise.adconfig;

import android.content.Context;

import melvilor.relaxandsleep.whitenoise.util.SharedPrefs;
import melvilor.relaxandsleep.whitenoise.utils.log.Logger;

public class DebugAdConfig {

    //全屏广告
    public static String fullAdsConfig = "[]";
    /**
     * Names, key fragments and enabled flags are parallel arrays: index i in each refers to the
     * same network.
     */
    public static final String[] fullAdsNames = {"Admob", "Fan", "VK"};
    /**
     * A network counts as enabled only when this whole fragment appears literally in the config
     * string, quotes and separator included.
     */
    public static final String[] fullAdsKeys = {
            "\"a-i-h\", \"a-i-r\"",
            "\"f-i-h\"",
            "\"vk\"",
    };
    //0-AB, 1-FB, 2-VK
    public static boolean[] fullAdsEnabled = {false, false, false};

    //横幅
    public static String bannerAdsConfig = "[]";
    public static final String[] bannerAdsNames = {"Admob", "Fan", "VK"};
    public static final String[] bannerAdsKeys = {
            "\"a-n-h\", \"a-n-r\"",
            "\"f-n-h\"",
            "\"vk\"",
    };
    //0-ab, 1-fb, 2-vk
    public static boolean[] bannerAdsEnabled = {false, false, false};

    //原生广告
    public static String cardAdsConfig = "[]";
    public static final String[] cardAdsNames = {"Admob", "Fan", "VK"};
    public static final String[] cardAdsKeys = {
            "\"a-n-h\",\"a-n-r\"",
            "\"f-n-h\"",
            "\"vk\"",
    }; //0-ab, 1-fb, 2-vk
    public static boolean[] cardAdsEnabled = {false, false, false};

    //激励广告
    public static String rewardAdsConfig = "[]";
    public static final String[] rewardAdsNames = {"Admob", "Fan", "VK"};
    public static final String[] rewardAdsKeys = {
            "\"a-v-h\",\"a-v-r\"",
            "\"f-v-h\"",
            "\"vk\""
    };
    //0-ab, 1-fb, 2-vk
    public static boolean[] rewardAdsEnabled = {false, false, false};


    //调试广告模式，true开启
    public static boolean debugAdEnabled = false;

    public static void loadDebugConfig(Context context) {
        // When the switch is off the method returns early, so the config strings and flags keep
        // their current values (initially "[]" and all false).
        debugAdEnabled = SharedPrefs.getInstance(context).getBoolean("pref_key_is_debug_ad", false);
        if (!debugAdEnabled) {
            return;
        }
        fullAdsConfig = SharedPrefs.getInstance(context).getString("pref_key_config_full_ads", "[]");
        bannerAdsConfig = SharedPrefs.getInstance(context).getString("pref_key_config_banner_ads", "[]");
        cardAdsConfig = SharedPrefs.getInstance(context).getString("pref_key_config_card_ads", "[]");
        rewardAdsConfig = SharedPrefs.getInstance(context).getString("pref_key_config_reward_ads", "[]");
        // Each flag is recomputed rather than only set, so a network dropped from the config is
        // switched off again. Example: fullAdsConfig ["vk"] contains "\"vk\"" only, giving {false,
        // false, true}.
        for (int i = 0; i < fullAdsEnabled.length; i++) {
            if (fullAdsConfig.contains(fullAdsKeys[i])) {
                fullAdsEnabled[i] = true;
            } else {
                fullAdsEnabled[i] = false;
            }
        }
        for (int i = 0; i < bannerAdsEnabled.length; i++) {
            if (bannerAdsConfig.contains(bannerAdsKeys[i])) {
                bannerAdsEnabled[i] = true;
            } else {
                bannerAdsEnabled[i] = false;
            }
        }
        for (int i = 0; i < cardAdsEnabled.length; i++) {
            if (cardAdsConfig.contains(cardAdsKeys[i])) {
                cardAdsEnabled[i] = true;
            } else {
                cardAdsEnabled[i] = false;
            }
        }
        for (int i = 0; i < rewardAdsEnabled.length; i++) {
            if (rewardAdsConfig.contains(rewardAdsKeys[i])) {
                rewardAdsEnabled[i] = true;
            } else {
                rewardAdsEnabled[i] = false;
            }
        }
        Logger.debug("initDebugConfig = " + fullAdsConfig + "\n" + bannerAdsConfig + "\n" + cardAdsConfig + "\n" + rewardAdsConfig);
    }

    public static void saveDebugConfig(Context context) {
        SharedPrefs.getInstance(context).setBoolean("pref_key_is_debug_ad", debugAdEnabled);
        SharedPrefs.getInstance(context).setString("pref_key_config_full_ads", fullAdsConfig);
        SharedPrefs.getInstance(context).setString("pref_key_config_banner_ads", bannerAdsConfig);
        SharedPrefs.getInstance(context).setString("pref_key_config_card_ads", cardAdsConfig);
        SharedPrefs.getInstance(context).setString("pref_key_config_reward_ads", rewardAdsConfig);

        Logger.debug("saveDebugConfig = " + fullAdsConfig + "\n" + bannerAdsConfig + "\n" + cardAdsConfig + "\n" + rewardAdsConfig);
    }

    /**
     * The "[]" default maps to null so callers can tell that no override exists. An empty config
     * written as "[ ]" would not match and would be returned as is.
     */
    public static String getFullAdsConfig() {
        if (!"[]".equals(fullAdsConfig)) {
            return fullAdsConfig;
        } else {
            return null;
        }
    }

    public static String getRewardAdsConfig() {
        if (!"[]".equals(rewardAdsConfig)) {
            return rewardAdsConfig;
        } else {
            return null;
        }
    }

    public static String getCardAdsConfig() {
        if (!"[]".equals(cardAdsConfig)) {
            return cardAdsConfig;
        } else {
            return null;
        }
    }

    public static String getBannerAdsConfig() {
        if (!"[]".equals(bannerAdsConfig)) {
            return bannerAdsConfig;
        } else {
            return null;
        }
    }

}
