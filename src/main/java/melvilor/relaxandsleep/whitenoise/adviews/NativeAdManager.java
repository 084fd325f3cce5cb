/*
 * Caches one ad view, loaded through a BannerAd, in a process-wide singleton for screens that show
 * it in a LinearLayout. preload builds the loader once and returns while a view is cached or a
 * load is running. On success it stores the view and notifies the OnAdLoadedListener. showAd moves
 * the cached view into a container and returns true, or starts a preload and returns false.
 * destroy releases the loader, detaches its listener and clears the singleton, so the next
 * getInstance starts empty.
 */
package melvilor.relaxandsleep.whitenoise.adviews;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import melvilor.relaxandsleep.whitenoise.R;
import melvilor.relaxandsleep.whitenoise.adconfig.DebugAdConfig;
import melvilor.relaxandsleep.whitenoise.utils.log.Logger;

public class NativeAdManager {
    private static NativeAdManager instance;
    private com.obrobex.baseadlib.core.ads.BannerAd bannerLoader;
    private View adView;
    private com.obrobex.baseadlib.core.AdRequestList adRequestList;
    private boolean loading = false;
    private OnAdLoadedListener listener;

    public void preload(final Activity activity) {
        // A cached view is reused, not reloaded.
        if (this.adView != null) {
            return;
        }
        if (loading) {
            return;
        }
        // After a failed load the loader stays non-null, so later preloads start nothing new until
        // destroy clears it.
        if (bannerLoader == null) {
            loading = true;
            adRequestList = new com.obrobex.baseadlib.core.AdRequestList(new com.obrobex.baseadlib.core.listener.BannerAdListener() {
                @Override
                public void onAdLoaded(Context context, View view) {
                    Logger.debug("onAdLoad");
                    if (view != null) {
                        // loading is cleared only when a non-null view arrives.
                        adView = view;
                        loading = false;
                        if (listener != null) {
                            listener.onAdLoaded();
                        }
                    }
                }

                @Override
                public void onAdLoadFailed(Context context, com.obrobex.baseadlib.core.AdError adError) {
                    Logger.debug("onAdLoadFailed " + adError);
                    loading = false;
                }

                @Override
                public void onAdClicked(Context context) {
                }
            });
            // The same string resource is passed for both ad id arguments. The banner config
            // becomes null when it is still "[]".
            adRequestList.addAll(com.obrobex.config.AdConfig.getBannerAds(activity, R.string.screen_native_ad_id, R.string.screen_native_ad_id, DebugAdConfig.getBannerAdsConfig()));
            bannerLoader = new com.obrobex.baseadlib.core.ads.BannerAd(activity, adRequestList);
        }
        if (adRequestList == null) {
            Logger.debug("adRequestList == null");
            return;
        }
        Logger.debug("preLoadAd");
    }

    public static synchronized NativeAdManager getInstance() {
        if (instance == null) {
            instance = new NativeAdManager();
        }
        return instance;
    }


    public void setListener(OnAdLoadedListener listener) {
        this.listener = listener;
    }

    public boolean showAd(Activity activity, LinearLayout container) {
        if (activity == null) {
            Logger.debug("showAd false");
            return false;
        }

        if (adView == null) {
            preload(activity);
            // Returns false at once; the caller learns of the load only through the listener set
            // with setListener.
            return false;
        }

        // container must be non-null here. Unlike AdViewCache, only the ad view is taken from its
        // old parent, so the parent's other children stay.
        container.removeAllViews();
        ViewGroup parent = (ViewGroup) adView.getParent();
        if (parent != null) {
            parent.removeView(adView);
        }
        container.addView(adView);
        return true;
    }

    public interface OnAdLoadedListener {
        void onAdLoaded();
    }

    public void destroy(Activity activity) {
        adView = null;
        // Clears the singleton first. The rest still runs on this object, so its loader is
        // released even though getInstance will now return a new manager.
        instance = null;
        listener = null;
        if (bannerLoader != null) {
            bannerLoader.destroy(activity);
            bannerLoader = null;
        }
        if (adRequestList != null) {
            adRequestList.setListener(null);
            adRequestList = null;
        }
    }

}
