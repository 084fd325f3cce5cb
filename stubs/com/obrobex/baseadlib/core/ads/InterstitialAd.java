// Stand-in for the ad mediation library's interstitial ad: the constructor starts the request; a
// request with sources reports onAdLoaded (posted on the main looper) and is then loaded, an empty
// one reports onAdLoadFailed. show reports shown, then onAdClosed; a shown ad is no longer loaded.
package com.obrobex.baseadlib.core.ads;

import android.app.Activity;
import android.content.Context;

import com.obrobex.baseadlib.core.AdRequestList;
import com.obrobex.baseadlib.core.listener.AdListener;
import com.obrobex.baseadlib.core.listener.InterstitialAdListener;
import com.obrobex.baseadlib.core.listener.ShowResultListener;

public class InterstitialAd extends LoadingAd {

    public InterstitialAd(final Activity activity, final AdRequestList requestList) {
        super(activity, requestList);
    }

    @Override
    void onLoaded(AdListener listener, Context context) {
        if (listener instanceof InterstitialAdListener) {
            ((InterstitialAdListener) listener).onAdLoaded(context);
        }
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
}
