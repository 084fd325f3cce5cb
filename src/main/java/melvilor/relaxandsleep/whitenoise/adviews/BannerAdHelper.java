/*
 * Shows a banner ad inside a given LinearLayout for non-subscribers. show builds the banner loader
 * once per helper, then resumes it. The listener places each loaded view into the container and
 * makes the container visible if it was GONE. onPause and destroy are meant to follow the host's
 * lifecycle, and destroy detaches the listener so late callbacks no longer touch the container.
 */
package melvilor.relaxandsleep.whitenoise.adviews;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import melvilor.relaxandsleep.whitenoise.adconfig.DebugAdConfig;
import melvilor.relaxandsleep.whitenoise.notification.MixManager;

public class BannerAdHelper {
    private com.obrobex.baseadlib.core.ads.BannerAd bannerAd;
    private com.obrobex.baseadlib.core.AdRequestList adRequestList;

    private void initBannerAd(final Activity activity, final LinearLayout container) {
        if (container == null) {
            return;
        }
        // The loader and its listener are built only on the first call. A container passed on a
        // later show is ignored, and loaded ads keep going to the first one.
        if (bannerAd == null) {
            adRequestList = new com.obrobex.baseadlib.core.AdRequestList(new com.obrobex.baseadlib.core.listener.BannerAdListener() {
                @Override
                public void onAdLoaded(Context context, View view) {
                    if (container != null) {
                        // Each load replaces the previous ad view, so the container holds one ad
                        // at a time.
                        container.removeAllViews();
                        container.addView(view);
                        // Only GONE is changed to VISIBLE; a container set to INVISIBLE stays
                        // hidden.
                        if (container.getVisibility() == View.GONE) {
                            container.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onAdLoadFailed(Context context, com.obrobex.baseadlib.core.AdError adError) {
                }

                @Override
                public void onAdClicked(Context context) {

                }
            });
            adRequestList.addAll(com.obrobex.config.AdConfig.getBannerAds(activity, 2131492974, 2131492972, DebugAdConfig.getBannerAdsConfig()));
            bannerAd = new com.obrobex.baseadlib.core.ads.BannerAd(activity, adRequestList);
        }
    }

    public void show(Activity activity, final LinearLayout container) {
        if (MixManager.getInstance(activity).hasSubscription()) {
            return;
        }
        // resume runs on every show, including the first, after the loader exists.
        initBannerAd(activity, container);
        if (bannerAd != null) {
            bannerAd.resume();
        }
    }

    public void onPause() {
        if (bannerAd != null) {
            bannerAd.pause();
        }
    }

    public void destroy(Activity activity) {
        if (bannerAd != null) {
            bannerAd.destroy(activity);
            bannerAd = null;
        }

        if (adRequestList != null) {
            // Dropping the listener stops load callbacks from reaching the captured container
            // after destroy.
            adRequestList.setListener(null);
            adRequestList = null;
        }
    }
}
