/*
 * Adapts a rewarded video ad from the com.facebook.ads SDK to the mediation layer's VideoMediation
 * contract. load validates its inputs, creates the ad and starts loading it, passing in a listener
 * that forwards each SDK callback to the caller's MediationListener. isLoaded and show read the ad
 * object that load stores. destroy releases that object and clears the field, so both then report
 * nothing ready.
 */
package com.obrobex.fan;

import android.app.Activity;
import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.obrobex.baseadlib.ads.AdConfig;
import com.obrobex.baseadlib.ads.mediation.BaseMediation.MediationListener;
import com.obrobex.baseadlib.ads.mediation.VideoMediation;

public class FanVideoAdapter extends VideoMediation {

    com.obrobex.baseadlib.ads.AdData adData;
    /**
     * Set by load and cleared by destroy; null means no ad has been created yet or it has been
     * destroyed.
     */
    RewardedVideoAd rewardedVideoAd;

    /**
     * Kept only for getDescription, and stays null until load gets past its checks.
     */
    String placementId;

    @Override
    public void load(final Activity activity, AdConfig adConfig, final MediationListener listener) {
        com.obrobex.baseadlib.log.AdLogger.getInstance().log(activity, "FanVideo:load");
        // A missing listener throws because there is nothing to report to; any other bad argument
        // is reported through onAdLoadFailed, and the method returns before any field changes.
        if (activity == null || adConfig == null || adConfig.getAdData() == null || listener == null) {
            if (listener == null) {
                throw new IllegalArgumentException("FanVideo:Please check MediationListener is right.");
            } else {
                listener.onAdLoadFailed(activity, new com.obrobex.baseadlib.ads.AdErrorMessage("FanVideo:Please check params is right."));
            }

            return;
        }

        // Fails early without creating an ad when the check on the installed client fails.
        if (!FanUnitIds.isFacebookAppInstalled(activity)) {
            if (listener != null) {
                listener.onAdLoadFailed(activity, new com.obrobex.baseadlib.ads.AdErrorMessage("FanVideo:Facebook client not install."));
            }
            return;
        }
        this.adData = adConfig.getAdData();

        try {
            placementId = adData.getId();
            rewardedVideoAd = new RewardedVideoAd(activity.getApplicationContext(), adData.getId());
            // Maps SDK events onto the listener: load goes to onAdLoaded with null data, error to
            // onAdLoadFailed, impression to onAdImpression, video completion to onRewarded, and
            // close to onAdClosed.
            RewardedVideoAdListener rewardedVideoAdListener = new RewardedVideoAdListener() {
                @Override
                public void onAdLoaded(Ad ad) {
                    if (listener != null) {
                        listener.onAdLoaded(activity, null);
                    }
                    com.obrobex.baseadlib.log.AdLogger.getInstance().log(activity, "FanVideo:onAdLoaded");
                }

                @Override
                public void onAdClicked(Ad ad) {
                    com.obrobex.baseadlib.log.AdLogger.getInstance().log(activity, "FanVideo:onAdClicked");
                    if (listener != null) {
                        listener.onAdClicked(activity);
                    }
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    // The same error code goes into both the log line and the failure message
                    // passed to the caller.
                    com.obrobex.baseadlib.log.AdLogger.getInstance().log(activity, "FanVideo:onError errorCode:" + adError.getErrorCode());
                    if (listener != null) {
                        listener.onAdLoadFailed(activity, new com.obrobex.baseadlib.ads.AdErrorMessage("FanVideo:onError errorCode:" + adError.getErrorCode()));
                    }
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    com.obrobex.baseadlib.log.AdLogger.getInstance().log(activity, "FanVideo:onLoggingImpression");
                    if (listener != null) {
                        listener.onAdImpression(activity);
                    }
                }

                @Override
                public void onRewardedVideoCompleted() {
                    com.obrobex.baseadlib.log.AdLogger.getInstance().log(activity, "FanVideo:onRewardedVideoCompleted");
                    if (listener != null) {
                        listener.onRewarded(activity);
                    }
                }

                @Override
                public void onRewardedVideoClosed() {
                    com.obrobex.baseadlib.log.AdLogger.getInstance().log(activity, "FanVideo:onRewardedVideoAdClosed");
                    if (listener != null) {
                        listener.onAdClosed(activity);
                    }
                }

            };

            // Loading finishes through the listener callbacks rather than here, so isLoaded stays
            // false until onAdLoaded has fired.
            rewardedVideoAd.loadAd(
                    rewardedVideoAd.buildLoadAdConfig()
                            .withAdListener(rewardedVideoAdListener)
                            .build());
        } catch (Throwable e) {
            // Exceptions are only logged and no listener callback is made, so the caller gets
            // neither success nor failure.
            com.obrobex.baseadlib.log.AdLogger.getInstance().log(activity, e);
        }
    }

    @Override
    public boolean isLoaded() {
        // True only between a successful load and destroy.
        return rewardedVideoAd != null && rewardedVideoAd.isAdLoaded();
    }

    @Override
    public boolean show() {
        try {
            // Show is tried only on a loaded ad; a missing ad, an unloaded ad or a thrown
            // exception all give false.
            if (rewardedVideoAd != null && rewardedVideoAd.isAdLoaded()) {
                return rewardedVideoAd.show();

            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void destroy(Activity activity) {
        try {
            if (rewardedVideoAd != null) {
                rewardedVideoAd.destroy();
                // Clearing the field makes later isLoaded and show calls return false and makes a
                // second destroy skip the SDK call.
                rewardedVideoAd = null;
            }
            com.obrobex.baseadlib.log.AdLogger.getInstance().log(activity, "FanVideo:destroy");
        } catch (Throwable e) {
            com.obrobex.baseadlib.log.AdLogger.getInstance().log(activity, e);
        }
    }

    @Override
    public String getDescription() {
        // placementId is still null if load has not yet stored it.
        return "FanVideo@" + formatId(placementId);
    }

    /**
     * Resume and pause deliberately do nothing for this ad type.
     */
    @Override
    public void resume(Context context) {

    }

    @Override
    public void pause(Context context) {

    }
}
