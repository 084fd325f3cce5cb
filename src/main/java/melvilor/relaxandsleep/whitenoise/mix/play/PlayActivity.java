/*
 * Full-screen player for the mix that MixManager marks as current. It shows the mix name, a strip
 * of its sounds, a background image, a play/pause toggle and a sleep timer. onCreate registers
 * with EventBus, binds the sound service, loads the mix and the stored timer length, and only then
 * builds the views, which depend on both. onServiceConnectedInit hands the mix to the service when
 * the service holds a different one, and arms the timer in that case only. It then syncs the play
 * icon and the timer text. EventBus IntBox codes switch between the playing and paused looks, and
 * IntValue events carry the remaining timer seconds. Pulse rings and a slow background pan run
 * while playing and are paused on stop or pause.
 */
package melvilor.relaxandsleep.whitenoise.mix.play;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import melvilor.relaxandsleep.whitenoise.R;
import melvilor.relaxandsleep.whitenoise.adviews.BannerAdHelper;
import melvilor.relaxandsleep.whitenoise.analytics.Analytics;
import melvilor.relaxandsleep.whitenoise.base.BindSoundServiceActivity;
import melvilor.relaxandsleep.whitenoise.base.data.model.MixSound;
import melvilor.relaxandsleep.whitenoise.model.IntBox;
import melvilor.relaxandsleep.whitenoise.model.IntValue;
import melvilor.relaxandsleep.whitenoise.notification.MixManager;
import melvilor.relaxandsleep.whitenoise.util.DateTimeUtil;
import melvilor.relaxandsleep.whitenoise.util.DisplayUtils;
import melvilor.relaxandsleep.whitenoise.util.SharedPrefs;
import melvilor.relaxandsleep.whitenoise.util.image.ImageLoader;
import melvilor.relaxandsleep.whitenoise.utils.log.Logger;
import melvilor.relaxandsleep.whitenoise.mix.adjust.AdjustMixActivity;
import melvilor.relaxandsleep.whitenoise.mix.custom.MixCustomActivity;
import melvilor.relaxandsleep.whitenoise.mix.settime.SetTimeActivity;

public class PlayActivity extends BindSoundServiceActivity {
    private MixPlayAdapter mixAdapter;
    private RecyclerView soundList;
    private View playToggleButton;
    private AppCompatImageView playIcon;
    private LinearLayout adContainer;
    private MixSound mixSound;
    private BannerAdHelper bannerAdHelper;
    private TextView mixNameText;
    private TextView timerLabel;
    private View setTimerButton;
    private TextView timerValue;
    /**
     * Timer length in seconds read from preferences, defaulting to 1200 (20 minutes). It is only
     * sent to the service when the service's mix is replaced.
     */
    private int timerSeconds;
    private List<View> pulseViews = new ArrayList<>();
    private List<AnimatorSet> animatorSets = new ArrayList<>();
    private ImageView backgroundImage;
    private TextView cancelText;
    /**
     * Set by every close path before finish(), so timer events that arrive later no longer touch
     * the views.
     */
    private boolean exiting = false;


