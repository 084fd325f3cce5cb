/*
 * Builds the main screen. It loads ad settings, registers on the event bus and sets up the
 * purchase manager. For users without a subscription it preloads exit ads. It then adds the two
 * pages and binds the sound service. The Mix and Settings fragments are added once to one
 * container and switched by hiding one and showing the other, so each keeps its state. The
 * subscription state read from MixManager decides when the premium layout appears and whether an
 * exit ad runs before the screen finishes.
 */
package melvilor.relaxandsleep.whitenoise;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import melvilor.relaxandsleep.whitenoise.adhelper.AdManager;
import melvilor.relaxandsleep.whitenoise.adhelper.AdShowPolicy;
import melvilor.relaxandsleep.whitenoise.adhelper.ExitAdDialog;
import melvilor.relaxandsleep.whitenoise.ads.AdConfig;
import melvilor.relaxandsleep.whitenoise.adviews.AdViewCache;
import melvilor.relaxandsleep.whitenoise.adviews.InterstitialAdManager;
import melvilor.relaxandsleep.whitenoise.base.BindSoundServiceActivity;
import melvilor.relaxandsleep.whitenoise.base.fragment.BaseFragment;
import melvilor.relaxandsleep.whitenoise.iap.purchase.IabPurchaseManager;
import melvilor.relaxandsleep.whitenoise.model.IntPair;
import melvilor.relaxandsleep.whitenoise.notification.MixManager;
import melvilor.relaxandsleep.whitenoise.service.SoundService;
import melvilor.relaxandsleep.whitenoise.settings.SettingsFragment;
import melvilor.relaxandsleep.whitenoise.ui.MixFragment;

/**
 * Main screen: the Mix and Settings pages, switched from the drawer. Holds the SoundService binder
 * for the pages.
 */
public class MainActivity extends BindSoundServiceActivity {

    private DrawerLayout drawerLayout;
    private MixFragment mixFragment;
    private SettingsFragment settingsFragment;
    /**
     * The page last passed to showPage; pages read it through getCurrentFragment.
     */
    private Fragment currentFragment;
    /**
     * Created in onCreate and disposed in onDestroy; its listener switches the pages to premium on
     * a purchase, or when the subscription type is ready and a subscription exists.
     */
    private IabPurchaseManager purchaseManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        drawerLayout = findViewById(R.id.drawer_layout);

        // Server values first: they pick the exit ad mode used below.
        AdConfig.loadConfig(this);
        // Unregistered in onDestroy; until then onEventMessage receives IntPair events.
        EventBus.getDefault().register(this);

        purchaseManager = new IabPurchaseManager(this);
        purchaseManager.setListener(new IabPurchaseManager.PurchaseListener() {
            @Override
            public void onSetupFailed() {
            }

            @Override
            public void onSubscribeTypeReady() {
                if (MixManager.getInstance(MainActivity.this).hasSubscription()) {
                    showPremium();
                }
            }

            @Override
            public void onPurchaseSuccess() {
                showPremium();
            }
        });

        // onBackPressed shows exit ads only without a subscription, so only those users need them
        // preloaded.
        if (!MixManager.getInstance(this).hasSubscription()) {
            AdManager.getInstance().preload(this);
            // 1: full-screen exit ad, 2: card exit ad
            if (MixManager.getInstance(this).getExitAdMode() == 1) {
                InterstitialAdManager.getInstance().preload(this);
            } else {
                // Any mode other than 1 preloads the card view, but onBackPressed shows the card
                // only for mode 2.
                AdViewCache.getInstance().preload(this);
            }
        }

