/*
 * Adapts a VK myTarget InterstitialAd to the mediation's video-ad contract. load checks its
 * arguments, creates the ad for the numeric slot id in the config and starts loading; SDK
 * callbacks are forwarded to the MediationListener, and onLoad also marks the ad ready. isReady
 * and show read that flag, show clears it so each loaded ad is shown at most once, and destroy
 * detaches the listener and releases the SDK ad.
 */
package com.obrobex.vk;

import android.app.Activity;
import android.content.Context;

import com.my.target.ads.InterstitialAd;
import com.obrobex.baseadlib.ads.AdConfig;
import com.obrobex.baseadlib.ads.AdErrorMessage;
import com.obrobex.baseadlib.ads.AdRequest;
import com.obrobex.baseadlib.ads.mediation.Mediation.MediationListener;
import com.obrobex.baseadlib.ads.mediation.VideoMediation;
import com.obrobex.baseadlib.log.AdLogger;

public class VkVideoAd extends VideoMediation {

    InterstitialAd interstitialAd;
    /**
     * True only between the SDK's onLoad and the next show or load.
     */
    boolean isLoaded = false;

    AdConfig adConfig;

    String adId;

    @Override
    public void load(final Activity activity, AdRequest adRequest, MediationListener listener) {
        AdLogger.getInstance().log(activity, "VKVideo:load");
        if (activity == null || adRequest == null || adRequest.getAdConfig() == null || listener == null) {
            if (listener == null) {
                throw new IllegalArgumentException("VKVideo:Please check MediationListener is right.");
            } else {
                listener.onAdLoadFailed(activity, new AdErrorMessage("VKVideo:Please check params is right."));
            }
            return;
        }
        VkHelper.init(activity);
        adConfig = adRequest.getAdConfig();
        // Cleared before the new request so a ready flag left from the previous ad cannot make
        // isReady true while this one is still loading.
        isLoaded = false;

        try {
            adId = adConfig.getId();
            // A non-numeric id makes parseInt throw, which the catch below reports as a load
            // failure; adId is already stored, so getTag still shows it.
            interstitialAd = new InterstitialAd(Integer.parseInt(adConfig.getId()), activity.getApplicationContext());
            interstitialAd.setListener(new InterstitialAd.InterstitialAdListener() {
                @Override
                public void onClick(InterstitialAd ad) {
                    if (listener != null) {
                        listener.onAdClick(activity);
                    }
                    AdLogger.getInstance().log(activity, "VKVideo:onClick");
                }

                @Override
                public void onDismiss(InterstitialAd ad) {
                    if (listener != null) {
                        listener.onAdClosed(activity);
                    }
                    AdLogger.getInstance().log(activity, "VKVideo:onDismiss");
                }

                @Override
                public void onDisplay(InterstitialAd ad) {
                    AdLogger.getInstance().log(activity, "VKVideo:onDisplay");
                    if (listener != null) {
                        listener.onAdShow(activity);
                    }
                }

                @Override
                public void onLoad(InterstitialAd ad) {
                    if (listener != null) {
                        // Reset by the next load and by show, so a shown ad no longer reports ready.
                        isLoaded = true;
                        // No view is handed over, because the interstitial displays itself when
                        // show is called.
                        listener.onAdLoad(activity, null);
                    }
                    AdLogger.getInstance().log(activity, "VKVideo:onLoad");
                }

                @Override
                public void onNoAd(String reason, InterstitialAd ad) {
                    if (listener != null) {
                        listener.onAdLoadFailed(activity, new AdErrorMessage("VKVideo:onAdFailedToLoad errorCode:" + reason));
                    }
                    AdLogger.getInstance().log(activity, "VKVideo:onNoAd");
                }

                @Override
                public void onVideoCompleted(InterstitialAd ad) {
                    AdLogger.getInstance().log(activity, "VKVideo:onVideoCompleted");
                    if (listener != null) {
                        // Unlike the native adapter, which only logs video events, completion is
                        // forwarded to the listener.
                        listener.onVideoCompleted(activity);
                    }
                }
            });
            interstitialAd.load();
        } catch (Throwable t) {
            if (listener != null) {
                listener.onAdLoadFailed(activity, new AdErrorMessage("VKVideo:load exception, please check log"));
            }
            AdLogger.getInstance().logThrowable(activity, t);
        }

    }

    @Override
    public synchronized boolean isReady() {
        return interstitialAd != null && isLoaded;
    }

    @Override
    public synchronized boolean show() {
        // Clearing the flag before showing makes a repeat call fail: show() then show() returns
        // true then false unless a new load completes in between.
        if (interstitialAd != null && isLoaded) {
            isLoaded = false;
            interstitialAd.show();
            return true;
        }
        return false;
    }


    /**
     * Removing the listener before destroying the SDK ad keeps dismissal or other late callbacks
     * from reaching the mediation; the log line is written whether or not an ad existed, and
     * afterwards isReady and show report false.
     */
    @Override
    public synchronized void destroy(Activity activity) {
        try {
            if (interstitialAd != null) {
                interstitialAd.setListener(null);
                interstitialAd.destroy();
                interstitialAd = null;
            }
            AdLogger.getInstance().log(activity, "VKVideo:destroy");
        } catch (Throwable e) {
            AdLogger.getInstance().logThrowable(activity, e);
        }
    }

    @Override
    public String getTag() {
        return "VKVideo@" + formatAdId(adId);
    }

    /**
     * Pause and resume are accepted and ignored; nothing is forwarded to the interstitial.
     */
    @Override
    public void onResume(Context context) {
    }

    @Override
    public void onPause(Context context) {
    }
}
