// Stand-in for the ad mediation library's interstitial listener.
package com.obrobex.baseadlib.core.listener;

import android.content.Context;

public interface InterstitialAdListener extends AdListener {
    void onAdLoaded(Context context);

    void onAdClosed(Context context);
}
