/*
 * Runs one com.obrobex.funnyad.a_2 per helper inside a FrameLayout and reports its closing to an
 * OnCloseListener. show creates the object with an anonymous provider. The provider returns
 * delayMillis from a(), forwards b(callback) to requestAds, and returns two endlessly repeating
 * heart-image animators from b(). show also registers a second listener whose two callbacks both
 * reach notifyClose. requestAds builds a native ad request list from the card config and passes it
 * to the callback. Each loaded ad view is given to funnyAd.a(view) while the field is still set.
 * destroy calls funnyAd.a(activity) and clears the field, so a later show builds a new instance.
 */
package melvilor.relaxandsleep.whitenoise.adviews;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import melvilor.relaxandsleep.whitenoise.R;
import melvilor.relaxandsleep.whitenoise.adconfig.DebugAdConfig;
import melvilor.relaxandsleep.whitenoise.utils.log.Logger;

public class FunnyAdHelper {

    public interface OnCloseListener {
        void onClose();
    }

    private com.obrobex.funnyad.a_2 funnyAd;
    /**
     * 60 * 1000 = 60000, returned unchanged each time a() is called.
     */
    private int delayMillis = 60 * 1000;

    private OnCloseListener closeListener;

    public FunnyAdHelper(OnCloseListener listener) {
        this.closeListener = listener;
    }

    public void show(final Activity activity, FrameLayout funnyAdContainer) {
        // A second show while an instance exists only logs, so the container passed then is not
        // used.
        if (this.funnyAd == null && activity != null) {
            funnyAd = new com.obrobex.funnyad.a_2(activity, new com.obrobex.funnyad.a_2.e_2() {
                @Override
                public int a() {
                    return delayMillis;
                }

                @Override
                public void b(com.obrobex.funnyad.a_2.h callback) {
                    requestAds(activity, callback);
                }

                @Override
                public List<com.obrobex.funnyad.effects.d_2> b() {
                    List<com.obrobex.funnyad.effects.d_2> list = new ArrayList<com.obrobex.funnyad.effects.d_2>();
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    Rect bounds =
                            new Rect(0, 0, com.obrobex.funnyad.effects.b_2.b(activity), com.obrobex.funnyad.effects.b_2.a(activity));
                    // The same three heart images feed both animators.
                    com.obrobex.funnyad.effects.a_2 effectSet = new com.obrobex.funnyad.effects.a_2(activity, new int[]{R.mipmap.funny_heart_1, R.mipmap.funny_heart_2, R.mipmap.funny_heart_3});
                    com.obrobex.funnyad.effects.d_2 animator = new com.obrobex.funnyad.effects.d_2(new com.obrobex.funnyad.effects.g.c_2(activity, effectSet), bounds, paint);
                    // INFINITE with RESTART keeps each animation looping from its start until it
                    // is stopped.
                    animator.setRepeatCount(ValueAnimator.INFINITE);
                    animator.setRepeatMode(ValueAnimator.RESTART);
                    list.add(animator);

                    com.obrobex.funnyad.effects.g.b_2 star = new com.obrobex.funnyad.effects.g.b_2(activity, effectSet);
                    com.obrobex.funnyad.effects.d_2 animator2 = new com.obrobex.funnyad.effects.d_2(star, bounds, paint);
                    animator2.setRepeatCount(ValueAnimator.INFINITE);
                    animator2.setRepeatMode(ValueAnimator.RESTART);
                    list.add(animator2);
                    return list;
                }

                @Override
                public void a(com.obrobex.funnyad.a_2.h callback) {

                }
            });
            funnyAd.a(new com.obrobex.funnyad.a_2.g() {
                @Override
                public void a() {
                    // The field may already be null if destroy ran first, so the cleanup runs at
                    // most once before notifyClose.
                    if (funnyAd != null) {
                        funnyAd.a(activity);
                        funnyAd = null;
                    }
                    notifyClose();
                }

                @Override
                public void onClose() {
                    notifyClose();
                }
            });
            funnyAd.a(funnyAdContainer, true);
        } else {
            Logger.debug("mFunnyAds != null");
        }
    }

    private void notifyClose() {
        if (closeListener != null) {
            closeListener.onClose();
        }
    }

    private void requestAds(Context context, final com.obrobex.funnyad.a_2.h callback) {
        com.obrobex.baseadlib.core.AdRequestList requestList = new com.obrobex.baseadlib.core.AdRequestList(new com.obrobex.baseadlib.core.listener.NativeAdListener() {
            @Override
            public void onAdLoaded(Context context, View view) {
                // A view that arrives after destroy has cleared the field is dropped.
                if (funnyAd != null) {
                    funnyAd.a(view);
                }
            }

            @Override
            public void onAdLoadFailed(Context context, com.obrobex.baseadlib.core.AdError adError) {
            }

            @Override
            public void onAdClicked(Context context) {

            }
        });

        // The card config is passed as null when it is still "[]".
        requestList.addAll(com.obrobex.config.AdConfig.getFunnyHomeNativeAds(context, 0, DebugAdConfig.getCardAdsConfig()));
        // The list goes to the callback before any load finishes, and results come back through
        // the listener above.
        callback.a(requestList);
    }

    public void destroy(Activity activity) {
        if (funnyAd != null) {
            funnyAd.a(activity);
            funnyAd = null;
        }
    }
}
