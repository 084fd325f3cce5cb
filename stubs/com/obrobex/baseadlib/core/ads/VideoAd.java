// Stand-in for the ad mediation library's rewarded video ad: the constructor starts the request; a
// request with sources reports onAdLoaded (posted on the main looper) and is then loaded, an empty
// one reports onAdLoadFailed. show returns true, then reports onRewarded and onAdClosed; a shown
// ad is no longer loaded.
package com.obrobex.baseadlib.core.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obrobex.baseadlib.core.AdError;
import com.obrobex.baseadlib.core.AdRequestList;
import com.obrobex.baseadlib.core.listener.AdListener;
import com.obrobex.baseadlib.core.listener.VideoAdListener;

public class VideoAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AdRequestList requestList;
    private final Runnable load;
    private boolean loaded;

    public VideoAd(final Activity activity, final AdRequestList requestList) {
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
            if (listener instanceof VideoAdListener) {
                ((VideoAdListener) listener).onAdLoaded(activity);
            }
        };
        handler.post(load);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Returns false when nothing is loaded; otherwise true, then onRewarded and onAdClosed follow. */
    public boolean show(final Context context) {
        if (!loaded) {
            return false;
        }
        loaded = false;
        handler.post(() -> {
            AdListener listener = requestList.getListener();
            if (listener instanceof VideoAdListener) {
                ((VideoAdListener) listener).onRewarded(context);
                ((VideoAdListener) listener).onAdClosed(context);
            }
        });
        return true;
    }

    /** Nothing plays in the stand-in, so resuming keeps the state as it is. */
    public void resume(Context context) {
    }

    /** Nothing plays in the stand-in, so pausing keeps the state as it is. */
    public void pause(Context context) {
    }

    /** Drops the loaded ad, or a load result not yet delivered; a shown ad still reports its end. */
    public void destroy(Activity activity) {
        loaded = false;
        handler.removeCallbacks(load);
    }
}
