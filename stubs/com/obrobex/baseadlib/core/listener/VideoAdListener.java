// Stand-in for the ad mediation library's rewarded-video listener.
package com.obrobex.baseadlib.core.listener;

import android.content.Context;

public interface VideoAdListener extends AdListener {
    void onAdLoaded(Context context);

    void onAdClosed(Context context);

    void onRewarded(Context context);
}
