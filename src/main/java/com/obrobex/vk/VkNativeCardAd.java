/*
 * Adapts a VK myTarget native ad to the mediation's native-ad contract. load checks its arguments,
 * reads the numeric slot id and an optional layout override from the ad config, then creates a
 * NativeAd and starts loading it. When the SDK reports a banner, buildAdView inflates the card
 * layout, fills it with the banner's text, places the SDK icon and media views and registers the
 * card for clicks; the card or a failure then goes to the MediationListener. The nativeAd field is
 * shared by load, buildAdView and destroy, and destroy detaches the SDK listener so later
 * callbacks stop reaching the mediation.
 */
package com.obrobex.vk;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.my.target.nativeads.NativeAd;
import com.my.target.nativeads.banners.NativePromoBanner;
import com.my.target.nativeads.factories.NativeViewsFactory;
import com.my.target.nativeads.views.IconAdView;
import com.my.target.nativeads.views.MediaAdView;
import com.obrobex.baseadlib.ads.AdConfig;
import com.obrobex.baseadlib.ads.AdErrorMessage;
import com.obrobex.baseadlib.ads.AdRequest;
import com.obrobex.baseadlib.ads.mediation.Mediation.MediationListener;
import com.obrobex.baseadlib.ads.mediation.NativeMediation;
import com.obrobex.baseadlib.log.AdLogger;
import com.obrobex.baseadlib.utils.AdUtils;

import java.util.ArrayList;
import java.util.List;

public class VkNativeCardAd extends NativeMediation {

    /**
     * Layout inflated by buildAdView; load replaces it with the config's "layout_id" param when
     * params exist, falling back to this default. A replacement layout must contain every view id
     * buildAdView looks up, otherwise findViewById yields null, the fill step throws, and onLoad
     * reports the ad as failed.
     */
    int layoutId = R.layout.ad_native_card;
    /**
     * Set by load and cleared by destroy; while it is null buildAdView returns null.
     */
    NativeAd nativeAd;
    AdConfig adConfig;

    /**
     * Used only by getTag; it is stored before the id is parsed, so the tag shows the configured
     * id even when parsing fails.
     */
    String adId;

    /**
     * Returns null when no ad is loaded, when title plus description is blocked, or when filling
     * the layout throws (the exception is logged).
     */
    private synchronized View buildAdView(Context context) {
        View adView = null;
        if (nativeAd == null) {
            return adView;
        }
        try {
            final NativePromoBanner nativePromoBanner = nativeAd.getBanner();
            // Blocked text discards the ad, and onLoad then reports failure.
            boolean blocked = AdUtils.isBlocked(context, nativePromoBanner.getTitle() + nativePromoBanner.getDescription());
            if (blocked) {
                return null;
            }

            // Inflated with no parent, so the root's layout attributes are not applied and whoever
            // receives the card attaches it.
            adView = LayoutInflater.from(context).inflate(layoutId, null);
            TextView titleTextView = adView.findViewById(R.id.ad_title_textview);
            TextView descriptionTextView = adView.findViewById(R.id.ad_describe_textview);
            Button actionBtn = adView.findViewById(R.id.ad_action_button);
            ImageView iconImageView = adView.findViewById(R.id.ad_icon_imageview);
            // The static icon and cover images are hidden and their containers shown, because the
            // SDK-supplied IconAdView and MediaAdView added below draw the icon and cover instead.
            iconImageView.setVisibility(View.GONE);

            LinearLayout iconContainer = adView.findViewById(R.id.ad_icon_container);
            iconContainer.setVisibility(View.VISIBLE);

            ImageView contentImageView = adView.findViewById(R.id.ad_cover_imageview);
            contentImageView.setVisibility(View.GONE);

            LinearLayout mediaContainer = adView.findViewById(R.id.ad_cover_mediaview);
            mediaContainer.setVisibility(View.VISIBLE);

            titleTextView.setText(nativePromoBanner.getTitle());
            descriptionTextView.setText(nativePromoBanner.getDescription());
            actionBtn.setText(nativePromoBanner.getCtaText());

            IconAdView iconAdView = NativeViewsFactory.getIconAdView(context);
            int iconSize = context.getResources().getDimensionPixelSize(R.dimen.ad_native_banner_icon_size);
            // LinearLayout.LayoutParams assumes ad_icon_container is a LinearLayout, as its
            // declaration above does.
            ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(iconSize, iconSize);
            iconContainer.addView(iconAdView, layoutParams);

            MediaAdView mediaAdView = NativeViewsFactory.getMediaAdView(context);
            mediaContainer.addView(mediaAdView);

            // регистрируем view для кликов
            List<View> views = new ArrayList<>();
            // The title, description, button and both SDK views form the clickable set; other
            // parts of the card are not listed.
            views.add(titleTextView);
            views.add(descriptionTextView);
            views.add(actionBtn);
            views.add(iconAdView);
            views.add(mediaAdView);
            nativeAd.registerView(adView, views);
        } catch (Throwable e) {
            // Any failure, such as a layout missing one of the expected ids, is logged and turned
            // into a null result.
            AdLogger.getInstance().logThrowable(context, e);
            adView = null;
        }

        return adView;
    }

