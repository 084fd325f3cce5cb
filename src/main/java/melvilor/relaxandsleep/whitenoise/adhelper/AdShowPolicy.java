/*
 * Decides whether the splash and exit ads may show, using a first-open flag, the last show time of
 * each ad, and intervals and a rate from AdConfig. The three values are read from SharedPrefs
 * once, when getInstance first builds the object, and each setter writes memory and prefs together
 * so both stay in step. When either debug flag is on, both checks return true at once.
 */
package melvilor.relaxandsleep.whitenoise.adhelper;

import android.content.Context;

import melvilor.relaxandsleep.whitenoise.ads.AdConfig;
import melvilor.relaxandsleep.whitenoise.adconfig.DebugAdConfig;
import melvilor.relaxandsleep.whitenoise.debug.DebugConfig;
import melvilor.relaxandsleep.whitenoise.util.SharedPrefs;
import melvilor.relaxandsleep.whitenoise.utils.log.Logger;

public class AdShowPolicy {
    private static AdShowPolicy instance;
    private boolean firstOpen = true;
    /**
     * Epoch milliseconds; 0 means never shown, which makes any interval count as already passed.
     */
    private long splashAdShowTime = 0;
    private long exitAdShowTime = 0;


    /**
     * The context is used only on the first call, to load stored state; later calls ignore it.
     */
    public static AdShowPolicy getInstance(Context context) {
        if(instance == null){
            instance = new AdShowPolicy();
            instance.loadTimes(context);
        }
        return instance;
    }

    private void loadTimes(Context context) {
        this.splashAdShowTime = SharedPrefs.getInstance(context).getLong("pref_key_splash_ad_show_time", 0L);
        this.exitAdShowTime = SharedPrefs.getInstance(context).getLong("pref_key_exit_ad_show_time", 0L);
        this.firstOpen = SharedPrefs.getInstance(context).getBoolean("pref_key_is_first_open_app", true);
    }


    public boolean shouldShowExitAd(Context context){
        if(!DebugAdConfig.debugAdEnabled && !DebugConfig.enabled) {
            // A first-open session never gets the exit ad, whatever the interval.
            if (firstOpen) {
                return false;
            }

            // an interval of 999999 switches the exit ad off
            if(AdConfig.getInstance(context).getExitAppShowAdInterval()==999999){
                return false;
            }

            long current = System.currentTimeMillis();
            // The interval is in hours; for example 8 gives 8*3600*1000 = 28,800,000 ms.
            if (current - exitAdShowTime < 1000L *60 * 60 * AdConfig.getInstance(context).getExitAppShowAdInterval()) {
                Logger.log("8h no ad " + AdConfig.getInstance(context).getExitAppShowAdInterval());
                return false;
            }
            Logger.log("show exit ad");
        }
        return true;
    }


    public boolean shouldShowSplashAd(Context context){
        if(!DebugAdConfig.debugAdEnabled && !DebugConfig.enabled){
            if(firstOpen){
                Logger.log("first open no ad");
                return false;
            }
            long current = System.currentTimeMillis();
            // The splash interval is in minutes: with 10, a show at time T blocks splash ads until
            // T plus 600,000 ms.
            if(current - splashAdShowTime < 1000L * 60 * AdConfig.getInstance(context).getSplashShowAdInterval()){
                Logger.log("10min no ad " + AdConfig.getInstance(context).getSplashShowAdInterval());
                return false;
            }


            // Reached only after the first-open and interval checks pass; the rate then decides by
            // chance.
            int chance = AdConfig.getInstance(context).getSplashShowAdRate();
            // Draws 0..99 and shows only when it is below chance, so chance 100 always shows and
            // chance 0 never does.
            int random = (int)(Math.random() * 100);
            Logger.log("random = " + random + "  chance = " + chance );
            if(random >= chance){
                Logger.log("chance no ad " + " cur=" + (current % 100) + " chance=" + chance);
                return false;
            }
            Logger.log("show splash ad");
        }
        return true;
    }

    /**
     * Takes epoch milliseconds, the unit shouldShowExitAd subtracts from System.currentTimeMillis.
     */
    public void setExitAdShowTime(Context context, long exitAdShowTime) {
        this.exitAdShowTime = exitAdShowTime;
        SharedPrefs.getInstance(context).setLong("pref_key_exit_ad_show_time", exitAdShowTime);
    }

    public void setFirstOpen(Context context, boolean firstOpen) {
        // Skips the prefs write when the value is unchanged.
        if (firstOpen == this.firstOpen) return;
        this.firstOpen = firstOpen;
        SharedPrefs.getInstance(context).setBoolean("pref_key_is_first_open_app", firstOpen);
    }

    public void setSplashAdShowTime(Context context, long splashAdShowTime) {
        this.splashAdShowTime = splashAdShowTime;
        SharedPrefs.getInstance(context).setLong("pref_key_splash_ad_show_time", splashAdShowTime);
    }
}
