/*
 * Builds ordered lists of ad sources for each placement (exit native, funny home native, banner,
 * full-screen and plain interstitial, video) and picks a publisher id by server region. Each
 * public getter fixes a position key and the ids for every tier, then calls one of four private
 * builders chosen by ad format. A builder creates AdParams for each source in a fixed order, adds
 * layout, size, regional and position extras, and appends them to a new list. It then passes that
 * list to the matching AdConfigParser method with a config string: the caller's when non-empty,
 * otherwise ServerConfig's for the position key. No state is kept between calls, and each list
 * call builds its own list.
 */
package com.obrobex.config;

import android.content.Context;
import android.text.TextUtils;

import com.obrobex.admob.AdmobUnitIds;
import com.obrobex.baseadlib.data.ServerConfig;
import com.obrobex.baseadlib.model.AdParams;
import com.obrobex.baseadlib.model.AdSource;
import com.obrobex.config.settings.AdIdGroupA;
import com.obrobex.config.settings.AdIdGroupB;
import com.obrobex.config.settings.AdIdGroupC;
import com.obrobex.config.settings.EmptyValue;
import com.obrobex.config.settings.PlainValue;
import com.obrobex.config.settings.PublicValue;
import com.obrobex.config.settings.PublicValueB;
import com.obrobex.config.settings.SourceValueA;
import com.obrobex.config.settings.SourceValueB;
import com.obrobex.config.settings.SourceValueC;
import com.obrobex.config.settings.SourceValueD;
import com.obrobex.config.testids.DebugMode;
import com.obrobex.config.testids.TestAdUnitIds;
import com.obrobex.fan.FanUnitIds;
import com.obrobex.vk.VkUnitIds;
import com.obrobex.zjad.ZjadUnitIds;

import java.util.ArrayList;

/**
 * 广告配置
 */
public class AdConfig {
    /**
     * Maps the region number from ServerConfig to a publisher id. Regions 1 and 2 each have their
     * own id; 0 or any other value, such as 5, falls to the default case.
     */
    public static String getPublisherId(Context context) {
        int region = ServerConfig.getRegion(context);
        switch (region) {
            case 1:
                return "pub-YOUR_HK_PUBLISHER_ID";
            case 2:
                return "pub-YOUR_SG_PUBLISHER_ID";
            case 0:
            default:
                return "pub-YOUR_PUBLISHER_ID";
        }
    }


    /**
     * 离开页原生
     */
    public static ArrayList<AdSource> getExitNativeAds(Context context, int layoutId, String sourceConfig) {
        // Passes iconSize -1 and coverSize 0, which the native builder treats as unset, so no
        // source gets an icon_size or cover_width extra.
        return getExitNativeAdsWithSize(context, layoutId, sourceConfig, -1, 0);
    }

    /**
     * 视频
     */
    public static ArrayList<AdSource> getVideoAds(Context context, String sourceConfig) {
        // Video placement keyed by R_V_Video. The ids go to buildVideoList in its parameter order:
        // h group, fan id, m group, vk id, r group.
        return buildVideoList(
                context,
                sourceConfig,
                new PlainValue("R_V_Video"),
                new AdIdGroupC(
                        "YOUR_VIDEO_H_ID",
                        "YOUR_VIDEO_H_HK_ID",
                        "YOUR_VIDEO_H_SG_ID"
                ),
                new SourceValueD("YOUR_VIDEO_FAN_ID"),
                new AdIdGroupC(
                        "YOUR_VIDEO_M_ID",
                        "YOUR_VIDEO_M_HK_ID",
                        "YOUR_VIDEO_M_SG_ID"
                ),
                new PublicValueB("YOUR_VIDEO_VK_ID"),
                new AdIdGroupC(
                        "YOUR_VIDEO_R_ID",
                        "YOUR_VIDEO_R_HK_ID",
                        "YOUR_VIDEO_R_SG_ID"
                )
        );
    }

    /**
     * banner
     */
    public static ArrayList<AdSource> getBannerAds(Context context, int layoutId, int iconLayout, String sourceConfig) {
        // Passes iconSize -1, which buildBannerList treats as unset, so the fan source gets no
        // icon_size extra.
        return getBannerAdsWithIconSize(context, layoutId, iconLayout, sourceConfig, -1);
    }

