/*
 * Runs on the UI thread with the init result. On success it starts loadAd with the config stored
 * by load; on failure it calls onLoadFailed on the caller's listener, and does nothing when that
 * listener is null.
 */
package com.obrobex.admob;

class AdmobVideoInitRunnable implements Runnable {
    final AdmobVideoInitListener listener;
    final boolean success;

    AdmobVideoInitRunnable(AdmobVideoInitListener listener, boolean success) {
        this.listener = listener;
        this.success = success;
    }

    @Override
    public void run() {
        if (success) {
            listener.rewardedVideo.loadAd(listener.activity, listener.rewardedVideo.adConfig);
        } else {
            if (listener.listener != null) {
                listener.listener.onLoadFailed(listener.activity, new com.obrobex.baseadlib.ads.AdErrorMessage("AdmobVideo:Admob has not been inited or is initing"));
            }
        }
    }
}
