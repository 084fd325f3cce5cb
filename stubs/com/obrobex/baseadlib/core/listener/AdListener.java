// Stand-in for the ad mediation library's common listener: the callbacks every ad type shares.
package com.obrobex.baseadlib.core.listener;

import android.content.Context;

import com.obrobex.baseadlib.core.AdError;

public interface AdListener {
    void onAdLoadFailed(Context context, AdError error);

    void onAdClicked(Context context);
}
