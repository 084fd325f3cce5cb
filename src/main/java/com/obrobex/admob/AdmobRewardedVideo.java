/*
 * Adapts the legacy Google Mobile Ads rewarded-video singleton to the mediation layer's
 * VideoMediation contract. load checks its arguments, stores the listener and config, then hands
 * an AdmobVideoInitListener to AdmobUnitIds.init. When that listener's onInitFinished runs,
 * AdmobVideoInitRunnable calls loadAd on the UI thread. loadAd reads the request params, picks a
 * unit id, starts the request and routes SDK callbacks to the stored listener. show, isLoaded,
 * onPause and onResume act only once the rewarded instance exists, and destroy detaches and drops
 * it so that the next loadAd builds it again.
 */
package com.obrobex.admob;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.obrobex.baseadlib.ads.mediation.VideoMediation;

public class AdmobRewardedVideo extends VideoMediation {

    /**
     * These are filled from the config params in loadAd and keep their earlier values when a later
     * config has no params.
     */
    boolean forChild;
    String adxId;
    String sgId;
    String hkId;
    String commonConfig;
    /**
     * Holds the unit id actually requested so that getAdInfo can report it; it stays null until
     * loadAd reaches that point, and null is then what formatAdId receives.
     */
    String adId;

    /**
     * The SDK callbacks read this field when they fire instead of capturing it, so a later load
     * sends events to the newest listener.
     */
    com.obrobex.baseadlib.ads.mediation.Mediation.MediationListener adListener;
    com.obrobex.baseadlib.ads.AdConfig adConfig;
    RewardedVideoAd rewardedVideoAd;

    @Override
    public void load(Activity activity, com.obrobex.baseadlib.ads.MediationRequest request, com.obrobex.baseadlib.ads.mediation.Mediation.MediationListener listener) {
        com.obrobex.baseadlib.log.AdLogger.getInstance().log(activity, "AdmobVideo:load");
        // A null listener cannot be told of the failure, so it is the one case that throws; any
        // other missing argument is reported through onLoadFailed.
        if (activity == null || request == null || request.getConfig() == null || listener == null) {
            if (listener == null) {
                throw new IllegalArgumentException("AdmobVideo:Please check MediationListener is right.");
            }
            listener.onLoadFailed(activity, new com.obrobex.baseadlib.ads.AdErrorMessage("AdmobVideo:Please check params is right."));
            return;
        }

        this.adListener = listener;
        this.adConfig = request.getConfig();

        // Loading is deferred: the init listener carries this object and the caller's listener,
        // and the runnable calls loadAd only when init reports success.
        AdmobUnitIds.init(activity, new AdmobVideoInitListener(this, activity, listener));
    }

    @Override
    public void destroy(Activity activity) {

        // Clearing the SDK listener before destroy keeps late callbacks from reaching adListener,
        // and nulling the field makes isLoaded and show return false afterwards.
        try {
            if (rewardedVideoAd != null) {
                rewardedVideoAd.setRewardedVideoAdListener(null);
                rewardedVideoAd.destroy(activity);
                rewardedVideoAd = null;
            }
            com.obrobex.baseadlib.log.AdLogger.getInstance().log(activity, "AdmobVideo:destroy");
        } catch (Throwable e) {
            com.obrobex.baseadlib.log.AdLogger.getInstance().log(activity, e);
        }
    }

    @Override
    public String getAdInfo() {
        return "AdmobVideo@" + formatAdId(adId);
    }

    @Override
    public synchronized boolean isLoaded() {
        return rewardedVideoAd != null && rewardedVideoAd.isLoaded();
    }