    /**
     * Returns right after starting the request; the outcome arrives later through the
     * NativeAdListener callbacks, which forward it to listener with the same activity.
     */
    @Override
    public void load(Activity activity, AdRequest adRequest, MediationListener listener) {
        AdLogger.getInstance().log(activity, "VKNativeCard:load");
        // A null listener cannot be told about the failure, so it becomes an exception; any other
        // missing argument is reported through the listener and load stops before touching the
        // SDK.
        if (activity == null || adRequest == null || adRequest.getAdConfig() == null || listener == null) {
            if (listener == null) {
                throw new IllegalArgumentException("VKNativeCard:Please check MediationListener is right.");
            } else {
                listener.onAdLoadFailed(activity, new AdErrorMessage("VKNativeCard:Please check params is right."));
            }
            return;
        }
        VkHelper.init(activity);

        try {
            adConfig = adRequest.getAdConfig();

            if (adConfig.getParams() != null) {
                layoutId = adConfig.getParams().getInt("layout_id", R.layout.ad_native_card);
            }
            this.adId = adConfig.getId();
            // The config id must be a numeric slot id; a non-numeric id makes parseInt throw,
            // which the catch below reports to the listener as a load failure.
            nativeAd = new NativeAd(Integer.parseInt(adConfig.getId()), activity.getApplicationContext());
            nativeAd.setCachePolicy(0);
            nativeAd.setListener(new NativeAd.NativeAdListener() {
                @Override
                public void onLoad(NativePromoBanner promoBanner, NativeAd ad) {
                    // Built with the activity, not the application context given to the NativeAd,
                    // and rebuilt on each onLoad, so every successful load hands over a fresh card
                    // view.
                    View nativeAdView = buildAdView(activity);
                    if (listener != null) {
                        if (nativeAdView != null) {
                            listener.onAdLoad(activity, nativeAdView);
                            AdLogger.getInstance().log(activity, "VKNativeCard:onLoad");
                        } else {
                            listener.onAdLoadFailed(activity, new AdErrorMessage("VKNativeCard:getAdView failed"));
                        }
                    }
                }

                @Override
                public void onNoAd(String reason, NativeAd ad) {
                    // The SDK's reason string is carried inside the error message passed on below.
                    AdLogger.getInstance().log(activity, "VKNativeCard:onError " + reason);
                    if (listener != null) {
                        listener.onAdLoadFailed(activity, new AdErrorMessage("VKNativeCard:onError " + reason));
                    }
                }

                @Override
                public void onShow(NativeAd ad) {
                    AdLogger.getInstance().log(activity, "VKNativeCard:onShow");
                    if (listener != null) {
                        listener.onAdShow(activity);
                    }
                }

                @Override
                public void onClick(NativeAd nativeAd) {
                    AdLogger.getInstance().log(activity, "VKNativeCard:onClick");
                    if (listener != null) {
                        listener.onAdClick(activity);
                    }
                }

                // Video playback events are only logged; the mediation listener hears nothing
                // about them.
                @Override
                public void onVideoComplete(NativeAd ad) {
                    AdLogger.getInstance().log(activity, "VKNativeCard:onVideoComplete");
                }

                @Override
                public void onVideoPause(NativeAd ad) {
                    AdLogger.getInstance().log(activity, "VKNativeCard:onVideoPause");
                }

                @Override
                public void onVideoPlay(NativeAd ad) {
                    AdLogger.getInstance().log(activity, "VKNativeCard:onVideoPlay");
                }
            });

            nativeAd.load();
        } catch (Throwable t) {
            // The check at the top of load guarantees listener is non-null here, so a failure to
            // create or start the ad always reaches it.
            listener.onAdLoadFailed(activity, new AdErrorMessage("VKNativeCard:load exception, please check log"));
            AdLogger.getInstance().logThrowable(activity, t);
        }


    }

    /**
     * Synchronized with buildAdView, so the ad cannot be cleared halfway through building a card.
     * Removing the SDK listener keeps late callbacks from reaching the mediation listener, and
     * after this buildAdView returns null until the next load.
     */
    @Override
    public synchronized void destroy(Activity activity) {
        try {
            if (nativeAd != null) {
                nativeAd.setListener(null);
                nativeAd = null;
            }
        } catch (Throwable e) {
            AdLogger.getInstance().logThrowable(activity, e);
        }
    }

    /**
     * Combines a fixed prefix with the id from the last load to identify this adapter.
     */
    @Override
    public String getTag() {
        return "VKNativeCard@" + formatAdId(adId);
    }

}
