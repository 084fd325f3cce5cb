/*
 * Shows the mix categories as a horizontal tab strip kept in step with a ViewPager of sound lists,
 * with either a now-playing bar or a premium banner at the bottom. onCreateView calls loadState
 * (categories, the banner-dismissed flag, the ad setting and event bus registration) before
 * initViews, which builds both adapters from mixPages. A page change runs from the ViewPager
 * listener to selectPage, the tab selection and scrollToPage; a tab click sets the ViewPager item.
 * Playback state comes from the SoundService binder held by MainActivity and from bus events that
 * swap the play icon and the timer text. Page views are found by their index tag, so only pages
 * the ViewPager has created get refreshed.
 */
package melvilor.relaxandsleep.whitenoise.ui;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

import melvilor.relaxandsleep.whitenoise.MainActivity;
import melvilor.relaxandsleep.whitenoise.R;
import melvilor.relaxandsleep.whitenoise.adviews.NativeAdManager;
import melvilor.relaxandsleep.whitenoise.analytics.Analytics;
import melvilor.relaxandsleep.whitenoise.analytics.AnalyticsSource;
import melvilor.relaxandsleep.whitenoise.base.data.model.MixSound;
import melvilor.relaxandsleep.whitenoise.base.fragment.BaseFragment;
import melvilor.relaxandsleep.whitenoise.iap.PremiumActivity;
import melvilor.relaxandsleep.whitenoise.model.IntBox;
import melvilor.relaxandsleep.whitenoise.model.IntTriple;
import melvilor.relaxandsleep.whitenoise.model.IntValue;
import melvilor.relaxandsleep.whitenoise.mix.custom.MixCustomActivity;
import melvilor.relaxandsleep.whitenoise.mix.play.PlayActivity;
import melvilor.relaxandsleep.whitenoise.notification.MixManager;
import melvilor.relaxandsleep.whitenoise.save.SaveCustomActivity;
import melvilor.relaxandsleep.whitenoise.service.SoundService;
import melvilor.relaxandsleep.whitenoise.util.DateTimeUtil;
import melvilor.relaxandsleep.whitenoise.util.DisplayUtils;
import melvilor.relaxandsleep.whitenoise.util.SharedPrefs;
import melvilor.relaxandsleep.whitenoise.util.VibrationUtil;
import melvilor.relaxandsleep.whitenoise.utils.log.Logger;
import melvilor.relaxandsleep.whitenoise.view.ToastView;

public class MixFragment extends BaseFragment {

    /**
     * Set when the native ad listener fires; until then selectPage only records the page and shows
     * no ad.
     */
    private boolean nativeAdLoaded = false;
    private boolean bannerDismissed = false;
    /**
     * Last position passed to selectPage; reused when the ad finishes loading and by
     * refreshMixes(false).
     */
    private int currentPage;

    private LinearLayoutManager layoutManager;
    /**
     * Cached result of MixManager.loadAd; onResume compares it with a fresh result to decide
     * whether the pages must be rebuilt.
     */
    private boolean showAds;

    /**
     * Assigned only in initTopBar, which runs only for non-subscribers, so it can stay null;
     * showPremiumLayout checks for that.
     */
    private View menuButton;

    private View freeLayout;
    private View premiumLayout;

    private ViewPager viewPager;
    private RecyclerView pageList;

    private SoundGroupAdapter pagerAdapter;
    private CategoryAdapter tabAdapter;
    private ActionDialogFragment soundMenu;

    private View premiumBanner;

    private View nowPlayingBar;
    private ImageView nowPlayingIcon;
    private TextView nowPlayingTitle;
    private TextView timerText;
    private ImageView playPauseButton;
    private View stopButton;
    /**
     * The same list is handed to both adapters; refreshMixes replaces it, and drag sorting changes
     * the page objects in place.
     */
    private List<MixPage> mixPages;