    @Override
    public synchronized boolean show() {
        try {
            // Returns false instead of throwing when nothing is loaded or when the SDK's show
            // throws; the exception is only printed.
            if (rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {
                rewardedVideoAd.show();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void onPause(Context context) {
        // Pause and resume do nothing until loadAd has created the instance.
        if(rewardedVideoAd != null){
            rewardedVideoAd.pause(context);
        }
    }

    @Override
    public void onResume(Context context) {
        if(rewardedVideoAd != null){
            rewardedVideoAd.resume(context);
        }
    }

    /**
     * Reached from AdmobVideoInitRunnable on the UI thread, with the config that load stored.
     */
    void loadAd(final Activity activity, com.obrobex.baseadlib.ads.AdConfig adConfig){
        if (adConfig.getParams() != null) {
            forChild = adConfig.getParams().getBoolean("ad_for_child");
            adxId = adConfig.getParams().getString("adx_id", "");
            hkId = adConfig.getParams().getString("hk_id", "");
            sgId = adConfig.getParams().getString("sg_id", "");
            commonConfig = adConfig.getParams().getString("common_config", "");
        }
        // The child-directed tag is written into the SDK-wide request configuration, so it stays
        // in force for later requests; a false flag does not clear it.
        if (forChild) {
            RequestConfiguration.Builder builder = MobileAds.getRequestConfiguration().toBuilder();
            // 1 tags the requests for child-directed treatment.
            builder.a(1);
            MobileAds.setRequestConfiguration(builder.build());
        }
        try {
            rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity.getApplicationContext());
            // The config id is the default. For example, with adxId empty, region code 2 and sgId
            // set, sgId is requested; with code 2 and sgId empty, or with any code other than 1 or
            // 2, the config id is kept.
            String id = adConfig.getId();
            // Prefer the adx unit, otherwise pick the unit id of the configured server region
            if (!TextUtils.isEmpty(adxId) && com.obrobex.baseadlib.utils.AdConfigUtils.shouldUseAdx(activity, commonConfig)) {
                id = adxId;
            }else {
                int locationCode = com.obrobex.baseadlib.utils.AdConfigUtils.getServerRegion(activity, commonConfig);
                switch (locationCode) {
                    case 1:
                        if (!TextUtils.isEmpty(hkId)) {
                            id = hkId;
                        }
                        break;
                    case 2:
                        if (!TextUtils.isEmpty(sgId)) {
                            id = sgId;
                        }
                        break;
                }
            }
            if (com.obrobex.baseadlib.AdLibConfig.debug) {
                Log.e("ad_log", "AdmobVideo:id " + id);
            }
            this.adId = id;
            AdRequest.Builder request = new AdRequest.Builder();
            rewardedVideoAd.loadAd(id,request.build());
            // Each callback logs, then forwards to adListener if one is set, passing the activity
            // captured by this loadAd call.
            rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {

                @Override
                public void onRewarded(RewardItem rewardItem) {
                    com.obrobex.baseadlib.log.AdLogger.getInstance().log(activity, "AdmobVideo:onRewarded");
                    if (adListener != null) {
                        adListener.onRewarded(activity);
                    }
                }

                @Override
                public void onRewardedVideoAdClosed() {
                    com.obrobex.baseadlib.log.AdLogger.getInstance().log(activity, "AdmobVideo:onRewardedVideoAdClosed");
                    if (adListener != null) {
                        adListener.onAdClosed(activity);
                    }
                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int errorCode) {
                    com.obrobex.baseadlib.log.AdLogger.getInstance().log(activity, "AdmobVideo:onRewardedVideoAdFailedToLoad:" + errorCode);
                    if (adListener != null) {
                        adListener.onLoadFailed(activity, new com.obrobex.baseadlib.ads.AdErrorMessage("AdmobVideo:onAdFailedToLoad errorCode:" + errorCode));
                    }
                }

                @Override
                public void onRewardedVideoAdLeftApplication() {
                    com.obrobex.baseadlib.log.AdLogger.getInstance().log(activity, "AdmobVideo:onRewardedVideoAdLeftApplication");
                    // This listener interface has no click callback, so leaving the application is
                    // reported as onAdClicked.
                    if (adListener != null) {
                        adListener.onAdClicked(activity);
                    }
                }

                @Override
                public void onRewardedVideoAdLoaded() {
                    com.obrobex.baseadlib.log.AdLogger.getInstance().log(activity, "AdmobVideo:onRewardedVideoAdLoaded");
                    if (adListener != null) {
                        // No view is passed because show displays the video full-screen; the cast
                        // selects the View overload of onAdLoaded.
                        adListener.onAdLoaded(activity, (View) null);
                    }
                }

                @Override
                public void onRewardedVideoAdOpened() {
                    com.obrobex.baseadlib.log.AdLogger.getInstance().log(activity, "AdmobVideo:onRewardedVideoAdOpened");
                    if (adListener != null) {
                        adListener.onAdDisplayed(activity);
                    }
                }

                @Override
                public void onRewardedVideoStarted() {
                    // Start is only logged and completion is ignored; the reward reaches the
                    // listener only through onRewarded.
                    com.obrobex.baseadlib.log.AdLogger.getInstance().log(activity, "AdmobVideo:onRewardedVideoStarted");
                }

                @Override
                public void onRewardedVideoCompleted() {

                }
            });


        } catch (Throwable e) {

            // Any throwable during setup, including one from getRewardedVideoAdInstance, becomes
            // onLoadFailed, so the UI-thread caller is never thrown at.
            if (adListener != null) {
                adListener.onLoadFailed(activity, new com.obrobex.baseadlib.ads.AdErrorMessage("AdmobVideo:load exception, please check log"));
            }
            com.obrobex.baseadlib.log.AdLogger.getInstance().log(activity, e);
        }
    }
}
