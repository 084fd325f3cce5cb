/*
 * Checks the rules beneath the ad placements directly. It covers how source codes parse into
 * ordered ad sources and how each format's default list is replaced by a given or server config.
 * It also covers the time and rate gates of the exit and splash ads, the debug ad switches, the
 * language index fallback, and the reward and interstitial callbacks. Server values go in through
 * preferences, and AdConfig and the singletons are reset after each change so the new values are
 * read.
 */
package melvilor.relaxandsleep.whitenoise.ads;

import android.app.Activity;
import android.app.Application;

import com.obrobex.baseadlib.model.AdSource;
import com.obrobex.config.AdConfig;
import com.obrobex.config.AdConfigParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import melvilor.relaxandsleep.whitenoise.MainActivity;
import melvilor.relaxandsleep.whitenoise.TestSupport;
import melvilor.relaxandsleep.whitenoise.adconfig.DebugAdConfig;
import melvilor.relaxandsleep.whitenoise.adhelper.AdManager;
import melvilor.relaxandsleep.whitenoise.adhelper.AdShowPolicy;
import melvilor.relaxandsleep.whitenoise.adhelper.BasicAdListener;
import melvilor.relaxandsleep.whitenoise.adhelper.FullAdListener;
import melvilor.relaxandsleep.whitenoise.adviews.InterstitialAdManager;
import melvilor.relaxandsleep.whitenoise.util.LocaleHelper;

