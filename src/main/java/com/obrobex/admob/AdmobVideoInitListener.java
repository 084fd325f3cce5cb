/*
 * Receives the init result for one AdmobRewardedVideo load and moves it to the UI thread. It
 * carries the video, the activity and the listener so that AdmobVideoInitRunnable can either call
 * loadAd or report failure.
 */
package com.obrobex.admob;

import android.app.Activity;

class AdmobVideoInitListener implements AdmobInitCallback {
    final AdmobRewardedVideo rewardedVideo;
    final Activity activity;
    final com.obrobex.baseadlib.ads.mediation.Mediation.MediationListener listener;

    AdmobVideoInitListener(AdmobRewardedVideo admobRewardedVideo, Activity activity, com.obrobex.baseadlib.ads.mediation.Mediation.MediationListener listener) {
        this.rewardedVideo = admobRewardedVideo;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onInitFinished(boolean initSuccess) {
        activity.runOnUiThread(new AdmobVideoInitRunnable(this, initSuccess));
    }
}
