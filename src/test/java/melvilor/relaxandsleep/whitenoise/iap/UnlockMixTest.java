/*
 * Exercises the lock rules for mixes and the dialog a locked card opens on the Mix page's pager.
 * Each test starts MainActivity with fresh singletons. It taps a card by name on a page, presses
 * one of the AlertDialog's three buttons, and then checks MixManager's unlock state and which
 * activity started next: PlayActivity, PremiumActivity or FireBaseDownloadActivity. The
 * rewarded-ad path is driven through AdManager's private listener field, reached by reflection.
 * Mixes are looked up by id: 103 is "Warm Fire", 202 is "Storm Night" and 301 is "Forest Birds".
 */
package melvilor.relaxandsleep.whitenoise.iap;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import melvilor.relaxandsleep.whitenoise.MainActivity;
import melvilor.relaxandsleep.whitenoise.R;
import melvilor.relaxandsleep.whitenoise.TestSupport;
import melvilor.relaxandsleep.whitenoise.adhelper.AdManager;
import melvilor.relaxandsleep.whitenoise.adhelper.FullAdListener;
import melvilor.relaxandsleep.whitenoise.base.data.model.MixSound;
import melvilor.relaxandsleep.whitenoise.dynamic.FireBaseDownloadActivity;
import melvilor.relaxandsleep.whitenoise.mix.play.PlayActivity;
import melvilor.relaxandsleep.whitenoise.notification.MixManager;

