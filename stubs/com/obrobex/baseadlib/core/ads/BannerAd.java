// Stand-in for the ad mediation library's banner ad: the constructor starts the request; a request
// with sources delivers a plain placeholder view showing "Ad" to the list's BannerAdListener,
// posted on the main looper, and an empty request reports onAdLoadFailed.
package com.obrobex.baseadlib.core.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrobex.baseadlib.core.AdError;
import com.obrobex.baseadlib.core.AdRequestList;
import com.obrobex.baseadlib.core.listener.AdListener;
import com.obrobex.baseadlib.core.listener.BannerAdListener;

public class BannerAd {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public BannerAd(final Activity activity, final AdRequestList requestList) {
        handler.post(() -> {
            AdListener listener = requestList.getListener();
            if (requestList.isEmpty()) {
                if (listener != null) {
                    listener.onAdLoadFailed(activity, new AdError("no ad source"));
                }
            } else if (listener instanceof BannerAdListener) {
                ((BannerAdListener) listener).onAdLoaded(activity,
                        placeholder(activity, requestList, Color.rgb(255, 193, 7)));
            }
        });
    }

    /**
     * The placeholder ad view: "Ad" in dark text on the given colour, 50dp high; a tap reports
     * onAdClicked to the list's current listener.
     */
    static TextView placeholder(Context context, final AdRequestList requestList, int color) {
        TextView view = new TextView(context);
        view.setText("Ad");
        view.setTextColor(Color.BLACK);
        view.setBackgroundColor(color);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setOnClickListener(v -> {
            AdListener listener = requestList.getListener();
            if (listener != null) {
                listener.onAdClicked(v.getContext());
            }
        });
        return view;
    }

    /** Nothing plays or refreshes in the stand-in, so resuming keeps the state as it is. */
    public void resume() {
    }

    /** Nothing plays or refreshes in the stand-in, so pausing keeps the state as it is. */
    public void pause() {
    }

    /** Drops a delivery that has not happened yet. */
    public void destroy(Activity activity) {
        handler.removeCallbacksAndMessages(null);
    }
}
