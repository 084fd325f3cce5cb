/*
 * Drives the app's ad placements through real screens: banners on the main and player screens, a
 * native card in the shown grid page, a server-configured feature card, and the exit ad on back
 * press. Each test resets the singletons and the ad config first. Several tests reset the
 * singletons again partway through, to act as a fresh start that reads what the earlier part saved
 * in preferences. A subscribe type of 101 on MixManager is what empties the ad slots.
 */
package melvilor.relaxandsleep.whitenoise.ads;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import melvilor.relaxandsleep.whitenoise.MainActivity;
import melvilor.relaxandsleep.whitenoise.R;
import melvilor.relaxandsleep.whitenoise.TestSupport;
import melvilor.relaxandsleep.whitenoise.adhelper.ExitAdDialog;
import melvilor.relaxandsleep.whitenoise.mix.play.PlayActivity;
import melvilor.relaxandsleep.whitenoise.notification.MixManager;

import static android.os.Looper.getMainLooper;
import static melvilor.relaxandsleep.whitenoise.TestSupport.page;
import static melvilor.relaxandsleep.whitenoise.TestSupport.prefs;
import static melvilor.relaxandsleep.whitenoise.TestSupport.startMain;
import static melvilor.relaxandsleep.whitenoise.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ad jobs of the app, run through its screens with the ad-library stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdJobsTest {

    private Application app;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        // AdConfig keeps its server values in statics, so they are put back to defaults before
        // each test.
        TestSupport.resetAdConfig();
        app = RuntimeEnvironment.getApplication();
    }

    /** Taps the first mix of the Mix page and starts the player it asks for. */
    private static PlayActivity openPlayer(MainActivity main) {
        // Robolectric records started activities instead of launching them, so the player is built
        // from the recorded intent.
        page(main, 0).getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return play;
    }

    @Test
    public void bannerFillsPlayerAndSettingsWithoutSubscriptionOnly() {
        MainActivity main = startMain();
        assertEquals(List.of("Ad"), texts(main.findViewById(R.id.banner_ad)));
        ViewGroup playerAd = openPlayer(main).findViewById(R.id.adContainer);
        assertEquals(List.of("Ad"), texts(playerAd));
        assertTrue(playerAd.getChildAt(0).isShown());

        // This is a fresh start with subscribe type 101 set before the activity is built. With it,
        // neither banner slot gets any child.
        TestSupport.resetSingletons();
        MixManager.getInstance(app).setSubscribeType(app, 101);
        main = startMain();
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.banner_ad)).getChildCount());
        assertEquals(0, ((ViewGroup) openPlayer(main).findViewById(R.id.adContainer)).getChildCount());
    }

    @Test
    public void nativeCardFillsAGridSlotOfTheShownPage() {
        MainActivity main = startMain();
        assertTrue(texts(page(main, 0)).contains("Ad"));

        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        shadowOf(getMainLooper()).idle();
        assertTrue(texts(page(main, 1)).contains("Ad"));
        assertFalse(texts(page(main, 0)).contains("Ad"));

        TestSupport.resetSingletons();
        MixManager.getInstance(app).setSubscribeType(app, 101);
        assertFalse(texts(page(startMain(), 0)).contains("Ad"));
    }

    @Test
    public void featureCardShowsAtItsPositionOpensItsLinkAndStopsAfterThreeClicks() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(app.getPackageManager()).installPackage(installed);
        // The server data asks for the feature card at position 2 and lists two apps. The first
        // names the package installed just above and does not appear; the card shows the second.
        prefs().edit().putString("server_extends_data", "{\"feature_ad_position\":2,\"feature_ad\":["
                + "{\"package\":\"com.example.installed\",\"app_name\":\"Installed\"},"
                + "{\"package\":\"com.example.sleepgame\",\"market_url\":\"market://details?id=com.example.sleepgame\","
                + "\"app_name\":\"Sleep Game\",\"app_des\":\"Relax and play\",\"action\":\"Install\","
                + "\"app_icon\":\"android.resource://melvilor.relaxandsleep.whitenoise/drawable/sound_rain\"}]}")
                .apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        MainActivity main = controller.get();
        // Position 2 lands in the grid's second child, which is index 1.
        View card = page(main, 0).getChildAt(1).findViewById(R.id.item_feature);
        assertEquals(List.of("Sleep Game", "Relax and play", "Install"), texts(card));
        ImageView logo = card.findViewById(R.id.logo_area_logo);
        // The icon arrives through Glide from another thread, so the test runs the looper until
        // the drawable is set and the card is visible.
        TestSupport.waitFor(() -> card.getVisibility() == View.VISIBLE && logo.getDrawable() != null);

        for (int i = 0; i < 3; i++) {
            card.performClick();
        }
        // The started intent is a VIEW of the second entry's market_url.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=com.example.sleepgame", opened.getDataString());

        // A pause and resume rebuilds the grid without the card after the three clicks, and
        // MixManager then holds no ad object.
        controller.pause().resume();
        shadowOf(getMainLooper()).idle();
        assertFalse(texts(page(main, 0)).contains("Sleep Game"));
        assertNull(MixManager.getInstance(app).getAdObject());
    }

    @Test
    public void exitAdShowsFromTheSecondOpenAsCardOrFullScreenThenEndsTheApp() {
        // On the first open, a back press ends the app at once and shows no dialog.
        prefs().edit().putString("exit_ad_type", "card").apply();
        MainActivity main = startMain();
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());

        TestSupport.resetSingletons();
        // The second start reads the state the first run saved. The same back press now shows the
        // card dialog and keeps the activity alive.
        main = startMain();
        main.onBackPressed();
        shadowOf(getMainLooper()).idle();
        ExitAdDialog dialog = (ExitAdDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(main.isFinishing());
        assertEquals(List.of("Ad"), texts(dialog.findViewById(R.id.ad_container)));
        long before = System.currentTimeMillis();
        // Closing the dialog ends the app and saves a show time at or after the moment just before
        // the click.
        dialog.findViewById(R.id.btn_close).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(main.isFinishing());
        assertTrue(prefs().getLong("pref_key_exit_ad_show_time", 0) >= before);

        // exit_ad_type "full" shows the full-screen ad instead, then the app ends.
        prefs().edit().putString("exit_ad_type", "full").putLong("pref_key_exit_ad_show_time", 0).apply();
        // The show time was zeroed so that the exit interval does not block the ad on this third
        // start.
        TestSupport.resetSingletons();
        main = startMain();
        before = System.currentTimeMillis();
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // No new dialog appears, since the latest one is still the card dialog from before, and
        // the app finishes right on back press.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertTrue(prefs().getLong("pref_key_exit_ad_show_time", 0) >= before);
    }
}