    private void initTopBar(View rootView) {

        menuButton = rootView.findViewById(R.id.btn_menu);
        menuButton.setVisibility(View.VISIBLE);
        // The drawer opens only when the host is MainActivity; otherwise the click does nothing.
        menuButton.setOnClickListener(v -> {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).openDrawer();
            }
        });

        ImageView smallLogo = rootView.findViewById(R.id.img_logo_s);
        ImageView smallMask = rootView.findViewById(R.id.img_logo_mask);

        smallMask.setImageResource(R.drawable.img_mask);
        smallLogo.setImageResource(R.drawable.img_logo_top);
        smallLogo.setVisibility(View.VISIBLE);

        Animation pulse = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_logo);
        // RESTART with INFINITE repeats makes the logo pulse loop from its start without end.
        pulse.setRepeatMode(Animation.RESTART);
        pulse.setRepeatCount(Animation.INFINITE);
        smallLogo.startAnimation(pulse);
    }

    /**
     * Reads mixPages, so loadState must run first. It picks the free or premium layout by
     * subscription state. soundMenu is created after the pager adapter but is used only from
     * onSoundAction, which cannot fire before this method returns.
     */
    private void initViews(View rootView) {
        freeLayout = rootView.findViewById(R.id.layout_free);
        premiumLayout = rootView.findViewById(R.id.view_premium);
        premiumBanner = rootView.findViewById(R.id.view_banner);

        nowPlayingBar = rootView.findViewById(R.id.view_bottom_bar);
        nowPlayingIcon = rootView.findViewById(R.id.img_icon_m);
        nowPlayingTitle = rootView.findViewById(R.id.txt_name);
        timerText = rootView.findViewById(R.id.txt_timer);

        playPauseButton = rootView.findViewById(R.id.img_play);
        stopButton = rootView.findViewById(R.id.img_stop);
        View bannerClose = rootView.findViewById(R.id.img_close);

        // Free and premium layouts
        if (!MixManager.getInstance(getActivity()).hasSubscription()) {
            initTopBar(rootView);

            freeLayout.setVisibility(View.VISIBLE);
            premiumLayout.setVisibility(View.GONE);

            // Premium Banner in free layout
            if (!bannerDismissed && MixManager.isPremiumPriceFetched()) {
                premiumBanner.setVisibility(View.VISIBLE);
                Analytics.logEvent(getContext(), "Mix-banner展示");
            }

        } else {
            freeLayout.setVisibility(View.GONE);
            premiumLayout.setVisibility(View.VISIBLE);
        }

        pageList = rootView.findViewById(R.id.list_page);
        pageList.setLayoutManager(layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        pageList.addItemDecoration(new ItemSpacingDecoration());

        // A tab click moves the pager, and the pager listener then updates the tab selection, so
        // the two stay in step whichever side the user touches.
        tabAdapter = new CategoryAdapter(getActivity(), mixPages, position -> viewPager.setCurrentItem(position));
        pageList.setAdapter(tabAdapter);

        // ViewPager
        viewPager = rootView.findViewById(R.id.view_pager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Records currentPage first, then highlights the tab and scrolls the strip so it
                // is visible.
                selectPage(position);
                tabAdapter.selectPosition(position);
                scrollToPage(position);
                Analytics.logEvent(MixFragment.this.getActivity(), mixPages.get(position).id);
            }
        });

        pagerAdapter = new SoundGroupAdapter(getActivity(), mixPages, new SoundGroupAdapter.GroupListener() {
            @Override
            public void onSoundSelected(MixSound sound) {
                Analytics.logMixClick(getActivity(), sound);
                // Free mixes that are not locked play at once; premium or locked ones set premium
                // source 1 and open the unlock dialog.
                if (!sound.isPremium() && !sound.isLocked(getActivity())) {
                    PlayActivity.launch(getActivity(), sound);

                } else {
                    AnalyticsSource.setPremiumSource(1);
                    MixManager.getInstance(getActivity()).openUnlockDialog(getActivity(), sound);
                }
            }

            @Override
            public void onSoundAction(MixSound sound) {
                soundMenu.showFor(sound, getFragmentManager(), "EditMixSound");
            }

            @Override
            public void onOrderChanged() {
                // 排序完成
                for (MixPage page : mixPages) {
                    page.sortSounds();
                }
                Analytics.logEvent(getActivity(), "拖动排序");
            }

            @Override
            public void onDragStarted() {
                VibrationUtil.vibrate(getActivity(), 30L);
            }
        });
        viewPager.setAdapter(pagerAdapter);

        soundMenu = ActionDialogFragment.newInstance(new ActionDialogFragment.ActionListener() {
            @Override
            public void onEditMix(MixSound mixSound) {
                // Edit and save-as both pass function code 11 and the mix index, and differ only
                // in the activity they open.
                Intent intent = new Intent(getActivity(), MixCustomActivity.class);
                intent.putExtra("extra_function", 11);
                intent.putExtra("extra_mixsound_position", mixSound.getIndex());
                startActivity(intent);
            }

            @Override
            public void onSaveAsNewMix(MixSound mixSound) {
                Intent intent = new Intent(getActivity(), SaveCustomActivity.class);
                intent.putExtra("extra_function", 11);
                intent.putExtra("extra_mixsound_position", mixSound.getIndex());
                startActivity(intent);
            }

            @Override
            public void onDeleteMix(MixSound mixSound) {
                // If the deleted mix is the one loaded in the service, playback is stopped and the
                // bar refreshed before the mix is removed, so the bar never shows a mix that no
                // longer exists.
                if (getActivity() instanceof MainActivity) {
                    SoundService.SoundBinder binder = ((MainActivity) getActivity()).getSoundBinder();
                    if (binder != null) {
                        // 如果删除的是当前播放的Mix
                        MixSound currentMix = binder.getCurrentMix();
                        if (currentMix != null && currentMix.getIndex() == mixSound.getIndex()) {
                            binder.stopAndClear();
                            updateNowPlaying();
                        }
                    }
                }

                MixManager.getInstance(getActivity()).removeMix(getActivity(), mixSound);

                // Reloads the categories but stays on the current page.
                refreshMixes(false);
                ToastView toastView = ToastView.make(getActivity(), getString(R.string.delete_mix), Toast.LENGTH_SHORT);
                // The confirmation toast sits 100dp below the top edge.
                toastView.setGravity(Gravity.TOP, 0, DisplayUtils.dpToPx(getActivity(), 100.0F));
                toastView.show();
            }
        });

        // Premium banner
        premiumBanner.setOnClickListener(v -> {
            PremiumActivity.launch(getActivity());
            premiumBanner.setVisibility(View.GONE);
            bannerDismissed = true;

            SharedPrefs.getInstance(getActivity()).setBoolean("pref_key_is_show_premium_toast", true);
            Analytics.logEvent(getContext(), "Mix-banner点击");
            AnalyticsSource.setPremiumSource(1);
        });

        bannerClose.setOnClickListener(v -> {
            premiumBanner.setVisibility(View.GONE);
            bannerDismissed = true;

            SharedPrefs.getInstance(getActivity()).setBoolean("pref_key_is_show_premium_toast", true);
            Analytics.logEvent(getContext(), "Mix-banner关闭");
        });

        // Now playing buttons
        playPauseButton.setOnClickListener(v -> {
            SoundService.SoundBinder binder = getPlayerBinder();
            if (binder == null) {
                return;
            }

            // Pauses while playing and resumes only when a mix is loaded; with no mix the tap does
            // nothing. The icon is not changed here; onEventMessage(IntBox) swaps it.
            if (binder.isPlaying()) {
                binder.pause();

            } else if (binder.hasMix()){
                binder.resume();
            }
        });

        stopButton.setOnClickListener(v -> {
            // updateBanner runs before the binder check, so the bar is hidden even when no binder
            // is available.
            updateBanner();

            SoundService.SoundBinder binder = getPlayerBinder();
            if (binder == null) {
                return;
            }

            // The timer is stopped before the mix is cleared.
            binder.stopTimer();
            binder.stopAndClear();
        });

        nowPlayingBar.setOnClickListener(v -> {
            SoundService.SoundBinder binder = getPlayerBinder();
            if (binder == null) {
                return;
            }

            PlayActivity.launch(getActivity(), binder.getCurrentMix());
        });
    }

    /**
     * Null when the host is not MainActivity, or when MainActivity has no binder to return.
     */
    private SoundService.SoundBinder getPlayerBinder() {
        return getActivity() instanceof MainActivity ? ((MainActivity)getActivity()).getSoundBinder() : null;
    }

    /**
     * Always hides the now-playing bar; the banner then shows under the same three conditions used
     * in initViews and logs a display event.
     */
    private void updateBanner() {
        nowPlayingBar.setVisibility(View.GONE);
        if (!MixManager.getInstance(getActivity()).hasSubscription() && !bannerDismissed && MixManager.isPremiumPriceFetched()) {
            premiumBanner.setVisibility(View.VISIBLE);
            Analytics.logEvent(getContext(), "Mix-banner展示");
        }
    }

    private void loadAd() {
        NativeAdManager.getInstance().preload(getActivity());
        // When the ad finishes loading, selectPage(currentPage) puts it on whichever page is
        // showing at that moment.
        NativeAdManager.getInstance().setListener(() -> {
            nativeAdLoaded = true;
            selectPage(currentPage);
        });
    }

    /**
     * Stores the position even before the ad is ready, so the load listener can use it later.
     * Subscribers never get an ad.
     */
    private void selectPage(int position) {
        currentPage = position;

        if (!nativeAdLoaded) {
            return;
        }

        if (!MixManager.getInstance(getActivity()).hasSubscription()) {
            // Page views are tagged with their index; null means the ViewPager has not created
            // that page yet.
            RecyclerView pageView = viewPager.findViewWithTag(currentPage);
            if (pageView != null) {
                ((SoundListAdapter) pageView.getAdapter()).showAd();
            }
        }
    }

    /**
     * Keeps a neighbour of the selected tab in view. Example: tabs 2 to 5 fully visible; selecting
     * 2 scrolls to 1, selecting 5 scrolls to 6 if it exists, selecting 3 or 4 scrolls nothing. At
     * the ends it scrolls to the tab itself.
     */
    private void scrollToPage(int position) {
        // Both calls return -1 when no tab is fully visible, so then the second branch runs and
        // scrolls to position + 1.
        int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        int lastPosition = layoutManager.findLastCompletelyVisibleItemPosition();
        int count = tabAdapter.getItemCount();

        if (position <= firstPosition) {
            if (position - 1 >= 0) {
                pageList.scrollToPosition(position - 1);

            } else if (position >= 0) {
                pageList.scrollToPosition(position);
            }

        } else if (position >= lastPosition) {
            if (position + 1 < count) {
                pageList.scrollToPosition(position + 1);
            } else if (position < count) {
                pageList.scrollToPosition(position);
            }
        }
    }

    /**
     * Fills the state that initViews and onResume depend on: the category list, the persisted
     * banner-dismissed flag and the ad setting.
     */
    private void loadState() {
        // Registers with the event bus here; the matching unregister is in onDestroy.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);

        mixPages = MixManager.getInstance(getActivity()).getCategories(getActivity());
        bannerDismissed = SharedPrefs.getInstance(getActivity()).getBoolean("pref_key_is_show_premium_toast", false);
        showAds = MixManager.getInstance(getActivity()).loadAd(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // loadState must come before initViews because the adapters are built from mixPages; ads
        // are preloaded only for non-subscribers.
        View rootView = inflater.inflate(R.layout.fragment_mix, container, false);

        loadState();

        initViews(rootView);

        if (!MixManager.getInstance(getActivity()).hasSubscription()) {
            loadAd();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Releases the native ad and drops the event bus registration made in loadState.
        NativeAdManager.getInstance().destroy(getActivity());
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // 恢复或暂停广告显示
        if (showAds != MixManager.getInstance(getActivity()).loadAd(getActivity())) {
            showAds = MixManager.getInstance(getActivity()).loadAd(getActivity());
            refreshMixes(false);
        }

        if (showAds) {
            // An ad display event is logged on every resume while ads are on and an ad object
            // exists.
            com.obrobex.zjad.AppAd adObject = MixManager.getInstance(getActivity()).getAdObject();
            if (adObject != null) {
                Analytics.logAdEvent(getActivity(), "展示 " + adObject.packageName);
            }
        }

        // The display event and the bar refresh run only when MainActivity reports this fragment
        // as its current one.
        if ((getActivity() instanceof MainActivity) && ((MainActivity) getActivity()).getCurrentFragment() instanceof MixFragment) {
            showMixPage();
        }

    }

    /**
     * Gives each tab a 16dp left gap and the last tab also a right gap, so the strip has equal
     * margins at both ends.
     */
    public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

        /**
         * Computed when the decoration is built in initViews, so the fragment must be attached to
         * an activity by then.
         */
        private int padding = DisplayUtils.dpToPx(MixFragment.this.getActivity(), 16.0F);

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
                outRect.right = padding;
            }

            outRect.left = padding;
        }
    }
    
    @Override
    public int getNavigationIconRes() {
        return 2131231151;
    }

    @Override
    public int getTitleRes() {
        return R.string.title_menu_mix;
    }

    /**
     * Fetches the categories again and pushes them to both adapters. Pages the ViewPager has
     * already created also get their list adapter's items set directly. resetPage true jumps to
     * page 0; false reapplies selectPage to currentPage.
     */
    public void refreshMixes(boolean resetPage) {
        mixPages = MixManager.getInstance(getActivity()).getCategories(getActivity());

        tabAdapter.setItems(mixPages);
        pagerAdapter.setGroups(mixPages);

        int pageCount = mixPages.size();
        for (int page = 0; page < pageCount; page++) {
            RecyclerView pageView = viewPager.findViewWithTag(page);
            if (pageView != null) {
                Logger.debug("saveOrDeleteMixSound position = " + page);
                ((SoundListAdapter) pageView.getAdapter()).setItems(mixPages.get(page).sounds);
            }
        }

        if (resetPage) {
            viewPager.setCurrentItem(0);
            selectPage(0);
        } else {
            selectPage(currentPage);
        }
    }

    /**
     * Redraws the created pages from their current data without fetching the categories again.
     */
    public void refreshAllPages() {
        int pageCount = mixPages.size();
        for (int page = 0; page < pageCount; page++) {

            RecyclerView pageView = viewPager.findViewWithTag(page);
            if (pageView != null) {
                pageView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Unlike updateBanner, this does not check that the price was fetched and logs nothing; it
     * shows the banner only while the bar is hidden.
     */
    public void showBannerIfNeeded() {
        if (MixManager.getInstance(getActivity()).hasSubscription()) {
            return;
        }

        // 显示banner并未开始播放
        if (nowPlayingBar.getVisibility() != View.VISIBLE && !bannerDismissed) {
            premiumBanner.setVisibility(View.VISIBLE);
        }
    }

    public void showMixPage() {
        Analytics.logEvent(getContext(), "Mix展示");
        updateNowPlaying();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMessage(IntTriple event) {
        // Only code 100 is handled; every other code is ignored.
        switch (event.first) {
            case 100:
                refreshAllPages();
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMessage(IntBox event) {
        // With the mix player setting off, play state events leave the icon unchanged.
        if (!MixManager.getInstance(getActivity()).isShowMixPlayer()) {
            return;
        }

        switch (event.value) {
            // 101 shows the pause icon and 102 the play icon; other values are ignored.
            case 101:
                playPauseButton.setImageResource(R.drawable.ic_mix_pause);
                break;
            case 102:
                playPauseButton.setImageResource(R.drawable.ic_mix_play);
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMessage(IntValue event) {
        // Zero or a negative value means no time limit, so 0 shows the all-day string instead of a
        // duration.
        if (event.value <= 0) {
            timerText.setText(getString(R.string.all_day));
        } else {
            timerText.setText(DateTimeUtil.formatDuration(event.value));
        }
    }

    /**
     * The bar and the banner never show together: showing the bar hides the banner.
     */
    private void showNowPlaying(MixSound sound, boolean isPlaying, int restTime) {
        premiumBanner.setVisibility(View.GONE);
        nowPlayingBar.setVisibility(View.VISIBLE);

        // The icon resource id is boxed to an Integer so Glide loads it as a resource.
        com.bumptech.glide.Glide.with(getActivity()).load(Integer.valueOf(sound.getIconRes())).into(nowPlayingIcon);
        nowPlayingTitle.setText(sound.getName());
        playPauseButton.setImageResource(isPlaying ? R.drawable.ic_mix_pause : R.drawable.ic_mix_play);

        if (restTime <= 0) {
            timerText.setText(R.string.all_day);
        } else {
            timerText.setText(DateTimeUtil.formatDuration(restTime));
        }
    }

    /**
     * Shows the bar for the binder's current mix with its play state and remaining time; with no
     * current mix it falls back to updateBanner. It does nothing without a binder.
     */
    public void updateNowPlaying() {

        // When show_mix_player is off, the bar is not updated at all.
        if (!MixManager.getInstance(getActivity()).isShowMixPlayer()) {
            return;
        }

        SoundService.SoundBinder binder = getPlayerBinder();
        if (binder == null) {
            return;
        }

        MixSound currentMix = binder.getCurrentMix();
        if (currentMix != null) {
            showNowPlaying(currentMix, binder.isPlaying(), binder.getRemainingTime());
        } else {
            updateBanner();
        }
    }

    /**
     * Switches to the premium layout, hides the banner, removes ad items from every created page
     * and hides the menu button when it exists.
     */
    public void showPremiumLayout() {
        freeLayout.setVisibility(View.GONE);
        premiumLayout.setVisibility(View.VISIBLE);
        premiumBanner.setVisibility(View.GONE);

        int pageCount = mixPages.size();
        for (int page = 0; page < pageCount; page++) {
            RecyclerView pageView = viewPager.findViewWithTag(page);
            if (pageView != null) {
                ((SoundListAdapter) pageView.getAdapter()).removeAdItem();
            }
        }

        if (menuButton != null) {
            menuButton.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes the mix with this id on every loaded page, because the same mix can appear in
     * several categories.
     */
    public void refreshItemOnAllPages(int mixId) {
        int count = mixPages.size();
        for (int page = 0; page < count; page++) {
            RecyclerView pageView = viewPager.findViewWithTag(page);
            if (pageView != null) {
                ((SoundListAdapter) pageView.getAdapter()).refreshItem(mixId);
            }
        }
    }

}
