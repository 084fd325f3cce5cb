// Stand-in for the ad mediation library's rewarded video ad: the constructor starts the request; a
// request with sources reports onAdLoaded (posted on the main looper) and is then loaded, an empty
// one reports onAdLoadFailed. show returns true, then reports onRewarded and onAdClosed; a shown
// ad is no longer loaded.
package com.obrobex.baseadlib.core.ads;

import android.app.Activity;
import android.content.Context;

import com.obrobex.baseadlib.core.AdRequestList;
import com.obrobex.baseadlib.core.listener.AdListener;
import com.obrobex.baseadlib.core.listener.VideoAdListener;

public class VideoAd extends LoadingAd {

    public VideoAd(final Activity activity, final AdRequestList requestList) {
        super(activity, requestList);
    }

    @Override
    void onLoaded(AdListener listener, Context context) {
        if (listener instanceof VideoAdListener) {
            ((VideoAdListener) listener).onAdLoaded(context);
        }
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
}