    /**
     * 离开页原生
     */
    public static ArrayList<AdSource> getExitNativeAdsWithSize(
            Context context,
            int layoutId,
            String sourceConfig,
            float iconSize,
            float coverSize
    ) {
        // Exit native reuses the funny home native builder; only the position key and ids differ.
        return buildNativeList(
                context,
                layoutId,
                sourceConfig,
                new PlainValue("R_N_Exit"),
                iconSize,
                coverSize,
                new AdIdGroupB(
                        "YOUR_EXIT_NATIVE_H_ID",
                        "YOUR_EXIT_NATIVE_H_HK_ID",
                        "YOUR_EXIT_NATIVE_H_SG_ID"
                ),
                new SourceValueC("YOUR_EXIT_NATIVE_FAN_ID"),
                new AdIdGroupB(
                        "YOUR_EXIT_NATIVE_M_ID",
                        "YOUR_EXIT_NATIVE_M_HK_ID",
                        "YOUR_EXIT_NATIVE_M_SG_ID"
                ),
                new PublicValue("YOUR_EXIT_NATIVE_VK_ID"),
                new AdIdGroupB(
                        "YOUR_EXIT_NATIVE_R_ID",
                        "YOUR_EXIT_NATIVE_R_HK_ID",
                        "YOUR_EXIT_NATIVE_R_SG_ID"
                )
        );
    }

    /**
     * banner
     */
    public static ArrayList<AdSource> getBannerAdsWithIconSize(
            Context context,
            int layoutId,
            int iconLayout,
            String sourceConfig,
            float iconSize
    ) {
        // Banner placement keyed by AD_B. This key selects both the server banner config and the
        // fan source's no-click area.
        return buildBannerList(
                context,
                layoutId,
                iconLayout,
                sourceConfig,
                new PlainValue("AD_B"),
                iconSize,
                new AdIdGroupB(
                        "YOUR_BANNER_H_ID",
                        "YOUR_BANNER_H_HK_ID",
                        "YOUR_BANNER_H_SG_ID"
                ),
                new SourceValueB("YOUR_BANNER_FAN_ID"),
                new AdIdGroupB(
                        "YOUR_BANNER_M_ID",
                        "YOUR_BANNER_M_HK_ID",
                        "YOUR_BANNER_M_SG_ID"
                ),
                new PublicValue("YOUR_BANNER_VK_ID"),
                new AdIdGroupB(
                        "YOUR_BANNER_R_ID",
                        "YOUR_BANNER_R_HK_ID",
                        "YOUR_BANNER_R_SG_ID"
                )
        );
    }

    /**
     * 插屏全屏
     */
    public static ArrayList<AdSource> getFullScreenAds(Context context, String sourceConfig) {
        // Full-screen interstitial keyed by I_Full. Each admob group has an empty second id, and
        // the vk slot is null because buildInterstitialList builds no vk source. The key is not
        // AD_INTERSTITIAL, so these sources get no adx_id extra.
        return buildInterstitialList(
                context,
                sourceConfig,
                new PlainValue("I_Full"),
                new AdIdGroupA(
                        "YOUR_FULL_SCREEN_H_ID",
                        "",
                        "YOUR_FULL_SCREEN_H_SG_ID"
                ),
                new SourceValueA("YOUR_FULL_SCREEN_FAN_ID"),
                new AdIdGroupA(
                        "YOUR_FULL_SCREEN_M_ID",
                        "",
                        "YOUR_FULL_SCREEN_M_SG_ID"
                ),
                null,
                new AdIdGroupA(
                        "YOUR_FULL_SCREEN_R_ID",
                        "",
                        "YOUR_FULL_SCREEN_R_SG_ID"
                )
        );
    }

    /*
     * funny home 原生
     */
    public static ArrayList<AdSource> getFunnyHomeNativeAds(Context context, int layoutId, String sourceConfig) {
        // Same defaults as getExitNativeAds: iconSize -1 and coverSize 0 leave both size extras
        // off.
        return getFunnyHomeNativeAdsWithSize(context, layoutId, sourceConfig, -1, 0);
    }

