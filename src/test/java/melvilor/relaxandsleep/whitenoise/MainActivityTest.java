/*
 * Robolectric test of MainActivity's navigation. It starts the activity, reads the visible texts
 * of the tabs, pager pages and drawer, and clicks through them. The main looper is idled after
 * each click so that posted work runs. The drawer's open and close are driven by hand through
 * settle, because its slide does not advance on its own here.
 */
package melvilor.relaxandsleep.whitenoise;

import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import melvilor.relaxandsleep.whitenoise.settings.SettingsFragment;
import melvilor.relaxandsleep.whitenoise.ui.MixFragment;

import static android.os.Looper.getMainLooper;
import static melvilor.relaxandsleep.whitenoise.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // Each test starts from empty singletons, so state from another test cannot leak in.
        TestSupport.resetSingletons();
    }

    /** Start: the Mix page with tabs and mixes; tabs switch pages; the drawer switches to Settings and back. */
    @Test
    public void opensOnMixPageAndSwitchesPagesFromTabsAndDrawer() {
        MainActivity activity = TestSupport.startMain();
        assertTrue(activity.getCurrentFragment() instanceof MixFragment);

        RecyclerView tabs = activity.findViewById(R.id.list_page);
        assertEquals(List.of("Relax", "Sleep", "Nature", "My Mixes"), texts(tabs));
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // findViewWithTag(0) finds the first category's grid by its page index.
        assertTrue(texts(pager.findViewWithTag(0)).containsAll(List.of("Soft Rain", "Ocean Calm", "Warm Fire")));

        // The second tab is index 1. The page change is posted, so the looper must idle before the
        // current item is read.
        tabs.getChildAt(1).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(texts(pager.findViewWithTag(1)).containsAll(List.of("Deep Sleep", "Storm Night")));

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        activity.findViewById(R.id.btn_menu).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(activity.findViewById(R.id.drawer_list)));
        ViewGroup drawerList = activity.findViewById(R.id.drawer_list);
        assertEquals(List.of("Mix", "Settings"), texts(drawerList));

        // Settings is the second drawer row. Picking it also closes the drawer, so settle runs
        // again before the drawer is checked.
        drawerList.getChildAt(1).performClick();
        settle(drawer);
        assertTrue(activity.getCurrentFragment() instanceof SettingsFragment);
        assertTrue(activity.getCurrentFragment().getView().isShown());
        assertFalse(drawer.isDrawerOpen(drawerList));

        // A row can still be clicked after the drawer has closed. No settle is needed here,
        // because only the fragment swap is checked.
        drawerList.getChildAt(0).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof MixFragment);
        assertTrue(activity.getCurrentFragment().getView().isShown());
    }

    /** Runs the drawer's slide animation, which the host draws no frames for. */
    private static void settle(DrawerLayout drawer) {
        // Fifty steps of 20 ms advance the clock by one second, and each computeScroll moves the
        // drawer one step toward where it settles.
        for (int i = 0; i < 50; i++) {
            drawer.computeScroll();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