    /**
     * Builds one animator set per pulse view, plus one for the background pan on API 18 and above.
     * startAnimations and pauseAnimations then drive the whole list together.
     */
    private void initAnimations() {
        for (int i = 0; i < pulseViews.size(); i++) {
            AnimatorSet s = new AnimatorSet();
            View pulseView = pulseViews.get(i);
            // Each ring fades from 0.3 to fully transparent while growing from 1.0 to 1.3 times
            // its size, repeating forever.
            ObjectAnimator alpha = ObjectAnimator.ofFloat(pulseView, "alpha", 0.3f, 0);
            alpha.setRepeatCount(ValueAnimator.INFINITE);
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(pulseView, "scaleX", 1.0f, 1.3f);
            scaleX.setRepeatCount(ValueAnimator.INFINITE);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(pulseView, "scaleY", 1.0f, 1.3f);
            scaleY.setRepeatCount(ValueAnimator.INFINITE);
            s.play(alpha).with(scaleX).with(scaleY);

            // A null interpolator gives linear motion, so the fade and growth advance at a steady
            // rate.
            s.setInterpolator(null);

            // The delays are 0, 2000 and 4000 ms against a 6000 ms cycle, which spaces the three
            // rings evenly one third of a cycle apart.
            s.setStartDelay(2000 * i);
            s.setDuration(6000);
            animatorSets.add(s);

        }

        if (Build.VERSION.SDK_INT >= 18) {
            int width = DisplayUtils.getScreenWidth(this);
            ViewGroup.LayoutParams layoutParams = backgroundImage.getLayoutParams();

            // Widens the image by 30 % of the screen so it can slide. On a 1080 px screen the
            // image is 1404 px and moves from +162 to −162 px.
            layoutParams.width = (int) (1.3f * width);

            ObjectAnimator pan = ObjectAnimator.ofFloat(backgroundImage, "translationX"
                    , (int) (0.15f * width), (int) (-0.15f * width));

            pan.setInterpolator(null);
            pan.setDuration(30000);

            pan.setRepeatCount(ValueAnimator.INFINITE);

            // REVERSE makes the pan swing back and forth over 30 s each way instead of jumping
            // back to its start.
            pan.setRepeatMode(ValueAnimator.REVERSE);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(pan);
            animatorSets.add(animatorSet);
        }

    }

    private void showPlayingState() {
        playIcon.setImageResource(R.drawable.draw_play);

        startAnimations();
    }

    @Override
    public void finish() {
        super.finish();
        // The custom exit animation is used only in show_mix_player mode, matching the open
        // animation chosen in launch.
        if (MixManager.getInstance(getContext()).isShowMixPlayer())
            overridePendingTransition(R.anim.activity_none, R.anim.activity_play_headset_close);
    }

