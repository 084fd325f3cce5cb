/*
 * Robolectric tests of the Settings page inside MainActivity. Each test resets singletons, starts
 * the main activity through TestSupport and opens Settings. It then clicks rows and checks the
 * intents they start, or the visibility of views. One test covers the share chooser, the feedback
 * mail intent, the version text, the premium screen, and the top shadow that follows the scroll
 * position. The other checks that a stored subscription hides the premium row.
 */
package melvilor.relaxandsleep.whitenoise.settings;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import melvilor.relaxandsleep.whitenoise.MainActivity;
import melvilor.relaxandsleep.whitenoise.R;
import melvilor.relaxandsleep.whitenoise.TestSupport;
import melvilor.relaxandsleep.whitenoise.iap.PremiumActivity;
import melvilor.relaxandsleep.whitenoise.notification.MixManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
    }

    /** The Settings rows: share, feedback, version, premium and the top shadow once scrolled (the banner: AdJobsTest). */
    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void rowsWork() {
        MainActivity activity = TestSupport.startMain();
        TestSupport.openSettings(activity);
        ShadowActivity shadow = shadowOf(activity);

        activity.findViewById(R.id.ll_share_app).performClick();
        // The share row wraps an ACTION_SEND intent in a chooser, so the inner intent is read from
        // EXTRA_INTENT.
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(
                "https://play.google.com/store/apps/details?id=melvilor.relaxandsleep.whitenoise"));

        activity.findViewById(R.id.ll_feedback).performClick();
        // Feedback starts an ACTION_SENDTO intent carrying a mailto URI.
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@mail.example", mail.getDataString());

        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.tv_version_info)).getText().toString());

        activity.findViewById(R.id.tv_go_premium).performClick();
        assertEquals(PremiumActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // The shadow is hidden at position 0, shows once the view is scrolled down by 20, and
        // hides again at 0. No looper idling happens between the scroll and the check.
        View topShadow = activity.findViewById(R.id.top_shadow);
        assertEquals(View.GONE, topShadow.getVisibility());
        activity.findViewById(R.id.scroll_view).scrollTo(0, 20);
        assertEquals(View.VISIBLE, topShadow.getVisibility());
        activity.findViewById(R.id.scroll_view).scrollTo(0, 0);
        assertEquals(View.GONE, topShadow.getVisibility());
    }

    /** With a subscription the premium row is not shown. */
    @Test
    public void subscriptionHidesPremiumRow() {
        Context context = RuntimeEnvironment.getApplication();
        // The subscription type is stored before MainActivity starts, so Settings already sees it
        // when it builds its rows.
        MixManager.getInstance(context).setSubscribeType(context, 101);
        MainActivity activity = TestSupport.startMain();
        TestSupport.openSettings(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_premium).getVisibility());
    }
}