import static android.os.Looper.getMainLooper;
import static melvilor.relaxandsleep.whitenoise.TestSupport.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the ad jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {

    private Application app;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        TestSupport.resetAdConfig();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // These DebugAdConfig statics survive between tests and resetSingletons does not touch
        // them, so a test that turns debug ads on must not leak that into the next.
        DebugAdConfig.debugAdEnabled = false;
        DebugAdConfig.fullAdsConfig = "[]";
        Arrays.fill(DebugAdConfig.fullAdsEnabled, false);
    }

    /**
     * Renders each source as key/level, so admob_banner at level h becomes admob_banner/h, and
     * lists compare as strings.
     */
    private static List<String> codes(List<AdSource> list) {
        List<String> out = new ArrayList<>();
        for (AdSource source : list) {
            out.add(source.getKey() + "/" + source.getLevel());
        }
        return out;
    }

    @Test
    public void parserOrdersByCodesDropsUnknownOnesAndKeepsTheListOnBadInput() {
        // parseBannerSources rewrites the list it is given, which here starts as the default
        // banner sources.
        ArrayList<AdSource> list = AdConfig.getBannerAds(app, 0, 0, null);
        // Six codes give four sources in code order. "s" becomes zjad_banner/n, "x" and the native
        // code "a-n-h" are dropped, and the repeated "a-b-h" is kept twice.
        AdConfigParser.parseBannerSources("[\"s\",\"a-b-r\",\"x\",\"a-n-h\",\"a-b-h\",\"a-b-h\"]", list);
        assertEquals(List.of("zjad_banner/n", "admob_banner/r", "admob_banner/h", "admob_banner/h"), codes(list));
        // Malformed input leaves the four parsed sources as they are.
        AdConfigParser.parseBannerSources("not json", list);
        AdConfigParser.parseBannerSources("", list);
        assertEquals(4, list.size());

        // "vk" looks up level "n", which also answers any other level; "s" is no interstitial code.
        ArrayList<AdSource> native_ = AdConfig.getExitNativeAds(app, 0, null);
        assertEquals(List.of("admob_native/m", "vk_native/n"),
                codes(AdConfigParser.parseNativeSources("[\"a-n-m\",\"vk\"]", native_)));
        assertEquals("vk_native", AdConfigParser.findMatchingSource("vk_native", "h", native_).getKey());
        assertEquals(List.of("fan_interstitial/h"), codes(AdConfigParser.parseInterstitialSources("[\"s\",\"f-i-h\"]",
                AdConfig.getInterstitialAds(app, null))));
        // Of the two video codes, only "a-v-m" yields a source.
        assertEquals(List.of("admob_video/m"), codes(AdConfigParser.parseVideoSources("[\"f-v-r\",\"a-v-m\"]",
                AdConfig.getVideoAds(app, null))));
    }

    @Test
    public void eachFormatBuildsItsSourcesThenAppliesTheGivenOrServerConfig() {
        // With no config, banner and native list admob h, fan h, admob m, vk n, admob r and zjad
        // n. Video has no zjad, and full-screen has neither zjad nor vk.
        assertEquals(List.of("admob_banner/h", "fan_banner/h", "admob_banner/m", "vk_banner/n", "admob_banner/r",
                "zjad_banner/n"), codes(AdConfig.getBannerAds(app, 1, 2, null)));
        assertEquals(List.of("admob_native/h", "fan_native/h", "admob_native/m", "vk_native/n", "admob_native/r",
                "zjad_native/n"), codes(AdConfig.getExitNativeAds(app, 1, null)));
        assertEquals(List.of("admob_interstitial/h", "fan_interstitial/h", "admob_interstitial/m",
                "admob_interstitial/r"), codes(AdConfig.getFullScreenAds(app, null)));
        assertEquals(List.of("admob_video/h", "fan_video/h", "admob_video/m", "vk_video/n", "admob_video/r"),
                codes(AdConfig.getVideoAds(app, null)));

        // Server configs are stored in preferences under a key for each format and placement.
        prefs().edit().putString("server_banner_config_AD_B", "[\"vk\"]")
                .putString("server_interstitial_config_AD_INTERSTITIAL", "[\"a-i-m\"]").apply();
        // The stored banner config replaces the defaults with vk alone.
        assertEquals(List.of("vk_banner/n"), codes(AdConfig.getBannerAds(app, 1, 2, null)));
        // A config passed in takes precedence over the stored one.
        assertEquals(List.of("admob_banner/r"), codes(AdConfig.getBannerAds(app, 1, 2, "[\"a-b-r\"]")));
        assertEquals(List.of("admob_interstitial/m"), codes(AdConfig.getInterstitialAds(app, null)));
        // The interstitial server config does not reach getFullScreenAds, which keeps its four
        // defaults.
        assertEquals(4, AdConfig.getFullScreenAds(app, null).size());
    }

    @Test
    public void exitAdWaitsForTheSecondOpenAndTheServerInterval() {
        // The exit interval of 2 is checked below against show times one and three hours back, so
        // it counts hours.
        prefs().edit().putString("server_extends_data",
                "{\"full_screen_ad_config\":{\"exit_app_show_ad_interval\":2}}").apply();
        AdShowPolicy policy = AdShowPolicy.getInstance(app);
        // On the first open the exit ad is refused.
        assertFalse(policy.shouldShowExitAd(app));
        policy.setFirstOpen(app, false);
        assertTrue(policy.shouldShowExitAd(app));
        long hour = 60 * 60 * 1000L;
        // One hour since the last show is inside the two-hour interval; three hours is past it.
        policy.setExitAdShowTime(app, System.currentTimeMillis() - hour);
        assertFalse(policy.shouldShowExitAd(app));
        policy.setExitAdShowTime(app, System.currentTimeMillis() - 3 * hour);
        assertTrue(policy.shouldShowExitAd(app));

        // AdConfig reads server values once, so it is reset before the new interval is stored, and
        // the singletons after, so that the policy sees it.
        TestSupport.resetAdConfig();
        prefs().edit().putString("server_extends_data",
                "{\"full_screen_ad_config\":{\"exit_app_show_ad_interval\":999999}}").apply();
        TestSupport.resetSingletons();
        assertFalse(AdShowPolicy.getInstance(app).shouldShowExitAd(app));
        DebugAdConfig.debugAdEnabled = true;
        // With debug ads on, the same check passes despite the huge interval.
        assertTrue(AdShowPolicy.getInstance(app).shouldShowExitAd(app));
    }

    @Test
    public void splashAdWaitsForTheSecondOpenItsIntervalAndItsRate() {
        // The splash interval of 5 is checked against 4 and 6 minutes back, so it counts minutes;
        // a rate of 100 lets every draw through.
        prefs().edit().putString("server_extends_data",
                "{\"full_screen_ad_config\":{\"splash_show_ad_interval\":5,\"splash_show_ad_rate\":100}}").apply();
        AdShowPolicy policy = AdShowPolicy.getInstance(app);
        // The first open refuses the splash ad too.
        assertFalse(policy.shouldShowSplashAd(app));
        policy.setFirstOpen(app, false);
        policy.setSplashAdShowTime(app, System.currentTimeMillis() - 4 * 60 * 1000L);
        assertFalse(policy.shouldShowSplashAd(app));
        policy.setSplashAdShowTime(app, System.currentTimeMillis() - 6 * 60 * 1000L);
        assertTrue(policy.shouldShowSplashAd(app));

        // A rate below every draw (0..99) never shows.
        TestSupport.resetAdConfig();
        prefs().edit().putString("server_extends_data",
                "{\"full_screen_ad_config\":{\"splash_show_ad_rate\":-1}}").apply();
        TestSupport.resetSingletons();
        assertFalse(AdShowPolicy.getInstance(app).shouldShowSplashAd(app));
    }

    @Test
    public void debugAdConfigLoadsItsListsAndFlagsOnlyWhenOn() {
        prefs().edit().putString("pref_key_config_full_ads", "[\"f-i-h\",\"vk\"]").apply();
        // The stored list is ignored while the debug switch in preferences is off.
        DebugAdConfig.loadDebugConfig(app);
        assertFalse(DebugAdConfig.debugAdEnabled);
        assertNull(DebugAdConfig.getFullAdsConfig());

        prefs().edit().putBoolean("pref_key_is_debug_ad", true).apply();
        DebugAdConfig.loadDebugConfig(app);
        // With the switch on, the list is loaded and the three fullAdsEnabled flags become false,
        // true, true.
        assertArrayEquals(new boolean[]{false, true, true}, DebugAdConfig.fullAdsEnabled);
        assertEquals("[\"f-i-h\",\"vk\"]", DebugAdConfig.getFullAdsConfig());

        DebugAdConfig.fullAdsConfig = "[\"vk\"]";
        // saveDebugConfig writes the static list back under the same preference key.
        DebugAdConfig.saveDebugConfig(app);
        assertEquals("[\"vk\"]", prefs().getString("pref_key_config_full_ads", null));
    }

    @Test
    public void localeIndexOutOfRangeFallsBackToTheDeviceLocale() {
        LocaleHelper.setAppLanguage(app, 2);
        assertEquals(Locale.GERMANY, app.getResources().getConfiguration().getLocales().get(0));
        // Index 99 lies outside the language list and gives the device locale.
        LocaleHelper.setAppLanguage(app, 99);
        assertEquals(Locale.getDefault(), app.getResources().getConfiguration().getLocales().get(0));
        // Applying the saved language afterwards also ends on the device locale.
        LocaleHelper.applySavedLanguage(app);
        assertEquals(Locale.getDefault(), app.getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void rewardFallsBackToAnInterstitialWhenNoVideoLoads() {
        // An empty video list for this placement leaves no video source, so the reward request has
        // to fall back.
        prefs().edit().putString("server_video_config_R_V_Video", "[]").apply();
        MainActivity main = TestSupport.startMain();
        List<String> events = new ArrayList<>();
        AdManager.getInstance().setListener(new FullAdListener() {
            public void onAdLoaded() { events.add("loaded"); }
            public void onRewarded() { events.add("rewarded"); }
            public void onAdClosed() { events.add("closed"); }
        });
        AdManager.getInstance().showRewardAd(main, success -> events.add("shown " + success));
        shadowOf(getMainLooper()).idle();
        // The first request reports success and a reward; the event list holds nothing else, so
        // the listener hears no load or close.
        assertEquals(List.of("shown true", "rewarded"), events);
        AdManager.getInstance().showRewardAd(main, success -> events.add("shown " + success));
        // A second request made at once reports failure, and it does so before the looper runs
        // again.
        assertEquals("shown false", events.get(2));
    }

    @Test
    public void interstitialReportsLoadAndCloseToTheListenerSetBeforePreload() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        List<String> events = new ArrayList<>();
        InterstitialAdManager manager = InterstitialAdManager.getInstance();
        // The listener is set before preload so that the load event reaches it.
        manager.setListener(new BasicAdListener() {
            public void onAdLoaded() { events.add("loaded"); }
            public void onAdClosed() { events.add("closed"); }
        });
        manager.preload(activity);
        shadowOf(getMainLooper()).idle();
        manager.show(activity, success -> events.add("shown " + success));
        shadowOf(getMainLooper()).idle();
        // The events come in order: the load from preload, then the show result, then the close.
        assertEquals(List.of("loaded", "shown true", "closed"), events);
    }
}
