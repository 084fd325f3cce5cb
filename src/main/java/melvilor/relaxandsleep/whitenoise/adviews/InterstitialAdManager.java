package melvilor.relaxandsleep.whitenoise.adviews;

import android.app.Activity;
import android.content.Context;

import melvilor.relaxandsleep.whitenoise.adhelper.BasicAdListener;
import melvilor.relaxandsleep.whitenoise.adhelper.OnResultCallback;
import melvilor.relaxandsleep.whitenoise.adconfig.DebugAdConfig;
import melvilor.relaxandsleep.whitenoise.utils.log.Logger;

public class InterstitialAdManager {
    private static InterstitialAdManager instance;
    private com.obrobex.baseadlib.b.e.c_2 loader;
    private BasicAdListener listener;

    public static synchronized InterstitialAdManager getInstance() {
        if (instance == null) {
            instance = new InterstitialAdManager();
        }
        return instance;
    }

    public void setListener(BasicAdListener listener) {
        this.listener = listener;
    }

    public void show(Context context, final OnResultCallback callback) {
        if (loader != null) {
            loader.a(context, new com.obrobex.baseadlib.b.g.c_2.a_2() {
                @Override
                public void a(boolean success) {
                    if (callback != null) {
                        callback.onResult(success);
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }

    public void preload(final Activity activity) {
        Logger.debug("preLoadAd");
        com.obrobex.baseadlib.b.d_2 adRequestList = new com.obrobex.baseadlib.b.d_2();
        adRequestList.addAll(com.obrobex.config.a_2.a(activity, DebugAdConfig.getFullAdsConfig()));
        if (loader != null && loader.a()) {
            return;
        }
        destroy(activity);
        Logger.debug("adRequestList = " + adRequestList.size());
        adRequestList.a(new com.obrobex.baseadlib.b.f.b_2() {
            @Override
            public void a(Context context, com.obrobex.baseadlib.b.b_2 adError) {
                Logger.debug("onAdLoadFailed = " + adError);
            }

            @Override
            public void b(Context context) {
                Logger.debug("onAdLoad");
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }

            @Override
            public void a(Context context) {

            }

            @Override
            public void c(Context context) {
                if (listener != null) {
                    listener.onAdClosed();
                }
                destroy(activity);
            }
        });
        loader = new com.obrobex.baseadlib.b.e.c_2(activity, adRequestList);
    }

    public void destroy(Activity activity) {
        if (loader != null) {
            loader.a(activity);
            loader = null;
        }
        listener = null;
    }

    public void clearListener() {
        this.listener = null;
    }
}