    /*
     * funny home 原生
     */
    public static ArrayList<AdSource> getFunnyHomeNativeAdsWithSize(
            Context context,
            int layoutId,
            String sourceConfig,
            float iconSize,
            float coverSize
    ) {
        // Funny home native keyed by R_N_FunnyHome. It shares buildNativeList with the exit native
        // list, so any change to that builder affects both placements.
        return buildNativeList(
                context,
                layoutId,
                sourceConfig,
                new PlainValue("R_N_FunnyHome"),
                iconSize,
                coverSize,
                new AdIdGroupB(
                        "YOUR_FUNNY_HOME_H_ID",
                        "YOUR_FUNNY_HOME_H_HK_ID",
                        "YOUR_FUNNY_HOME_H_SG_ID"
                ),
                new SourceValueC("YOUR_FUNNY_HOME_FAN_ID"),
                new AdIdGroupB(
                        "YOUR_FUNNY_HOME_M_ID",
                        "YOUR_FUNNY_HOME_M_HK_ID",
                        "YOUR_FUNNY_HOME_M_SG_ID"
                ),
                new PublicValue("YOUR_FUNNY_HOME_VK_ID"),
                new AdIdGroupB(
                        "YOUR_FUNNY_HOME_R_ID",
                        "YOUR_FUNNY_HOME_R_HK_ID",
                        "YOUR_FUNNY_HOME_R_SG_ID"
                )
        );
    }

    /**
     * 插屏
     */
    public static ArrayList<AdSource> getInterstitialAds(Context context, String sourceConfig) {
        // Plain interstitial keyed by AD_INTERSTITIAL, the only key for which the h admob source
        // also carries an adx_id extra. The vk slot is passed as null.
        return buildInterstitialList(
                context,
                sourceConfig,
                new PlainValue("AD_INTERSTITIAL"),
                new AdIdGroupA(
                        "YOUR_INTERSTITIAL_H_ID",
                        "",
                        "YOUR_INTERSTITIAL_H_SG_ID"
                ),
                new SourceValueA("YOUR_INTERSTITIAL_FAN_ID"),
                new AdIdGroupA(
                        "YOUR_INTERSTITIAL_M_ID",
                        "",
                        "YOUR_INTERSTITIAL_M_SG_ID"
                ),
                null,
                new AdIdGroupA(
                        "YOUR_INTERSTITIAL_R_ID",
                        "",
                        "YOUR_INTERSTITIAL_R_SG_ID"
                )
        );
    }

