/*
 * Lazily creates a process-wide holder for at most one AppOpenAd. popAd returns the held ad and
 * clears the slot, so repeated calls never return the same ad twice.
 */
package com.obrobex.admob;

import com.google.android.gms.ads.appopen.AppOpenAd;

public class AppOpenAdCache {
    private static AppOpenAdCache instance;
    private AppOpenAd appOpenAd = null;

    private AppOpenAdCache() {

    }

    public static synchronized AppOpenAdCache getInstance() {
        if(instance == null){
            instance = new AppOpenAdCache();
        }
        return instance;
    }

    public AppOpenAd popAd(){
        AppOpenAd temp = appOpenAd;
        appOpenAd = null;
        return temp;
    }

}
