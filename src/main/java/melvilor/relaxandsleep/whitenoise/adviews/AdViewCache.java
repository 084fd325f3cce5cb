package melvilor.relaxandsleep.whitenoise.adviews;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import melvilor.relaxandsleep.whitenoise.adconfig.DebugAdConfig;
import melvilor.relaxandsleep.whitenoise.notification.MixManager;

public class AdViewCache {
    private static AdViewCache instance;
    private com.obrobex.baseadlib.b.e.d_2 bannerLoader;
    private View adView;

    public static synchronized AdViewCache getInstance() {
        if (instance == null) {
            instance = new AdViewCache();
        }
        return instance;
    }

    private boolean loading = false;

    public synchronized void preload(Activity activity) {
        if (activity == null || loading) {
            return;
        }
        if (MixManager.getInstance(activity).hasSubscription()) {
            return;
        }
        loading = true;
        com.obrobex.baseadlib.b.d_2 requestList = new com.obrobex.baseadlib.b.d_2(new com.obrobex.baseadlib.b.f.d_2() {
            @Override
            public void a(Context context, View view) {
                loading = false;
                if (view != null) {
                    adView = view;
                }
            }

            @Override
            public void a(Context context, com.obrobex.baseadlib.b.b_2 adError) {
                loading = false;
            }

            @Override
            public void a(Context context) {

            }
        });
        requestList.addAll(com.obrobex.config.a_2.b(activity, 2131492971, DebugAdConfig.getCardAdsConfig()));
        bannerLoader = new com.obrobex.baseadlib.b.e.d_2(activity, requestList);
    }

    public boolean showInto(Context context, ViewGroup adLayout) {
        if (MixManager.getInstance(context).hasSubscription()) {
            return false;
        }
        try {
            if (adView != null) {
                adLayout.removeAllViews();
                ViewGroup parent = (ViewGroup) adView.getParent();
                if (parent != null) {
                    parent.removeAllViews();
                }
                adLayout.addView(adView);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void detachView() {
        if (adView != null) {
            ViewGroup parent = (ViewGroup) adView.getParent();
            if (parent != null) {
                parent.removeAllViews();
            }
        }
    }

    public boolean hasView() {
        return adView != null;
    }

    public void destroy(Activity activity) {
        loading = false;
        if (bannerLoader != null) {
            bannerLoader.a(activity);
            bannerLoader = null;
        }
        adView = null;
        instance = null;
    }
}