    /**
     * banner ads list
     *
     * @param layoutId     layout id for R.layout.
     * @param iconLayoutId layout id for the fan source, falls back to layoutId when 0
     * @param sourceConfig source cfg
     * @param position     position instance
     * @param admobH       admob ids for the "h" source
     * @param fanId        fan placement id
     * @param admobM       admob ids for the "m" source
     * @param vkId         vk id
     * @param admobR       admob ids for the "r" source
     * @return list
     */
    private static ArrayList<AdSource> buildBannerList(
            Context context,
            int layoutId,
            int iconLayoutId,
            String sourceConfig,
            PlainValue position,
            float iconSize,
            AdIdGroupB admobH,
            SourceValueB fanId,
            AdIdGroupB admobM,
            PublicValue vkId,
            AdIdGroupB admobR
    ) {
        // A new list per call. Sources are appended in the fixed order h admob, h fan, m admob, n
        // vk, r admob, n zjad before the parser sees them.
        ArrayList<AdSource> ads = new ArrayList<>();

        // The group's first id becomes the unit id, and the second and third go into the hk_id and
        // sg_id extras. A layoutId of 0 means no layout_id extra at all.
        AdParams params = new AdParams(admobH.getFirstId());
        if (layoutId != 0) params.getExtras().putInt("layout_id", layoutId);
        params.getExtras().putString("hk_id", admobH.getSecondId());
        params.getExtras().putString("sg_id", admobH.getThirdId());
        // The tag is the second AdSource argument and is separate from the unit type, so the admob
        // and fan sources can both carry h.
        ads.add(new AdSource(AdmobUnitIds.BANNER, "h", params));

        params = new AdParams(fanId.getValue());
        // The fan source prefers iconLayoutId and falls back to layoutId. For example,
        // iconLayoutId 0 with layoutId 5 gives layout_id 5, iconLayoutId 7 gives 7, and both 0
        // adds no layout_id.
        if (iconLayoutId != 0) {
            params.getExtras().putInt("layout_id", iconLayoutId);
        } else if (layoutId != 0) {
            params.getExtras().putInt("layout_id", layoutId);
        }
        // -1 is the unset marker for iconSize and is compared exactly as a float. Any other value,
        // including 0, is stored.
        if (iconSize != -1) params.getExtras().putFloat("icon_size", iconSize);
        // Only the fan source gets no_click_area, which is read from ServerConfig for this
        // placement's position key.
        params.getExtras().putString("no_click_area", ServerConfig.getNoClickArea(context, position.getValue()));
        ads.add(new AdSource(FanUnitIds.BANNER, "h", params));

        // The m and r admob sources repeat the h pattern, each with its own three-id group.
        params = new AdParams(admobM.getFirstId());
        if (layoutId != 0) params.getExtras().putInt("layout_id", layoutId);
        params.getExtras().putString("hk_id", admobM.getSecondId());
        params.getExtras().putString("sg_id", admobM.getThirdId());
        ads.add(new AdSource(AdmobUnitIds.BANNER, "m", params));

        // The vk source carries only the layout, with no regional ids or size extras.
        params = new AdParams(vkId.getValue());
        if (layoutId != 0) params.getExtras().putInt("layout_id", layoutId);
        ads.add(new AdSource(VkUnitIds.BANNER, "n", params));

        params = new AdParams(admobR.getFirstId());
        if (layoutId != 0) params.getExtras().putInt("layout_id", layoutId);
        params.getExtras().putString("hk_id", admobR.getSecondId());
        params.getExtras().putString("sg_id", admobR.getThirdId());
        ads.add(new AdSource(AdmobUnitIds.BANNER, "r", params));

        // The zjad source is created with an empty id string and only the layout extra. It shares
        // the tag n with the vk source.
        params = new AdParams("");
        if (layoutId != 0) params.getExtras().putInt("layout_id", layoutId);
        ads.add(new AdSource(ZjadUnitIds.BANNER, "n", params));

        // A non-empty sourceConfig from the caller wins. Null or empty, which TextUtils.isEmpty
        // treats alike, falls back to the server banner config for the position key. Both branches
        // call the same parser with the same list.
        if (TextUtils.isEmpty(sourceConfig)) {
            AdConfigParser.parseBannerSources(ServerConfig.getBannerConfig(context, position.getValue()), ads);
        } else {
            AdConfigParser.parseBannerSources(sourceConfig, ads);
        }

        // Returns the same list object the parser received, so any change the parser made to it in
        // place is what the caller gets.
        return ads;
    }

