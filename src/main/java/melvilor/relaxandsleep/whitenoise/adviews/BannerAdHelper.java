package melvilor.relaxandsleep.whitenoise.adviews;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import melvilor.relaxandsleep.whitenoise.adconfig.DebugAdConfig;
import melvilor.relaxandsleep.whitenoise.notification.MixManager;

public class BannerAdHelper {
    private com.obrobex.baseadlib.b.e.a_2 bannerAd;
    private com.obrobex.baseadlib.b.d_2 adRequestList;

    private void initBannerAd(final Activity activity, final LinearLayout container) {
        if (container == null) {
            return;
        }
        if (bannerAd == null) {
            adRequestList = new com.obrobex.baseadlib.b.d_2(new com.obrobex.baseadlib.b.f.a_2() {
                @Override
                public void a(Context context, View view) {
                    if (container != null) {
                        container.removeAllViews();
                        container.addView(view);
                        if (container.getVisibility() == View.GONE) {
                            container.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void a(Context context, com.obrobex.baseadlib.b.b_2 adError) {
                }

                @Override
                public void a(Context context) {

                }
            });
            adRequestList.addAll(com.obrobex.config.a_2.a(activity, 2131492974, 2131492972, DebugAdConfig.getBannerAdsConfig()));
            bannerAd = new com.obrobex.baseadlib.b.e.a_2(activity, adRequestList);
        }
    }

    public void show(Activity activity, final LinearLayout container) {
        if (MixManager.getInstance(activity).hasSubscription()) {
            return;
        }
        initBannerAd(activity, container);
        if (bannerAd != null) {
            bannerAd.c();
        }
    }

    public void onResume() {
        if (bannerAd != null) {
            bannerAd.b();
        }
    }

    public void destroy(Activity activity) {
        if (bannerAd != null) {
            bannerAd.a(activity);
            bannerAd = null;
        }

        if (adRequestList != null) {
            adRequestList.a(null);
            adRequestList = null;
        }
    }
}
