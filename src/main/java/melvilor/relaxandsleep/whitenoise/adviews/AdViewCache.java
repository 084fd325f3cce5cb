/*
 * Caches a single native ad view in a process-wide singleton so a screen can show an ad at once
 * without waiting for a load. preload starts at most one request at a time, skips subscribers, and
 * stores the view when the listener reports it. showInto moves the cached view into a given
 * layout, and detachView takes it out of whatever holds it. destroy releases the loader and clears
 * the singleton, so the next getInstance builds an empty cache.
 */
package melvilor.relaxandsleep.whitenoise.adviews;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import melvilor.relaxandsleep.whitenoise.adconfig.DebugAdConfig;
import melvilor.relaxandsleep.whitenoise.notification.MixManager;

public class AdViewCache {
    private static AdViewCache instance;
    private com.obrobex.baseadlib.core.ads.NativeAd nativeAd;
    private View adView;

    public static synchronized AdViewCache getInstance() {
        if (instance == null) {
            instance = new AdViewCache();
        }
        return instance;
    }

    /**
     * Guards against overlapping requests: set before the request starts and cleared by either
     * load callback.
     */
    private boolean loading = false;

    public synchronized void preload(Activity activity) {
        if (activity == null || loading) {
            return;
        }
        if (MixManager.getInstance(activity).hasSubscription()) {
            return;
        }
        loading = true;
        com.obrobex.baseadlib.core.AdRequestList requestList = new com.obrobex.baseadlib.core.AdRequestList(new com.obrobex.baseadlib.core.listener.NativeAdListener() {
            @Override
            public void onAdLoaded(Context context, View view) {
                loading = false;
                // A null view leaves any earlier cached view in place.
                if (view != null) {
                    adView = view;
                }
            }

            @Override
            public void onAdLoadFailed(Context context, com.obrobex.baseadlib.core.AdError adError) {
                loading = false;
            }

            @Override
            public void onAdClicked(Context context) {

            }
        });
        // The card config is passed as null when it is still "[]".
        requestList.addAll(com.obrobex.config.AdConfig.getExitNativeAds(activity, 2131492971, DebugAdConfig.getCardAdsConfig()));
        nativeAd = new com.obrobex.baseadlib.core.ads.NativeAd(activity, requestList);
    }

    public boolean showInto(Context context, ViewGroup adLayout) {
        if (MixManager.getInstance(context).hasSubscription()) {
            return false;
        }
        try {
            if (adView != null) {
                adLayout.removeAllViews();
                // A view can have only one parent, so it is taken out of its previous container
                // first. removeAllViews also clears any other children of that container.
                ViewGroup parent = (ViewGroup) adView.getParent();
                if (parent != null) {
                    parent.removeAllViews();
                }
                adLayout.addView(adView);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached with no cached view or when moving the view threw, so the caller knows nothing
        // was shown.
        return false;
    }

    public void detachView() {
        if (adView != null) {
            ViewGroup parent = (ViewGroup) adView.getParent();
            if (parent != null) {
                parent.removeAllViews();
            }
        }
    }

    public boolean hasView() {
        return adView != null;
    }

    public void destroy(Activity activity) {
        loading = false;
        if (nativeAd != null) {
            nativeAd.destroy(activity);
            nativeAd = null;
        }
        adView = null;
        // Clearing the static reference means a later getInstance returns a new cache. Code still
        // holding this object sees it empty.
        instance = null;
    }
}