    /**
     * native ads list
     *
     * @param layoutId     layout id for R.layout.
     * @param sourceConfig source cfg
     * @param position     position instance
     * @param coverSize    cover width of the image
     * @param admobH       admob ids for the "h" source
     * @param fanId        fan placement id
     * @param admobM       admob ids for the "m" source
     * @param vkId         vk id
     * @param admobR       admob ids for the "r" source
     * @return list
     */
    private static ArrayList<AdSource> buildNativeList(
            Context context,
            int layoutId,
            String sourceConfig,
            PlainValue position,
            float iconSize,
            float coverSize,
            AdIdGroupB admobH,
            SourceValueC fanId,
            AdIdGroupB admobM,
            PublicValue vkId,
            AdIdGroupB admobR
    ) {
        // Same source order and tags as the banner builder, but with native unit types. The fan
        // source here uses layoutId directly because there is no separate icon layout.
        ArrayList<AdSource> ads = new ArrayList<>();

        AdParams params = new AdParams(admobH.getFirstId());
        if (layoutId != 0) params.getExtras().putInt("layout_id", layoutId);
        // cover_width is added only for a positive coverSize, so the 0 passed by the short getters
        // adds nothing. The vk and zjad sources never get it.
        if (coverSize > 0) params.getExtras().putFloat("cover_width", coverSize);
        params.getExtras().putString("hk_id", admobH.getSecondId());
        params.getExtras().putString("sg_id", admobH.getThirdId());
        ads.add(new AdSource(AdmobUnitIds.NATIVE, "h", params));

        params = new AdParams(fanId.getValue());
        if (layoutId != 0) params.getExtras().putInt("layout_id", layoutId);
        // icon_size goes only to the fan source, and only when iconSize is not -1. For example,
        // 24f is stored and -1 is skipped.
        if (iconSize != -1) params.getExtras().putFloat("icon_size", iconSize);
        if (coverSize > 0) params.getExtras().putFloat("cover_width", coverSize);
        params.getExtras().putString("no_click_area", ServerConfig.getNoClickArea(context, position.getValue()));
        ads.add(new AdSource(FanUnitIds.NATIVE, "h", params));

        params = new AdParams(admobM.getFirstId());
        if (layoutId != 0) params.getExtras().putInt("layout_id", layoutId);
        if (coverSize > 0) params.getExtras().putFloat("cover_width", coverSize);
        params.getExtras().putString("hk_id", admobM.getSecondId());
        params.getExtras().putString("sg_id", admobM.getThirdId());
        ads.add(new AdSource(AdmobUnitIds.NATIVE, "m", params));

        // The vk native source takes only layoutId, with no cover_width even when coverSize is
        // positive.
        params = new AdParams(vkId.getValue());
        if (layoutId != 0) params.getExtras().putInt("layout_id", layoutId);
        ads.add(new AdSource(VkUnitIds.NATIVE, "n", params));

        params = new AdParams(admobR.getFirstId());
        if (layoutId != 0) params.getExtras().putInt("layout_id", layoutId);
        if (coverSize > 0) params.getExtras().putFloat("cover_width", coverSize);
        params.getExtras().putString("hk_id", admobR.getSecondId());
        params.getExtras().putString("sg_id", admobR.getThirdId());
        ads.add(new AdSource(AdmobUnitIds.NATIVE, "r", params));

        params = new AdParams("");
        if (layoutId != 0) params.getExtras().putInt("layout_id", layoutId);
        ads.add(new AdSource(ZjadUnitIds.NATIVE, "n", params));

        // Config choice mirrors the banner builder, using the server native config for the
        // position key when sourceConfig is null or empty.
        if (TextUtils.isEmpty(sourceConfig)) {
            AdConfigParser.parseNativeSources(ServerConfig.getNativeConfig(context, position.getValue()), ads);
        } else {
            AdConfigParser.parseNativeSources(sourceConfig, ads);
        }

        return ads;
    }

