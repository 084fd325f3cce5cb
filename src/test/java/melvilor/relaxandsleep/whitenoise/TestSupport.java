package melvilor.relaxandsleep.whitenoise;

import android.content.ComponentName;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

import melvilor.relaxandsleep.whitenoise.adhelper.AdManager;
import melvilor.relaxandsleep.whitenoise.adhelper.AdShowPolicy;
import melvilor.relaxandsleep.whitenoise.ads.AdConfig;
import melvilor.relaxandsleep.whitenoise.adviews.AdViewCache;
import melvilor.relaxandsleep.whitenoise.adviews.InterstitialAdManager;
import melvilor.relaxandsleep.whitenoise.adviews.NativeAdManager;
import melvilor.relaxandsleep.whitenoise.notification.ItemCache;
import melvilor.relaxandsleep.whitenoise.notification.MixManager;
import melvilor.relaxandsleep.whitenoise.service.SoundService;
import melvilor.relaxandsleep.whitenoise.util.SharedPrefs;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test setup: Robolectric keeps static fields between tests, so the app's singletons are
 * dropped before each test; MediaPlayer gets media info; SoundService can be bound for real.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Drops the app's singletons, as a fresh process would have none. */
    public static void resetSingletons() {
        for (Class<?> type : new Class<?>[]{MixManager.class, SharedPrefs.class, ItemCache.class,
                NativeAdManager.class, AdViewCache.class, InterstitialAdManager.class, AdShowPolicy.class,
                AdManager.class, AdConfig.class}) {
            setStatic(type, "instance", null);
        }
        // Every data source plays as a 10 s clip.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    /** Simulates a restart of the app: a new MixManager reads the saved state. */
    public static void restart() {
        setStatic(MixManager.class, "instance", null);
        setStatic(SharedPrefs.class, "instance", null);
    }

    /** Creates SoundService and makes bindService hand over its binder. */
    public static SoundService bindSoundService() {
        SoundService service = Robolectric.setupService(SoundService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), SoundService.class), service.onBind(null));
        return service;
    }

    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Puts back the defaults of ads.AdConfig's server values (it reads them once per process). */
    public static void resetAdConfig() {
        setStatic(AdConfig.class, "configLoaded", false);
        setStatic(AdConfig.class, "featureAd", null);
        setStatic(AdConfig.class, "featureAdPosition", 4);
        setStatic(AdConfig.class, "splashShowTime", 4000);
        setStatic(AdConfig.class, "splashShowAdRate", 50);
        setStatic(AdConfig.class, "splashShowAdInterval", 10);
        setStatic(AdConfig.class, "exitAppShowAdInterval", 8);
    }
}
