package app.rate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.dalrarix.lib.R;
import com.obrobex.rate.view.StarCheckView;
import com.obrobex.rate.view.StarRatingController;

import app.rate.config.RateConfig;
import app.rate.dialog.RateAlertBuilder;
import app.rate.callback.RateCallback;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Shows a five-star rating dialog. One instance backs one dialog, because the views, the star
 * controller and selectedStars are all fields.
 */
public class RateDialog {

    private Dialog dialog;

    private ImageView emojiView;
    private LinearLayout buttonBackground;
    private TextView tipView;
    private TextView resultTitleView;
    private TextView resultTipView;
    private TextView actionButton;

    private StarRatingController starController;
    private StarCheckView starOne;
    private StarCheckView starTwo;
    private StarCheckView starThree;
    private StarCheckView starFour;
    private StarCheckView starFive;

    /**
     * Holds 0 to 5 logical stars, counted from the low end whatever the on-screen order. 0 means
     * nothing is picked, so the button stays disabled.
     */
    private int selectedStars = 0;

    /**
     * Any exception while building or showing the dialog goes to callback.onError and is not
     * rethrown, so a caller never sees a throw from here. The callback may be null and is checked
     * before every use.
     */
    void showDialog(final Context activity, final RateConfig config, final RateCallback callback) {
        try {
            // This check runs before the "Show" event, so excluded locales report nothing at all.
            if (isExcludedRegion(activity)) {
                // Don't show dialog for Indonesian locales
                return;
            }
            if (callback != null) {
                callback.onEvent("AppRate_new", "Show", "");
            }

            AlertDialog.Builder builder = new RateAlertBuilder(activity);

            View contentView;

            // The mirrored layout is used only when the language is RTL and the app does not
            // declare RTL support. In that case the platform will not mirror the normal layout, so
            // a prebuilt mirrored one is inflated.
            if (config.rtlLanguage && !config.rtlSupported) {
                // Only use RTL layout for a non-RTL app in an RTL language (like Arabic)
                contentView = LayoutInflater.from(activity).inflate(R.layout.lib_rate_dialog_rtl, null);
            } else {
                contentView = LayoutInflater.from(activity).inflate(R.layout.lib_rate_dialog, null);

                // The app does support RTL here, so the platform mirrors the layout itself. These
                // two images are flipped by hand with scaleX = -1 so they face the RTL direction.
                if (config.rtlLanguage) {
                    ImageView ivStars = contentView.findViewById(R.id.rate_hand);
                    ivStars.setScaleX(-1);
                    contentView.findViewById(R.id.lib_rate_shining_view).setScaleX(-1);
                }
            }

            emojiView = contentView.findViewById(R.id.rate_emoji);
            tipView = contentView.findViewById(R.id.rate_tip);
            buttonBackground = contentView.findViewById(R.id.lib_rate_button_bg);
            actionButton = contentView.findViewById(R.id.lib_rate_button);
            resultTitleView = contentView.findViewById(R.id.rate_result_title);
            resultTipView = contentView.findViewById(R.id.rate_result_tip);

            if (config.darkTheme) {
                contentView.setBackgroundResource(R.drawable.lib_rate_dialog_bg_dark);
                tipView.setTextColor(ContextCompat.getColor(activity, R.color.lib_rate_dialog_message_text_color_dark));
                resultTitleView.setTextColor(ContextCompat.getColor(activity, R.color.lib_rate_dialog_message_text_color_dark));
                resultTipView.setTextColor(ContextCompat.getColor(activity, R.color.lib_rate_dialog_message_text_color_dark));
            }

            emojiView.setImageResource(R.drawable.lib_rate_emoji_star_0);
            tipView.setText(config.tipText);
            tipView.setVisibility(View.VISIBLE);
            resultTitleView.setVisibility(View.INVISIBLE);
            resultTipView.setVisibility(View.INVISIBLE);

            // The button starts disabled and at half opacity because no star is picked yet.
            // updateState restores it once selectedStars is above 0.
            actionButton.setEnabled(false);
            actionButton.setAlpha(0.5f);
            buttonBackground.setAlpha(0.5f);
            // This uses the default locale's upper-casing. Later updates in updateState set the
            // raw string resource, which is not upper-cased.
            actionButton.setText(activity.getString(config.buttonTextRes).toUpperCase());

            starOne = contentView.findViewById(R.id.rate_star_1);
            starTwo = contentView.findViewById(R.id.rate_star_2);
            starThree = contentView.findViewById(R.id.rate_star_3);
            starFour = contentView.findViewById(R.id.rate_star_4);
            starFive = contentView.findViewById(R.id.rate_star_5);

            // One listener serves all five stars and tells them apart by view id.
            StarClickListener starClickListener = new StarClickListener(config, callback);
            starOne.setOnClickListener(starClickListener);
            starTwo.setOnClickListener(starClickListener);
            starThree.setOnClickListener(starClickListener);
            starFour.setOnClickListener(starClickListener);
            starFive.setOnClickListener(starClickListener);

            builder.setView(contentView);
            dialog = builder.create();
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (callback != null) {
                        callback.onCancel(1);
                        callback.onEvent("AppRate_new", "Show", "cancel");
                    }
                    dialog.dismiss();
                }
            });
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is dismissed first, so the isShowing check below is normally
                    // false. The dismiss listener fires before the store or the feedback dialog
                    // opens.
                    dialog.dismiss();

                    // Only a full 5 opens the store. Ratings from 1 to 4 go to the feedback
                    // dialog. The button is disabled at 0, so 0 does not reach here through a
                    // click.
                    if (selectedStars > 4) {
                        AppRate.openStore(activity, config);
                        if (callback != null) {
                            callback.onReview();
                            callback.onEvent("AppRate_new", "Like", "Review");
                        }
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    } else {
                        FeedbackDialog feedbackDialog = new FeedbackDialog();
                        feedbackDialog.showDialog(activity, config, callback);
                    }
                }
            });
            // onDismiss(1) fires on every dismissal, including after a cancel, so a cancel reports
            // both onCancel and onDismiss.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (callback != null) {
                        callback.onDismiss(1);
                    }
                }
            });

            dialog.show();

            // The controller gets the stars in on-screen left-to-right order. In the mirrored
            // layout rate_star_5 comes first, so index 0 always means the leftmost visual star.
            ArrayList<StarCheckView> starCheckViews = new ArrayList<>();
            if (config.rtlLanguage && !config.rtlSupported) {
                starCheckViews.add(starFive);
                starCheckViews.add(starFour);
                starCheckViews.add(starThree);
                starCheckViews.add(starTwo);
                starCheckViews.add(starOne);
            } else {
                starCheckViews.add(starOne);
                starCheckViews.add(starTwo);
                starCheckViews.add(starThree);
                starCheckViews.add(starFour);
                starCheckViews.add(starFive);
            }
            // The controller is built after show(). A star tapped before this point would call
            // select on a null controller, and that exception is not caught by showDialog's try.
            starController = new StarRatingController(starCheckViews);

            // The controller starts 1200 ms later, on the content view's message queue, which
            // gives the dialog time to appear first.
            contentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    starController.start();
                }
            }, 1200);
        } catch (Exception e) {
            if (callback != null) {
                callback.onError(e);
            }
            e.printStackTrace();
        }
    }

    /**
     * Sets the emoji, texts and button to match selectedStars. wasEmpty is passed in but not read
     * here.
     */
    private void updateState(Context context, RateConfig config, boolean wasEmpty, RateCallback callback) {
        int emojiResId = R.drawable.lib_rate_emoji_star_0;
        int resultTitleTextId = R.string.lib_rate_like_you;
        int resultTipTextId = R.string.lib_rate_thanks_feedback;
        int buttonTextId = R.string.lib_rate_btn_rate;

        // Each case passes select an index one below the star count, for example 3 stars becomes
        // select(2). Any value outside 0 to 5 keeps the zero-star emoji and the default texts.
        switch (selectedStars) {
            case 0:
                emojiResId = R.drawable.lib_rate_emoji_star_0;
                break;
            case 1:
                starController.select(0);
                emojiResId = R.drawable.lib_rate_emoji_star_1;
                resultTitleTextId = R.string.lib_rate_oh_no;
                resultTipTextId = R.string.lib_rate_leave_feedback;
                buttonTextId = R.string.lib_rate_btn_rate;
                break;
            case 2:
                starController.select(1);
                emojiResId = R.drawable.lib_rate_emoji_star_2;
                resultTitleTextId = R.string.lib_rate_oh_no;
                resultTipTextId = R.string.lib_rate_leave_feedback;
                buttonTextId = R.string.lib_rate_btn_rate;
                break;
            case 3:
                starController.select(2);
                emojiResId = R.drawable.lib_rate_emoji_star_3;
                resultTitleTextId = R.string.lib_rate_oh_no;
                resultTipTextId = R.string.lib_rate_leave_feedback;
                buttonTextId = R.string.lib_rate_btn_rate;
                break;
            case 4:
                starController.select(3);
                emojiResId = R.drawable.lib_rate_emoji_star_4;
                resultTitleTextId = R.string.lib_rate_like_you;
                resultTipTextId = R.string.lib_rate_thanks_feedback;
                buttonTextId = R.string.lib_rate_btn_rate;
                break;
            case 5:
                starController.select(4);
                emojiResId = R.drawable.lib_rate_emoji_star_5;
                resultTitleTextId = R.string.lib_rate_like_you;
                resultTipTextId = R.string.lib_rate_thanks_feedback;
                // Only 5 stars switches the button text to the store wording, which matches the
                // click handler opening the store only above 4.
                buttonTextId = R.string.lib_rate_btn_go_market;
                break;
            default:
                break;
        }

        if (selectedStars == 0) {
            animateEmoji(emojiResId);
            tipView.setVisibility(View.VISIBLE);
            resultTitleView.setVisibility(View.INVISIBLE);
            resultTipView.setVisibility(View.INVISIBLE);

            actionButton.setEnabled(false);
            actionButton.setAlpha(0.5f);
            buttonBackground.setAlpha(0.5f);
        } else {
            animateEmoji(emojiResId);
            tipView.setVisibility(View.INVISIBLE);
            resultTitleView.setVisibility(View.VISIBLE);
            resultTipView.setVisibility(View.VISIBLE);

            resultTitleView.setText(resultTitleTextId);
            resultTipView.setText(resultTipTextId);
            actionButton.setText(buttonTextId);

            actionButton.setEnabled(true);
            actionButton.setAlpha(1f);
            buttonBackground.setAlpha(1f);

            // When showReview is set, picking 5 stars opens the store at once, without a button
            // tap, and then closes the dialog.
            if (config.showReview && selectedStars == 5) {
                AppRate.openStore(context, config);
                if (callback != null) {
                    callback.onReview();
                    callback.onEvent("AppRate_new", "Like", "Review");
                }
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    }

    /**
     * Shrinks and fades the emoji over 120 ms, swaps the image, then grows it back over another
     * 120 ms. The listener stays attached to the view's animator, so it can run again when the
     * second animation ends.
     */
    private void animateEmoji(final int emojiResId) {
        if (emojiView != null) {
            emojiView.animate().scaleX(0.2f).scaleY(0.2f).alpha(0.2f).setDuration(120)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            try {
                                emojiView.setImageResource(emojiResId);
                                emojiView.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(120);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }

    /**
     * Tapping the current top star lowers the rating by one. Tapping any other star sets the
     * rating to that star's value and rewrites all five check states.
     */
    private class StarClickListener implements View.OnClickListener {

        RateConfig config;
        RateCallback callback;

        public StarClickListener(RateConfig config, RateCallback callback) {
            this.config = config;
            this.callback = callback;
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // In the mirrored layout, rate_star_1 stands for 5 logical stars and rate_star_5 for
            // 1. A tap on rate_star_2 gives 4, and tapping it again gives 3.
            if (config.rtlLanguage && !config.rtlSupported) {
                if (id == R.id.rate_star_1) {
                    boolean wasEmpty = false;
                    if (selectedStars == 5) {
                        selectedStars = 4;
                        starOne.setCheck(false);
                    } else {
                        wasEmpty = selectedStars == 0;
                        selectedStars = 5;
                        starOne.setCheck(true);
                        starTwo.setCheck(true);
                        starThree.setCheck(true);
                        starFour.setCheck(true);
                        starFive.setCheck(true);
                    }
                    updateState(v.getContext(), config, wasEmpty, callback);
                } else if (id == R.id.rate_star_2) {
                    boolean wasEmpty = false;
                    if (selectedStars == 4) {
                        selectedStars = 3;
                        starTwo.setCheck(false);
                    } else {
                        wasEmpty = selectedStars == 0;
                        selectedStars = 4;
                        starOne.setCheck(false);
                        starTwo.setCheck(true);
                        starThree.setCheck(true);
                        starFour.setCheck(true);
                        starFive.setCheck(true);
                    }
                    updateState(v.getContext(), config, wasEmpty, callback);
                } else if (id == R.id.rate_star_3) {
                    boolean wasEmpty = false;
                    if (selectedStars == 3) {
                        selectedStars = 2;
                        starThree.setCheck(false);
                    } else {
                        wasEmpty = selectedStars == 0;
                        selectedStars = 3;
                        starOne.setCheck(false);
                        starTwo.setCheck(false);
                        starThree.setCheck(true);
                        starFour.setCheck(true);
                        starFive.setCheck(true);
                    }
                    updateState(v.getContext(), config, wasEmpty, callback);
                } else if (id == R.id.rate_star_4) {
                    boolean wasEmpty = false;
                    if (selectedStars == 2) {
                        selectedStars = 1;
                        starFour.setCheck(false);
                    } else {
                        wasEmpty = selectedStars == 0;
                        selectedStars = 2;
                        starOne.setCheck(false);
                        starTwo.setCheck(false);
                        starThree.setCheck(false);
                        starFour.setCheck(true);
                        starFive.setCheck(true);
                    }
                    updateState(v.getContext(), config, wasEmpty, callback);
                } else if (id == R.id.rate_star_5) {
                    boolean wasEmpty = false;
                    if (selectedStars == 1) {
                        selectedStars = 0;
                        starFive.setCheck(false);
                    } else {
                        wasEmpty = selectedStars == 0;
                        selectedStars = 1;
                        starOne.setCheck(false);
                        starTwo.setCheck(false);
                        starThree.setCheck(false);
                        starFour.setCheck(false);
                        starFive.setCheck(true);
                    }
                    updateState(v.getContext(), config, wasEmpty, callback);
                }
            } else {
                if (id == R.id.rate_star_1) {
                    boolean wasEmpty = false;
                    if (selectedStars == 1) {
                        selectedStars = 0;
                        starOne.setCheck(false);
                    } else {
                        wasEmpty = selectedStars == 0;
                        selectedStars = 1;
                        starOne.setCheck(true);
                        starTwo.setCheck(false);
                        starThree.setCheck(false);
                        starFour.setCheck(false);
                        starFive.setCheck(false);
                    }
                    updateState(v.getContext(), config, wasEmpty, callback);
                } else if (id == R.id.rate_star_2) {
                    boolean wasEmpty = false;
                    if (selectedStars == 2) {
                        selectedStars = 1;
                        starTwo.setCheck(false);
                    } else {
                        wasEmpty = selectedStars == 0;
                        selectedStars = 2;
                        starOne.setCheck(true);
                        starTwo.setCheck(true);
                        starThree.setCheck(false);
                        starFour.setCheck(false);
                        starFive.setCheck(false);
                    }
                    updateState(v.getContext(), config, wasEmpty, callback);
                } else if (id == R.id.rate_star_3) {
                    boolean wasEmpty = false;
                    if (selectedStars == 3) {
                        selectedStars = 2;
                        starThree.setCheck(false);
                    } else {
                        wasEmpty = selectedStars == 0;
                        selectedStars = 3;
                        starOne.setCheck(true);
                        starTwo.setCheck(true);
                        starThree.setCheck(true);
                        starFour.setCheck(false);
                        starFive.setCheck(false);
                    }
                    updateState(v.getContext(), config, wasEmpty, callback);
                } else if (id == R.id.rate_star_4) {
                    boolean wasEmpty = false;
                    if (selectedStars == 4) {
                        selectedStars = 3;
                        starFour.setCheck(false);
                    } else {
                        wasEmpty = selectedStars == 0;
                        selectedStars = 4;
                        starOne.setCheck(true);
                        starTwo.setCheck(true);
                        starThree.setCheck(true);
                        starFour.setCheck(true);
                        starFive.setCheck(false);
                    }
                    updateState(v.getContext(), config, wasEmpty, callback);
                } else if (id == R.id.rate_star_5) {
                    boolean wasEmpty = false;
                    if (selectedStars == 5) {
                        selectedStars = 4;
                        starFive.setCheck(false);
                    } else {
                        wasEmpty = selectedStars == 0;
                        selectedStars = 5;
                        starOne.setCheck(true);
                        starTwo.setCheck(true);
                        starThree.setCheck(true);
                        starFour.setCheck(true);
                        starFive.setCheck(true);
                    }
                    updateState(v.getContext(), config, wasEmpty, callback);
                }
            }
        }
    }

    /**
     * True when either the JVM default locale or the resources' configuration locale matches. The
     * two can differ, so both are checked.
     */
    public boolean isExcludedRegion(Context context) {
        if (isExcludedLocale(Locale.getDefault())) {
            return true;
        }

        Configuration cfg = context.getResources().getConfiguration();
        return cfg != null && isExcludedLocale(cfg.locale);
    }

    /**
     * Matches country ID, or any language code starting with "in", without regard to case. A null
     * locale or an exception counts as not excluded.
     */
    private boolean isExcludedLocale(Locale locale) {
        try {
            if (locale != null) {
                String countryCode = locale.getCountry();
                String language = locale.getLanguage();
                if (!TextUtils.isEmpty(countryCode) && countryCode.equalsIgnoreCase("ID")) {
                    return true;
                }
                // This is a prefix test, so any language code beginning with these letters
                // matches, not only the exact code.
                if (!TextUtils.isEmpty(language) && language.toLowerCase().startsWith("in")) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
