/*
 * Holds one shared reward video ad and a fallback interstitial ad, each built from an AdConfig
 * request list. preload starts loading the video; if that fails, the failure callback builds the
 * interstitial using the activity kept by resolveActivity. Callbacks from both ads go to the one
 * FullAdListener set through setListener, and the loading flag blocks overlapping preloads until a
 * load callback or destroy clears it. showRewardAd shows whichever ad is loaded, video first, and
 * reports the outcome through AdShowCallback.
 */
package melvilor.relaxandsleep.whitenoise.adhelper;

import android.app.Activity;
import android.content.Context;

import com.obrobex.baseadlib.core.AdError;
import com.obrobex.baseadlib.core.AdRequestList;
import com.obrobex.baseadlib.core.ads.InterstitialAd;
import com.obrobex.baseadlib.core.ads.VideoAd;
import com.obrobex.baseadlib.core.listener.InterstitialAdListener;
import com.obrobex.baseadlib.core.listener.VideoAdListener;
import com.obrobex.config.AdConfig;

import java.lang.ref.WeakReference;

import melvilor.relaxandsleep.whitenoise.adconfig.DebugAdConfig;
import melvilor.relaxandsleep.whitenoise.utils.log.Logger;

public class AdManager {
    private static AdManager instance;
    private VideoAd rewardAd;
    private InterstitialAd interstitialAd;
    /**
     * Set by preload; after a video failure it stays true while the interstitial loads, and stays
     * set until destroy if no activity was held for that fallback.
     */
    private boolean loading = false;
    /**
     * A weak reference, so the manager does not keep a finished activity reachable; it is read
     * back through resolveActivity.
     */
    private WeakReference<Activity> activityRef;
    private FullAdListener listener;

    /**
     * Returns the kept activity when the argument is null or is that same activity; otherwise
     * stores a weak reference to the argument and returns it. Passing null, as the video failure
     * callback does, only reads the kept activity, which may be null once collected.
     */
    private Activity resolveActivity(Activity activity) {
        Activity ref = activityRef != null ? activityRef.get() : null;
        if (activity == null || ref == activity) {
            return ref;
        }

        activityRef = new WeakReference<>(activity);
        return activity;
    }

    private void loadInterstitial(Activity activity) {
        InterstitialAdListener interstitialListener =new InterstitialAdListener() {
            @Override
            public void onAdLoadFailed(Context context, AdError error) {
                Logger.log("onAdLoadFailed = " + error);
                loading = false;
            }

            @Override
            public void onAdLoaded(Context context) {
                if (listener != null) {
                    listener.onAdLoaded();
                }
                loading = false;
                Logger.log("onAdLoad");
            }

            @Override
            public void onAdClicked(Context context) {

            }

            @Override
            public void onAdClosed(Context context) {
                // Closing the interstitial is passed on as onRewarded, the same call a watched
                // video gives the listener.
                if (listener != null) {
                    listener.onRewarded();
                }
            }
        };
        AdRequestList requestList = new AdRequestList();
        requestList.addAll(AdConfig.getFullScreenAds(activity, DebugAdConfig.getFullAdsConfig()));
        requestList.setListener(interstitialListener);
        interstitialAd = new InterstitialAd(activity, requestList);
    }

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }


    public void setListener(FullAdListener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        this.listener = null;
    }

    /**
     * The activity is remembered first so a later fallback can find it. The call then returns
     * early while a load runs or either ad is loaded, and only after that destroys old ads and
     * starts a new video request.
     */
    public void preload(Activity activity) {
        Logger.log("preLoadAd");
        resolveActivity(activity);
        if (loading) {
            return;
        }
        if (rewardAd != null && rewardAd.isLoaded()) {
            return;
        }
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            return;
        }
        destroy(activity);
        loading = true;
        AdRequestList requestList = new AdRequestList();
        requestList.addAll(AdConfig.getVideoAds(activity, DebugAdConfig.getRewardAdsConfig()));
        requestList.setListener(new VideoAdListener() {
            @Override
            public void onAdLoadFailed(Context context, AdError error) {
                Logger.log("Video onAdLoadFailed = " + error);
                // The callback gets only a Context, so the interstitial's activity comes from the
                // weak reference; if it is gone, no fallback loads.
                Activity activity = resolveActivity(null);
                if (activity != null) {
                    loadInterstitial(activity);
                }
            }

            @Override
            public void onAdLoaded(Context context) {
                Logger.log("onAdLoad");
                if (listener != null) {
                    listener.onAdLoaded();
                }
                loading = false;
            }

            @Override
            public void onAdClosed(Context context) {
                Logger.log("onAdClosed");
                if (listener != null) {
                    listener.onAdClosed();
                }
            }

            @Override
            public void onRewarded(Context context) {
                Logger.log("onRewarded");
                if (listener != null) {
                    listener.onRewarded();
                }
            }

            @Override
            public void onAdClicked(Context context) {

            }
        });
        rewardAd = new VideoAd(activity, requestList);
    }

    /**
     * Tries a loaded reward video, then a loaded interstitial, else reports false; with only the
     * interstitial loaded, the result arrives later through its show callback instead of at once.
     */
    public void showRewardAd(Context context, AdShowCallback callback) {
        if (rewardAd != null && rewardAd.isLoaded()) {
            if (callback != null) {
                callback.onShowResult(rewardAd.show(context));
            }
        } else {
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show(context, result -> {
                    if (callback != null) {
                        callback.onShowResult(result);
                    }
                });
            } else {
                if (callback != null) {
                    callback.onShowResult(false);
                }
            }
        }
    }

    /**
     * interstitialAd is set to null, but rewardAd keeps its destroyed instance until preload
     * replaces it.
     */
    public void destroy(Activity activity) {
        if (rewardAd != null) {
            rewardAd.destroy(activity);
        }
        if (interstitialAd != null) {
            interstitialAd.destroy(activity);
            interstitialAd = null;
        }
        loading = false;
    }

    /**
     * Only the reward video gets resume; pauseAds below does the same for pause.
     */
    public void resumeAds(Context context) {
        if (rewardAd != null) {
            rewardAd.resume(context);
        }
    }

    public void pauseAds(Context context) {
        if (rewardAd != null) {
            rewardAd.pause(context);
        }
    }
}