import static android.os.Looper.getMainLooper;
import static melvilor.relaxandsleep.whitenoise.TestSupport.card;
import static melvilor.relaxandsleep.whitenoise.TestSupport.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A locked mix tapped on the Mix page: the unlock dialog, the rewarded video, premium or download. */
@RunWith(RobolectricTestRunner.class)
public class UnlockMixTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        // Started after the reset, so the pager pages are built from fresh MixManager state.
        activity = TestSupport.startMain();
    }

    /** The reward unlocks the mix for good, shows it as purchased and plays it; a second one works too. */
    @Test
    public void rewardedVideoUnlocksAndPlaysMix() {
        // The premium icon marks a locked mix before any reward.
        assertEquals(R.drawable.ic_sound_premium, actionIcon(card(page(activity, 0), "Warm Fire")));
        tapAndAnswer(0, "Warm Fire", DialogInterface.BUTTON_POSITIVE);
        // The unlock is stored in MixManager, not only shown on the card.
        assertTrue(MixManager.getInstance(activity).isMixUnlocked(103));
        assertEquals(PlayActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The unlocked mix becomes the current mix before PlayActivity opens.
        assertEquals(103, MixManager.getInstance(activity).getCurrentMix().getId());
        assertEquals(R.drawable.ic_sound_purchased, actionIcon(card(page(activity, 0), "Warm Fire")));

        // Storm Night's sounds still need downloading: after the reward the download opens.
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        // Lets the pager settle, so page 1's cards exist before the tap.
        shadowOf(getMainLooper()).idle();
        tapAndAnswer(1, "Storm Night", DialogInterface.BUTTON_POSITIVE);
        assertTrue(MixManager.getInstance(activity).isMixUnlocked(202));
        // Storm Night still needs its sounds, so the reward leads to the download instead of the
        // player.
        assertEquals(FireBaseDownloadActivity.class.getName(), nextStarted().getComponent().getClassName());

        TestSupport.restart();
        // After a restart, isPurchased still holds, so the unlock was persisted.
        assertTrue(MixManager.getInstance(activity).getMix(103).isPurchased(activity));
    }

    /** Declining leaves the mix locked; the premium button opens the premium screen. */
    @Test
    public void decliningKeepsMixLockedAndPremiumRouteOpensPremium() {
        tapAndAnswer(0, "Warm Fire", DialogInterface.BUTTON_NEGATIVE);
        assertFalse(MixManager.getInstance(activity).isMixUnlocked(103));
        // Null means no activity was started.
        assertNull(nextStarted());
        // The neutral button is the premium route: it opens PremiumActivity and unlocks nothing.
        tapAndAnswer(0, "Warm Fire", DialogInterface.BUTTON_NEUTRAL);
        assertEquals(PremiumActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(MixManager.getInstance(activity).isMixUnlocked(103));
    }

    /** A free mix whose sounds need downloading is locked and goes straight to the download. */
    @Test
    public void mixNeedingDownloadOpensDownload() {
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(2);
        shadowOf(getMainLooper()).idle();
        card(page(activity, 2), "Forest Birds").performClick();
        shadowOf(getMainLooper()).idle();
        // A free mix skips the unlock dialog entirely.
        assertNull(ShadowDialog.getLatestDialog());
        Intent next = nextStarted();
        assertEquals(FireBaseDownloadActivity.class.getName(), next.getComponent().getClassName());
        // EXTRA_LEVEL carries the mix id (301) to the download screen.
        assertEquals(301, next.getIntExtra(FireBaseDownloadActivity.EXTRA_LEVEL, 0));
    }

    /** Only the reward unlocks: a video closed before its reward, or no ad to show, leaves the mix locked. */
    @Test
    public void noRewardKeepsMixLocked() throws Exception {
        card(page(activity, 0), "Warm Fire").performClick();
        shadowOf(getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // runOneTask runs only the posted click. A full idle could also deliver the reward, and
        // then the check below would pass for the wrong reason.
        shadowOf(getMainLooper()).runOneTask(); // the click: the video shows, its reward is still to come
        assertFalse(MixManager.getInstance(activity).isMixUnlocked(103));
        // Reflection reaches the listener AdManager holds for the showing video, so the test can
        // close the video before the reward.
        Field listener = AdManager.class.getDeclaredField("listener");
        listener.setAccessible(true);
        ((FullAdListener) listener.get(AdManager.getInstance())).onAdClosed();
        shadowOf(getMainLooper()).idle();
        assertFalse(MixManager.getInstance(activity).isMixUnlocked(103));
        assertNull(nextStarted());

        // Once destroyed, AdManager has no ad to show, so a positive answer must not unlock the
        // mix.
        AdManager.getInstance().destroy(activity);
        tapAndAnswer(0, "Warm Fire", DialogInterface.BUTTON_POSITIVE);
        assertFalse(MixManager.getInstance(activity).isMixUnlocked(103));
        assertNull(nextStarted());
        // The listener stays null after the tap, so no video was set up to show.
        assertNull(listener.get(AdManager.getInstance()));
    }

    /**
     * Locked means not purchased, or still needing a download. Purchased means an active
     * subscription or a mix unlocked one by one.
     */
    @Test
    public void lockedAndPurchasedRules() {
        MixManager manager = MixManager.getInstance(activity);
        MixSound free = manager.getMix(101);
        MixSound premium = manager.getMix(103);
        MixSound storm = manager.getMix(202);
        // Mix 101 is free and ready, so it is neither locked nor purchased.
        assertFalse(free.isLocked(activity) || free.isPurchased(activity));
        // Mix 301 is free, but its sounds still need downloading, so it counts as locked.
        assertTrue(manager.getMix(301).isLocked(activity));
        assertTrue(premium.isLocked(activity));
        // Any non-zero subscribe type (here 202, yearly) unlocks premium mixes.
        manager.setSubscribeType(activity, 202);
        assertTrue(premium.isPurchased(activity) && !premium.isLocked(activity));
        // Setting type 0 drops the subscription, and the premium mix locks again.
        manager.setSubscribeType(activity, 0);
        assertTrue(premium.isLocked(activity));
        manager.unlockMix(activity, premium);
        assertTrue(premium.isPurchased(activity) && !premium.isLocked(activity));
        // Unlocked but still to download: locked.
        manager.unlockMix(activity, storm);
        assertTrue(storm.isPurchased(activity) && storm.isLocked(activity));
    }

    /**
     * Idles after the tap so the dialog exists, and again after the button so its posted work
     * runs.
     */
    private void tapAndAnswer(int page, String name, int button) {
        card(page(activity, page), name).performClick();
        shadowOf(getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Returns null when nothing was started, and each call consumes the intent it returns.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Returns the resource id the card's feature icon drawable was created from, which tells the
     * premium icon from the purchased one.
     */
    private static int actionIcon(View card) {
        return shadowOf(((ImageView) card.findViewById(R.id.item_feature_icon)).getDrawable()).getCreatedFromResId();
    }
}
