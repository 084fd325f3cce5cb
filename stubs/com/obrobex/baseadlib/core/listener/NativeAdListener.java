// Stand-in for the ad mediation library's native-ad listener: a loaded ad arrives as a View.
package com.obrobex.baseadlib.core.listener;

import android.content.Context;
import android.view.View;

public interface NativeAdListener extends AdListener {
    void onAdLoaded(Context context, View view);
}