    /**
     * interstitial ads list
     *
     * @param sourceConfig source cfg.
     * @param position     position instance
     * @param admobH       admob ids for the "h" source
     * @param fanId        fan placement id
     * @param admobM       admob ids for the "m" source
     * @param vkId         vk id, callers pass null
     * @param admobR       admob ids for the "r" source
     * @return list
     */
    private static ArrayList<AdSource> buildInterstitialList(
            Context context,
            String sourceConfig,
            PlainValue position,
            AdIdGroupA admobH,
            SourceValueA fanId,
            AdIdGroupA admobM,
            EmptyValue vkId,
            AdIdGroupA admobR
    ) {
        // This list holds four sources: h admob, h fan, m admob, r admob. None gets a layout or
        // size extra; instead each one carries ad_position_key set to the position value.
        ArrayList<AdSource> ads = new ArrayList<>();

        AdParams params = new AdParams(admobH.getFirstId());
        params.getExtras().putString("hk_id", admobH.getSecondId());
        params.getExtras().putString("sg_id", admobH.getThirdId());
        params.getExtras().putString("ad_position_key", position.getValue());
        // Only AD_INTERSTITIAL gets adx_id, and only on the h admob source. DebugMode decides
        // which of the two branches fills it.
        if (position.getValue().equals("AD_INTERSTITIAL")) {
            params.getExtras().putString("adx_id", DebugMode.isDebugEnabled() ?
                    "YOUR_ADX_ID" :
                    TestAdUnitIds.getRandomInterstitialTestId()
            );
        }
        ads.add(new AdSource(AdmobUnitIds.INTERSTITIAL, "h", params));

        // The fan interstitial has just its placement id and the position key, with no regional
        // ids.
        params = new AdParams(fanId.getValue());
        params.getExtras().putString("ad_position_key", position.getValue());
        ads.add(new AdSource(FanUnitIds.INTERSTITIAL, "h", params));

        params = new AdParams(admobM.getFirstId());
        params.getExtras().putString("hk_id", admobM.getSecondId());
        params.getExtras().putString("sg_id", admobM.getThirdId());
        params.getExtras().putString("ad_position_key", position.getValue());
        ads.add(new AdSource(AdmobUnitIds.INTERSTITIAL, "m", params));

        // no vk source is built here; a non-null id fails
        if (vkId != null) {
            vkId.getValue();
            throw null;
        }

        // The r admob source is built like m, with regional ids and the position key but no
        // adx_id.
        params = new AdParams(admobR.getFirstId());
        params.getExtras().putString("hk_id", admobR.getSecondId());
        params.getExtras().putString("sg_id", admobR.getThirdId());
        params.getExtras().putString("ad_position_key", position.getValue());
        ads.add(new AdSource(AdmobUnitIds.INTERSTITIAL, "r", params));

        // Same override rule as the other builders, reading the server interstitial config for the
        // position key when sourceConfig is null or empty.
        if (TextUtils.isEmpty(sourceConfig)) {
            AdConfigParser.parseInterstitialSources(ServerConfig.getInterstitialConfig(context,position.getValue()), ads);
        } else {
            AdConfigParser.parseInterstitialSources(sourceConfig, ads);
        }

        return ads;
    }

    /**
     * video ads list
     *
     * @param sourceConfig source cfg.
     * @param position     position instance
     * @param admobH       admob ids for the "h" source
     * @param fanId        fan placement id
     * @param admobM       admob ids for the "m" source
     * @param vkId         vk id
     * @param admobR       admob ids for the "r" source
     * @return list
     */
    private static ArrayList<AdSource> buildVideoList(
            Context context,
            String sourceConfig,
            PlainValue position,
            AdIdGroupC admobH,
            SourceValueD fanId,
            AdIdGroupC admobM,
            PublicValueB vkId,
            AdIdGroupC admobR
    ) {
        // This list holds five sources: h admob, h fan, m admob, n vk, r admob. There is no zjad
        // source, and no layout, size or position-key extras.
        ArrayList<AdSource> ads = new ArrayList<>();

        AdParams params = new AdParams(admobH.getFirstId());
        params.getExtras().putString("hk_id", admobH.getSecondId());
        params.getExtras().putString("sg_id", admobH.getThirdId());
        ads.add(new AdSource(AdmobUnitIds.VIDEO, "h", params));

        // The fan video source is built inline with only its placement id.
        ads.add(new AdSource(FanUnitIds.VIDEO, "h", new AdParams(fanId.getValue())));

        params = new AdParams(admobM.getFirstId());
        params.getExtras().putString("hk_id", admobM.getSecondId());
        params.getExtras().putString("sg_id", admobM.getThirdId());
        ads.add(new AdSource(AdmobUnitIds.VIDEO, "m", params));

        // Unlike the interstitial list, video always adds a vk source, so vkId must be non-null here
        // or getValue() throws.
        ads.add(new AdSource(VkUnitIds.VIDEO, "n",
                new AdParams(vkId.getValue())));

        params = new AdParams(admobR.getFirstId());
        params.getExtras().putString("hk_id", admobR.getSecondId());
        params.getExtras().putString("sg_id", admobR.getThirdId());
        ads.add(new AdSource(AdmobUnitIds.VIDEO, "r", params));

        // Same override rule as the other builders; the server video config for the position key
        // is used when sourceConfig is null or empty.
        if (TextUtils.isEmpty(sourceConfig)) {
            AdConfigParser.parseVideoSources(ServerConfig.getVideoConfig(context,position.getValue()), ads);
        } else {
            AdConfigParser.parseVideoSources(sourceConfig, ads);
        }

        // Returns the list as it stands after parseVideoSources has had it.
        return ads;
    }

}
