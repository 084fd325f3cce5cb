// Stand-in part shared by the ad mediation library's interstitial and rewarded video ads: the
// constructor starts the request; a request with sources reports onAdLoaded (posted on the main
// looper) and is then loaded, an empty one reports onAdLoadFailed.
package com.obrobex.baseadlib.core.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obrobex.baseadlib.core.AdError;
import com.obrobex.baseadlib.core.AdRequestList;
import com.obrobex.baseadlib.core.listener.AdListener;

abstract class LoadingAd {
    final Handler handler = new Handler(Looper.getMainLooper());
    final AdRequestList requestList;
    private final Runnable load;
    boolean loaded;

    LoadingAd(final Activity activity, final AdRequestList requestList) {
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
            onLoaded(listener, activity);
        };
        handler.post(load);
    }

    /** Tells the listener, when it is of this ad's kind, that the ad is loaded. */
    abstract void onLoaded(AdListener listener, Context context);

    public boolean isLoaded() {
        return loaded;
    }

    /** Drops the loaded ad, or a load result not yet delivered; a shown ad still reports its end. */
    public void destroy(Activity activity) {
        loaded = false;
        handler.removeCallbacks(load);
    }
}
