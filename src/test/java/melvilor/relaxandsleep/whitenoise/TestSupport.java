package melvilor.relaxandsleep.whitenoise;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import melvilor.relaxandsleep.whitenoise.adhelper.AdManager;
import melvilor.relaxandsleep.whitenoise.adhelper.AdShowPolicy;
import melvilor.relaxandsleep.whitenoise.ads.AdConfig;
import melvilor.relaxandsleep.whitenoise.adviews.AdViewCache;
import melvilor.relaxandsleep.whitenoise.adviews.InterstitialAdManager;
import melvilor.relaxandsleep.whitenoise.adviews.NativeAdManager;
import melvilor.relaxandsleep.whitenoise.base.sound.player.SoundPlayer;
import melvilor.relaxandsleep.whitenoise.notification.ItemCache;
import melvilor.relaxandsleep.whitenoise.notification.MixManager;
import melvilor.relaxandsleep.whitenoise.service.SoundService;
import melvilor.relaxandsleep.whitenoise.util.SharedPrefs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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
        // Each class must have a static field named exactly "instance"; otherwise setStatic throws
        // IllegalStateException. Setting it to null makes the next getInstance build a new
        // singleton.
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
        // The saved preferences stay in place, so the new MixManager reads what the old one wrote.
        setStatic(MixManager.class, "instance", null);
        setStatic(SharedPrefs.class, "instance", null);
    }

    /** Creates SoundService and makes bindService hand over its binder. */
    public static SoundService bindSoundService() {
        return bindService(SoundService.class);
    }

    /** Creates the service and makes bindService for its class hand over its binder. */
    public static <T extends Service> T bindService(Class<T> type) {
        // setupService runs onCreate before the binder is taken.
        T service = Robolectric.setupService(type);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // bindService with an intent for this class now connects to this service object and hands
        // over this binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(null));
        return service;
    }

    public static SoundService.SoundBinder binder(SoundService service) {
        // Fails with ClassCastException if the service's binder is not a SoundBinder.
        return (SoundService.SoundBinder) service.onBind(null);
    }

    /** The MediaPlayers of the service's SoundPlayer, by sound id. */
    @SuppressWarnings("unchecked")
    public static Map<Integer, MediaPlayer> players() {
        try {
            // sPlayer is static (read with get(null)). Renaming it or SoundPlayer.players breaks
            // this only at run time.
            Field player = SoundService.class.getDeclaredField("sPlayer");
            player.setAccessible(true);
            Field players = SoundPlayer.class.getDeclaredField("players");
            players.setAccessible(true);
            return (Map<Integer, MediaPlayer>) players.get(player.get(null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The view that the service's last foreground notification shows. */
    public static View notificationView(Service service) {
        // Fails the test if the service never went into the foreground.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // Inflates the notification's RemoteViews into a throwaway parent so its texts can be
        // read.
        return notification.contentView.apply(service, new FrameLayout(service));
    }

    public static SharedPreferences prefs() {
        // This must be the file the app's SharedPrefs writes; otherwise tests would not see the
        // saved values.
        return RuntimeEnvironment.getApplication().getSharedPreferences("sleep_sound_prefs", Context.MODE_PRIVATE);
    }

    public static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work that start-up posted to the main looper, such as filling the pages.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** Picks Settings in the drawer. */
    public static void openSettings(MainActivity main) {
        ((ViewGroup) main.findViewById(R.id.drawer_list)).getChildAt(1).performClick();
        // The fragment switch is posted, so the looper must run before the new screen exists.
        shadowOf(getMainLooper()).idle();
    }

    /** The Mix page's grid of the given category. */
    public static RecyclerView page(MainActivity main, int index) {
        // Null if that page has not been built yet.
        return ((ViewPager) main.findViewById(R.id.view_pager)).findViewWithTag(index);
    }

    /** The shown mix card of that name in a grid. */
    public static View card(RecyclerView page, String name) {
        for (int i = 0; i < page.getChildCount(); i++) {
            TextView title = page.getChildAt(i).findViewById(R.id.item_feature_title);
            // isShown skips hidden cards. contentEquals compares the text even when it is not a
            // String.
            if (title != null && title.isShown() && name.contentEquals(title.getText())) {
                return page.getChildAt(i);
            }
        }
        throw new AssertionError("no card " + name);
    }

    /** The texts under a view that are not hidden (by the view or a parent), in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Both INVISIBLE and GONE drop the view and everything under it.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        // An empty TextView adds nothing. Buttons are TextViews, so their labels count.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.addAll(texts(group.getChildAt(i)));
            }
        }
        return out;
    }

    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Runs the main looper until work of another thread (a download, Glide, billing) has arrived. */
    public static void waitFor(BooleanSupplier done) {
        // At most 1000 rounds of about 10 ms each, so this gives up after roughly 10 s plus the
        // looper time.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Checks once more, so a condition met in the last round still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Only for static fields; a wrong name throws IllegalStateException.
     */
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
        // With configLoaded false, the next read parses the saved server values again. The other
        // values must match AdConfig's own initial values.
        setStatic(AdConfig.class, "configLoaded", false);
        setStatic(AdConfig.class, "featureAd", null);
        setStatic(AdConfig.class, "featureAdPosition", 4);
        setStatic(AdConfig.class, "splashShowTime", 4000);
        setStatic(AdConfig.class, "splashShowAdRate", 50);
        setStatic(AdConfig.class, "splashShowAdInterval", 10);
        setStatic(AdConfig.class, "exitAppShowAdInterval", 8);
    }
}