    @Override
    public void onBackPressed() {
        // Set before finish so timer events that arrive while the screen closes are ignored.
        exiting = true;
        // With show_mix_player on, closing leaves the sound playing. Otherwise the service is paused
        // and stopped, but only if it is bound.
        if (!MixManager.getInstance(getContext()).isShowMixPlayer()) {
            if (isBound) {
                soundService.pause();
                soundService.stopAndClear();
            }
        }

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Registration happens before binding, so play-state and timer events are received from
        // the start. It is undone in onDestroy.
        EventBus.getDefault().register(this);
        bindSoundService();
        // Must run before initViews, which passes mixSound to the adapter and reads it in the
        // click handlers.
        loadMixSound();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // bannerAdHelper is created at the end of initViews, so it exists whenever onCreate has
        // finished.
        bannerAdHelper.destroy(this);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMessage(IntBox event) {
        // 101 means playing and 102 means paused. Any other value is ignored.
        switch (event.value) {
            case 101:
                showPlayingState();
                break;
            case 102:
                showPausedState();
                break;
        }
    }

    @Override
    protected void onPause() {
        bannerAdHelper.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        bannerAdHelper.show(this, adContainer);
        super.onResume();
        // The current mix is re-read on every resume, so a mix changed while another screen was on
        // top appears on return.
        mixSound = MixManager.getInstance(getContext()).getCurrentMix();
        Logger.log("onResume = " + mixSound.getIndex());
        mixAdapter.setMixSound(mixSound);
        mixNameText.setText(mixSound.getName());

        ImageLoader.load(this, mixSound.getImage(), backgroundImage);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Analytics.logEvent(getContext(), "Play展示");

        // Restarts the animations when coming back to the foreground, but only if the service is
        // already bound and playing.
        if (isBound) {
            if (soundService.isPlaying()) {
                startAnimations();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        pauseAnimations();
    }

    private void loadMixSound() {
        mixSound = MixManager.getInstance(getContext()).getCurrentMix();
        Logger.log(mixSound.toString());
        // The stored value is in seconds. The default of 20 × 60 gives 20 minutes.
        timerSeconds = SharedPrefs.getInstance(this).getInt("pref_key_mix_set_timer", 20 * 60);
        Analytics.logEventWithValue(getContext(), mixSound.getId(), "Mix页面");
    }

    private void initViews() {
        setContentView(R.layout.activity_play);
        // 唱片的大小
        ViewGroup.LayoutParams layoutParams = findViewById(R.id.albumLayout).getLayoutParams();
        int adaptivePx = DisplayUtils.getAdaptivePx(this, 70, 41);
        layoutParams.width = adaptivePx;
        layoutParams.height = adaptivePx;

        timerLabel = findViewById(R.id.label_timer);
        setTimerButton = findViewById(R.id.setTimerButton);
        timerValue = findViewById(R.id.timerText);
        // The timer text is one fifth of the album size, for example 100 px for a 500 px album.
        timerValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, adaptivePx / 5);


        backgroundImage = findViewById(R.id.bg_image);

        soundList = findViewById(R.id.soundList);
        mixNameText = findViewById(R.id.mixNameText);


        View adjustButton = findViewById(R.id.adjustButton);
        playToggleButton = findViewById(R.id.playToggleButton);
        playIcon = findViewById(R.id.image_play_stop);
        adContainer = findViewById(R.id.adContainer);

        // The three pulse views must be collected before initAnimations runs, since it builds one
        // animator set per view.
        pulseViews.add(findViewById(R.id.pulseView1));
        pulseViews.add(findViewById(R.id.pulseView2));
        pulseViews.add(findViewById(R.id.pulseView3));
        cancelText = findViewById(R.id.text_cancel);

        setTimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(PlayActivity.this, SetTimeActivity.class));
            }
        });

        mixAdapter = new MixPlayAdapter(this, new MixPlayAdapter.EditClickListener() {

            @Override
            public void onEditClick() {
                Analytics.logEvent(getContext(), "Play-edit点击");
                Intent intent = new Intent(PlayActivity.this, MixCustomActivity.class);
                intent.putExtra("extra_function", 12);
                // Passes the current mix's index so the editor opens on this mix, along with a
                // function code.
                intent.putExtra("extra_mixsound_position", mixSound.getIndex());

                startActivity(intent);

            }
        });
        soundList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        soundList.setAdapter(mixAdapter);
        // Gives the strip its initial contents. onResume refreshes it again afterwards.
        mixAdapter.setMixSound(mixSound);


        View closeButton = findViewById(R.id.close_button);

        // show_mix_player swaps in the headsetClose button and hides close_button. Exactly one of
        // the two is visible.
        if (MixManager.getInstance(getContext()).isShowMixPlayer()) {
            closeButton = findViewById(R.id.headsetClose);
            closeButton.setVisibility(View.VISIBLE);
            findViewById(R.id.close_button).setVisibility(View.GONE);

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    exiting = true;

                    // This check is always false inside the show_mix_player branch, so this button
                    // only finishes the screen and leaves playback running.
                    if (!MixManager.getInstance(getContext()).isShowMixPlayer()) {

                        if (isBound) {
                            soundService.pause();
                            soundService.stopAndClear();

                        }
                    }
                    finish();
                }
            });
        } else {
            closeButton.setVisibility(View.VISIBLE);
            findViewById(R.id.headsetClose).setVisibility(View.GONE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    exiting = true;

                    if (!MixManager.getInstance(getContext()).isShowMixPlayer()) {

                        if (isBound) {
                            soundService.pause();
                            soundService.stopAndClear();

                        }
                    }
                    finish();
                }
            });
        }


        adjustButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A negative index opens nothing, so the adjust screen never receives an invalid
                // position.
                if (mixSound.getIndex() >= 0) {
                    Intent intent = new Intent(PlayActivity.this, AdjustMixActivity.class);
                    intent.putExtra("extra_mixsound_position", mixSound.getIndex());
                    startActivity(intent);
                }
            }
        });

        playToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing until the service is bound. The icon changes later, through the
                // 101/102 events.
                if (isBound) {
                    if (soundService.isPlaying()) {
                        soundService.pause();
                    } else {
                        soundService.resume();
                    }
                }
            }
        });

        // Runs after the pulse views and the background image have been looked up, because it
        // animates them.
        initAnimations();

        // Created last. onResume, onPause and onDestroy all call it and rely on initViews having
        // run.
        bannerAdHelper = new BannerAdHelper();
    }

    private void showPausedState() {
        playIcon.setImageResource(R.drawable.draw_pause);
        pauseAnimations();

    }

    @Override
    protected String getPageName() {
        return "PlayActivity";
    }

    @Override
    protected void onServiceConnectedInit() {
        // The service is replaced when it has no mix or a mix with a different index. Reopening
        // the mix that is already loaded keeps its playback and its running timer.
        MixSound currentMix = soundService.getCurrentMix();
        if (currentMix == null || currentMix.getIndex() != mixSound.getIndex()) {
            soundService.replaceMix(mixSound);
            // A stored 0 is "no timer" (SetTimeActivity); setTimer(0) would pause at once.
            if (timerSeconds > 0) {
                soundService.setTimer(timerSeconds);
            }
        }
        if (soundService.isPlaying()) {
            showPlayingState();
        } else {
            showPausedState();
        }
        // Fills in the timer text straight away rather than waiting for the next IntValue event.
        updateTimerView(soundService.getRemainingTime());
    }

    public static void launch(Activity activity, MixSound mixSound) {
        if (activity == null || mixSound == null) {
            return;
        }
        // Sets the current mix before starting the activity, because PlayActivity reads it back
        // from MixManager in loadMixSound and onResume. A null activity or mix makes the call do
        // nothing.
        MixManager.getInstance(activity).setCurrentMixIndex(mixSound.getIndex());
        activity.startActivity(new Intent(activity, PlayActivity.class));
        if (MixManager.getInstance(activity).isShowMixPlayer())
            activity.overridePendingTransition(R.anim.activity_play_headset_open, R.anim.activity_close_enter);
    }

    /**
     * On API 19 and above, paused sets resume where they stopped, and sets that were never started
     * begin. Below 19 the sets were cancelled, so start restarts them from the beginning. Sets
     * that are already running are left alone.
     */
    public void startAnimations() {
        for (AnimatorSet s : animatorSets) {
            if (Build.VERSION.SDK_INT >= 19) {
                if (s.isPaused()) {
                    s.resume();
                } else {
                    if (!s.isRunning()) {
                        s.start();
                    }
                }
            } else {
                if (!s.isRunning()) {
                    s.start();
                }
            }


        }
    }

    public void pauseAnimations() {
        for (AnimatorSet s : animatorSets) {
            if (Build.VERSION.SDK_INT >= 19) {
                // Pause keeps each set's position so it can resume later. Before API 19 only
                // cancel is available.
                s.pause();
            } else {
                s.cancel();
            }
        }
    }

    /**
     * 更新timer显示
     */
    public void updateTimerView(int remainingSeconds) {
        // Once the screen is closing, updates are dropped.
        if (exiting) return;
        // Zero or negative means no timer is set, so the underlined set-timer label shows in place
        // of the countdown and cancel link. For example, 1500 seconds shows the countdown from
        // DateTimeUtil.formatDuration with a cancel link.
        if (remainingSeconds <= 0) {
            timerLabel.setVisibility(View.VISIBLE);
            timerLabel.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            timerValue.setVisibility(View.GONE);
            cancelText.setVisibility(View.GONE);
        } else {
            timerLabel.setVisibility(View.GONE);
            timerValue.setVisibility(View.VISIBLE);
            timerValue.setText(DateTimeUtil.formatDuration(remainingSeconds));
            // The <u> tags draw the cancel text underlined.
            cancelText.setText(Html.fromHtml("<u>" + getString(R.string.term_cancel) + "</u>"));
            cancelText.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMessage(IntValue event) {
        // Each IntValue event carries the remaining timer seconds.
        updateTimerView(event.value);

    }
}