        initPages();
        // Binding comes last so onServiceConnectedInit finds mixFragment already set.
        bindSoundService();
    }

    private void initPages() {
        // After a re-creation the fragment manager has brought the pages back.
        FragmentManager fragmentManager = getSupportFragmentManager();
        // These tags must match the ones used in the add below, or a re-creation would add a
        // second pair of pages.
        mixFragment = (MixFragment) fragmentManager.findFragmentByTag("mix");
        settingsFragment = (SettingsFragment) fragmentManager.findFragmentByTag("settings");
        // Only mixFragment is tested: both pages are added in one transaction, so both are found
        // or neither is.
        if (mixFragment == null) {
            mixFragment = new MixFragment();
            settingsFragment = new SettingsFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, mixFragment, "mix")
                    .add(R.id.fragment_container, settingsFragment, "settings")
                    .commit();
        }
        // Mix is the start page on every creation, even if Settings was showing before a
        // re-creation.
        showPage(mixFragment);

        LinearLayout drawerList = findViewById(R.id.drawer_list);
        // One drawer row per page, Mix first and then Settings, each with the page's own icon and
        // title.
        for (BaseFragment page : new BaseFragment[]{mixFragment, settingsFragment}) {
            TextView item = (TextView) getLayoutInflater().inflate(R.layout.item_drawer, drawerList, false);
            item.setCompoundDrawablesWithIntrinsicBounds(page.getNavigationIconRes(), 0, 0, 0);
            item.setText(page.getTitleRes());
            item.setOnClickListener(v -> {
                showPage(page);
                drawerLayout.closeDrawer(GravityCompat.START);
                // Settings gets a tracking call; the other page is Mix, which is told to show its
                // mix page.
                if (page == settingsFragment) {
                    settingsFragment.trackSettingsShown();
                } else {
                    mixFragment.showMixPage();
                }
            });
            drawerList.addView(item);
        }
    }

    /**
     * With two pages, hiding the other one and showing this one in a single transaction is enough;
     * currentFragment changes at once, although the commit runs later.
     */
    private void showPage(Fragment page) {
        getSupportFragmentManager().beginTransaction()
                .hide(page == mixFragment ? settingsFragment : mixFragment)
                .show(page)
                .commit();
        currentFragment = page;
    }

    /**
     * A subscription removes the ads of both pages and switches the Mix page to its premium layout.
     */
    private void showPremium() {
        settingsFragment.hideAds();
        mixFragment.showPremiumLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mixes saved or edited on other screens show on return.
        mixFragment.refreshMixes(false);
        // Checked on every resume, so a subscription that became active while away takes effect on
        // return.
        if (MixManager.getInstance(this).hasSubscription()) {
            showPremium();
        }
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy, which unbinds the sound service.
        EventBus.getDefault().unregister(this);
        purchaseManager.dispose();
        super.onDestroy();
    }

    /**
     * MAIN thread mode lets the handler touch the Mix page's views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMessage(IntPair event) {
        // 106: premium prices fetched
        if (event.first == 106) {
            mixFragment.showBannerIfNeeded();
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press for itself, and the screen stays.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }

        AdShowPolicy policy = AdShowPolicy.getInstance(this);
        // The policy is asked before setFirstOpen changes the flag, so this press is judged by the
        // old value.
        boolean showAd = !MixManager.getInstance(this).hasSubscription() && policy.shouldShowExitAd(this);
        // The first open ends here; exit ads may show from the next open on.
        policy.setFirstOpen(this, false);

        int mode = MixManager.getInstance(this).getExitAdMode();
        // Mode 2 without a ready card view falls through to a plain finish, as does any mode other
        // than 1 or 2.
        if (showAd && mode == 2 && AdViewCache.getInstance().hasView()) {
            new ExitAdDialog(this, () -> {
                // The show time is recorded when the dialog's callback runs, and then the screen
                // closes.
                policy.setExitAdShowTime(this, System.currentTimeMillis());
                finish();
            }).show();
        } else if (showAd && mode == 1) {
            // The callback reports whether the ad showed; the time is saved only then, but the
            // screen finishes either way.
            InterstitialAdManager.getInstance().show(this, shown -> {
                if (shown) {
                    policy.setExitAdShowTime(this, System.currentTimeMillis());
                }
                finish();
            });
        } else {
            finish();
        }
    }

    @Override
    protected String getPageName() {
        return "MainActivity";
    }

    @Override
    protected void onServiceConnectedInit() {
        // Runs from the service connection once soundService is set, so the Mix page can read what
        // is playing.
        mixFragment.updateNowPlaying();
    }

    public void openDrawer() {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    /**
     * Null until the service connects, and null again after it disconnects.
     */
    public SoundService.SoundBinder getSoundBinder() {
        return soundService;
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }
}
