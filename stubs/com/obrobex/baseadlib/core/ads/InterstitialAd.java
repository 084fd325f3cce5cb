// Stand-in for the ad mediation library's interstitial ad: the constructor starts the request; a
// request with sources reports onAdLoaded (posted on the main looper) and is then loaded, an empty
// one reports onAdLoadFailed. show reports shown, then onAdClosed; a shown ad is no longer loaded.
package com.obrobex.baseadlib.core.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obrobex.baseadlib.core.AdError;
import com.obrobex.baseadlib.core.AdRequestList;
import com.obrobex.baseadlib.core.listener.AdListener;
import com.obrobex.baseadlib.core.listener.InterstitialAdListener;
import com.obrobex.baseadlib.core.listener.ShowResultListener;

public class InterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AdRequestList requestList;
    private final Runnable load;
    private boolean loaded;

    public InterstitialAd(final Activity activity, final AdRequestList requestList) {
        this.requestList = requestList;
        load = () -> {
            AdListener listener = requestList.getListener();
            if (requestList.isEmpty()) {
                if (listener != null) {
                    listener.onAdLoadFailed(activity, new AdError("no ad source"));
                }
                return;
            }
            loaded = true;
            if (listener instanceof InterstitialAdListener) {
                ((InterstitialAdListener) listener).onAdLoaded(activity);
            }
        };
        handler.post(load);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Reports false when nothing is loaded; otherwise true at once and onAdClosed afterwards. */
    public void show(final Context context, ShowResultListener resultListener) {
        if (!loaded) {
            resultListener.onShowResult(false);
            return;
        }
        loaded = false;
        resultListener.onShowResult(true);
        handler.post(() -> {
            AdListener listener = requestList.getListener();
            if (listener instanceof InterstitialAdListener) {
                ((InterstitialAdListener) listener).onAdClosed(context);
            }
        });
    }

    /** Drops the loaded ad, or a load result not yet delivered; a shown ad still reports its end. */
    public void destroy(Activity activity) {
        loaded = false;
        handler.removeCallbacks(load);
    }
}
