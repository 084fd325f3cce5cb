/*
 * Builds and runs the settings screen. onCreateView inflates the layout, and setupViews wires each
 * row's click handler, fills the version label, creates the BannerAdHelper and shows or hides the
 * premium row from the subscription state in MixManager. onResume starts the banner in adContainer
 * and refreshes the bedtime reminder label, so a change made in BedReminderActivity shows on
 * return. onPause and onDestroy pass the same lifecycle steps to the helper, and hideAds lets a
 * caller remove the banner and premium row. All of these rely on onCreateView having run first,
 * since that is where the fields are assigned.
 */
package melvilor.relaxandsleep.whitenoise.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import melvilor.relaxandsleep.whitenoise.MainActivity;
import melvilor.relaxandsleep.whitenoise.R;
import melvilor.relaxandsleep.whitenoise.adviews.BannerAdHelper;
import melvilor.relaxandsleep.whitenoise.analytics.Analytics;
import melvilor.relaxandsleep.whitenoise.base.fragment.BaseFragment;
import melvilor.relaxandsleep.whitenoise.bed.BedReminderActivity;
import melvilor.relaxandsleep.whitenoise.iap.PremiumActivity;
import melvilor.relaxandsleep.whitenoise.notification.MixManager;
import melvilor.relaxandsleep.whitenoise.util.DateTimeUtil;
import melvilor.relaxandsleep.whitenoise.util.share.ShareHelper;
import melvilor.relaxandsleep.whitenoise.utils.log.Logger;

/**
 * Settings tab: bedtime reminder, sharing, feedback, version info, premium upsell and a banner ad.
 * Lifecycle callbacks arrive through the Fragment lifecycle overrides.
 */
public class SettingsFragment extends BaseFragment {

    /**
     * View references and the ad helper are assigned in setupViews and read later by the lifecycle
     * overrides and hideAds.
     */
    private LinearLayout adContainer;
    private TextView reminderText;
    private TextView versionText;
    private BannerAdHelper adHelper;
    private View premiumBanner;

    private void setupViews(View view) {
        adContainer = view.findViewById(R.id.banner_ad);
        reminderText = view.findViewById(R.id.tv_reminder_time);
        // The reminder screen's result is not passed back here; onResume rereads the reminder
        // model and updates reminderText instead.
        view.findViewById(R.id.ll_reminder_settings).setOnClickListener(v-> {
            startActivity(new Intent(getActivity(), BedReminderActivity.class));
        });
        view.findViewById(R.id.ll_share_app).setOnClickListener(v-> {
            ShareHelper.shareApp(getActivity());
        });
        view.findViewById(R.id.ll_feedback).setOnClickListener(v-> {
            com.obrobex.baseadlib.FeedbackHelper.sendFeedback(getActivity(), getResources().getString(R.string.gio_thank_you_feedback), getResources().getColor(R.color.feedback_accent),
                    "support@mail.example");
        });
        versionText = view.findViewById(R.id.tv_version_info);
        versionText.setOnClickListener(v-> {
        });
        setVersionText();
        // The helper is only created here; nothing is displayed until onResume calls show with
        // adContainer.
        adHelper = new BannerAdHelper();
        premiumBanner = view.findViewById(R.id.ll_premium);
        // The subscription is checked once, when the view is built, so a purchase made later does
        // not hide this row unless the view is rebuilt or hideAds runs.
        if (MixManager.getInstance(getActivity()).hasSubscription()) {
            premiumBanner.setVisibility(View.GONE);
        } else {
            premiumBanner.setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_go_premium).setOnClickListener(v-> {
                Analytics.logEvent(getContext(), "Setting-Premium\u70b9\u51fb2");
                PremiumActivity.launch(getActivity());
            });
        }
        View topShadow = view.findViewById(R.id.top_shadow);
        NestedScrollView scrollView = view.findViewById(R.id.scroll_view);
        // Show the top shadow only once the content has been scrolled
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The threshold is 2 px: scrollY 1 keeps the shadow hidden and scrollY 3 shows it.
                // The visibility checks skip setVisibility calls when the state would not change,
                // since this runs on every scroll event.
                if (scrollY > 2) {
                    if (topShadow.getVisibility() == View.GONE) {
                        topShadow.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (topShadow.getVisibility() == View.VISIBLE) {
                        topShadow.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * The label is versionName followed by an optional "version" entry from
     * assets/config.properties. For example, versionName "1.2.0" and a "version" of "b7" give
     * "1.2.0b7", which is formatted into R.string.version_pattern. If the file is missing or
     * unreadable, the IOException is printed, the properties stay empty and only versionName is
     * shown. Any other Exception or Error is logged and reported to Analytics, and the label keeps
     * its layout text.
     */
    private void setVersionText() {
        try {
            Properties properties = new Properties();

            // try-with-resources closes the asset stream even when load throws.
            try (InputStream configStream = getActivity().getAssets().open("config.properties")) {
                properties.load(configStream);
            } catch (IOException e) {
                e.printStackTrace();
            }
            String configVersion = "";
            if (properties.containsKey("version")) {
                configVersion = properties.getProperty("version");
            }
            // getPackageInfo can throw NameNotFoundException; the outer catch handles it.
            versionText.setText(getString(R.string.version_pattern, getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName + configVersion));
        } catch (Exception e) {
            Logger.error("Exception " + e.toString());

            Analytics.logError(getContext(), "setVersionTV error " + e.toString());
            e.printStackTrace();
        } catch (Error e) {
            Logger.error("Error " + e.toString());

            Analytics.logError(getContext(), "setVersionTV error " + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // The banner is released before the base class tears down, while getActivity() can still return the
        // context.
        adHelper.destroy(getActivity());
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The banner is paused before the base class pauses.
        adHelper.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // show is called on every resume, not only the first.
        adHelper.show(getActivity(), adContainer);
        // When the reminder is enabled, its hour and minute are shown zero-padded; hour 7 and
        // minute 5 give "07:05". When it is disabled, the turned-off string is shown.
        if (MixManager.getInstance(getActivity()).getBedRemindModel().isEnabled()) {
            reminderText.setText(DateTimeUtil.formatHourMinute(MixManager.getInstance(getActivity()).getBedRemindModel().getHour(), MixManager.getInstance(getActivity()).getBedRemindModel().getMinute()));
        } else {
            reminderText.setText(R.string.turn_off_reminder);
        }
        // The shown event is logged only when the host is MainActivity and it reports this
        // fragment as current; under any other host, onResume logs nothing.
        if (getActivity() instanceof MainActivity && ((MainActivity) getActivity()).getCurrentFragment() instanceof SettingsFragment) {
            trackSettingsShown();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        setupViews(view);
        return view;
    }

    /**
     * Sends the settings-shown analytics event. It is public, so callers other than onResume can
     * send it too.
     */
    public void trackSettingsShown() {
        Analytics.logEvent(getContext(), "Setting展示");
    }

    @Override
    public int getNavigationIconRes() {
        return R.drawable.ic_setting;
    }

    @Override
    public int getTitleRes() {
        return R.string.settings;
    }

    /**
     * Destroys the banner and hides both the ad container and the premium row. It touches view
     * fields, so it needs the view to exist.
     */
    public void hideAds() {
        adHelper.destroy(getActivity());
        adContainer.setVisibility(View.GONE);
        premiumBanner.setVisibility(View.GONE);
    }
}
