// Stand-in for the ad mediation library's banner listener: a loaded banner arrives as a View.
package com.obrobex.baseadlib.core.listener;

import android.content.Context;
import android.view.View;

public interface BannerAdListener extends AdListener {
    void onAdLoaded(Context context, View view);
}
