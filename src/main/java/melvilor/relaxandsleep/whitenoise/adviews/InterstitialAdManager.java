/*
 * Keeps one interstitial ad loader in a process-wide singleton. preload keeps an already loaded
 * ad. Otherwise it destroys the old loader and builds a new one from the full-screen config, with
 * a listener that forwards load and close events to the current BasicAdListener. Closing the ad
 * destroys the loader, so the next preload requests a fresh one. show asks the loader to display
 * and reports the outcome, or false when no loader exists. destroy also clears the listener, so
 * setListener must be called after it and before a preload whose events matter.
 */
package melvilor.relaxandsleep.whitenoise.adviews;

import android.app.Activity;
import android.content.Context;

import melvilor.relaxandsleep.whitenoise.adhelper.BasicAdListener;
import melvilor.relaxandsleep.whitenoise.adhelper.OnResultCallback;
import melvilor.relaxandsleep.whitenoise.adconfig.DebugAdConfig;
import melvilor.relaxandsleep.whitenoise.utils.log.Logger;

public class InterstitialAdManager {
    private static InterstitialAdManager instance;
    private com.obrobex.baseadlib.core.ads.InterstitialAd loader;
    private BasicAdListener listener;

    public static synchronized InterstitialAdManager getInstance() {
        if (instance == null) {
            instance = new InterstitialAdManager();
        }
        return instance;
    }

    public void setListener(BasicAdListener listener) {
        this.listener = listener;
    }

    public void show(Context context, final OnResultCallback callback) {
        if (loader != null) {
            loader.show(context, new com.obrobex.baseadlib.core.listener.ShowResultListener() {
                @Override
                public void onShowResult(boolean success) {
                    if (callback != null) {
                        callback.onResult(success);
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }

    public void preload(final Activity activity) {
        Logger.debug("preLoadAd");
        // The list is built even when the early return below then discards it.
        com.obrobex.baseadlib.core.AdRequestList adRequestList = new com.obrobex.baseadlib.core.AdRequestList();
        adRequestList.addAll(com.obrobex.config.AdConfig.getInterstitialAds(activity, DebugAdConfig.getFullAdsConfig()));
        // A loaded ad is kept as is, so repeated preloads don't waste it. A loader that exists but
        // hasn't loaded is replaced.
        if (loader != null && loader.isLoaded()) {
            return;
        }
        // destroy drops the listener too; the caller's listener stays for the new request.
        BasicAdListener callerListener = listener;
        destroy(activity);
        listener = callerListener;
        Logger.debug("adRequestList = " + adRequestList.size());
        adRequestList.setListener(new com.obrobex.baseadlib.core.listener.InterstitialAdListener() {
            @Override
            public void onAdLoadFailed(Context context, com.obrobex.baseadlib.core.AdError adError) {
                Logger.debug("onAdLoadFailed = " + adError);
            }

            @Override
            public void onAdLoaded(Context context) {
                Logger.debug("onAdLoad");
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }

            @Override
            public void onAdClicked(Context context) {

            }

            @Override
            public void onAdClosed(Context context) {
                // The listener is notified before destroy because destroy sets it to null.
                if (listener != null) {
                    listener.onAdClosed();
                }
                // After a close the manager holds no loader, and show reports false until the next
                // preload.
                destroy(activity);
            }
        });
        loader = new com.obrobex.baseadlib.core.ads.InterstitialAd(activity, adRequestList);
    }

    public void destroy(Activity activity) {
        if (loader != null) {
            loader.destroy(activity);
            loader = null;
        }
        listener = null;
    }

    /**
     * Unlike destroy, this leaves the loader and any loaded ad in place.
     */
    public void clearListener() {
        this.listener = null;
    }
}
