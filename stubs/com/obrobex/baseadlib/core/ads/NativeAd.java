// Stand-in for the ad mediation library's native ad: the constructor starts the request; a request
// with sources delivers a plain placeholder view showing "Ad" to the list's NativeAdListener,
// posted on the main looper, and an empty request reports onAdLoadFailed.
package com.obrobex.baseadlib.core.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.obrobex.baseadlib.core.AdError;
import com.obrobex.baseadlib.core.AdRequestList;
import com.obrobex.baseadlib.core.listener.AdListener;
import com.obrobex.baseadlib.core.listener.NativeAdListener;

public class NativeAd {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public NativeAd(final Activity activity, final AdRequestList requestList) {
        handler.post(() -> {
            AdListener listener = requestList.getListener();
            if (requestList.isEmpty()) {
                if (listener != null) {
                    listener.onAdLoadFailed(activity, new AdError("no ad source"));
                }
            } else if (listener instanceof NativeAdListener) {
                ((NativeAdListener) listener).onAdLoaded(activity,
                        BannerAd.placeholder(activity, requestList, Color.rgb(128, 222, 234)));
            }
        });
    }

    /** Drops a delivery that has not happened yet. */
    public void destroy(Activity activity) {
        handler.removeCallbacksAndMessages(null);
    }
}
