/*
 * Shows a download page for a mix or a single sound whose audio lives in on-demand app modules,
 * and installs those modules through the Play split-install API. readIntent looks up the item.
 * Only when an id was passed does it create the install manager, register stateListener and
 * prepare a handler-driven fake progress ticker. A tap on the download button calls startDownload,
 * which builds the module request. Every later session update flows through stateListener into
 * handleState, which drives downloadState, the button text and analytics. On success the page
 * reloads sound data, posts an IntTriple event with the item id and finishes, and finish cancels
 * any session not yet installed.
 */
package melvilor.relaxandsleep.whitenoise.dynamic;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;

import java.util.ArrayList;
import java.util.List;

import melvilor.relaxandsleep.whitenoise.R;
import melvilor.relaxandsleep.whitenoise.analytics.Analytics;
import melvilor.relaxandsleep.whitenoise.base.BaseActivity;
import melvilor.relaxandsleep.whitenoise.base.data.SoundNames;
import melvilor.relaxandsleep.whitenoise.base.data.model.MixSound;
import melvilor.relaxandsleep.whitenoise.base.data.model.SoundItem;
import melvilor.relaxandsleep.whitenoise.model.IntTriple;
import melvilor.relaxandsleep.whitenoise.mix.play.PlayActivity;
import melvilor.relaxandsleep.whitenoise.notification.MixManager;
import melvilor.relaxandsleep.whitenoise.util.DisplayUtils;
import melvilor.relaxandsleep.whitenoise.util.NetworkUtil;
import melvilor.relaxandsleep.whitenoise.util.image.ImageLoader;
import melvilor.relaxandsleep.whitenoise.utils.log.Logger;
import melvilor.relaxandsleep.whitenoise.view.ConfirmDialog;
import melvilor.relaxandsleep.whitenoise.view.ToastUtil;

public class DynamicDownloadActivity extends BaseActivity {

    /** Intent Start */
    public static final String EXTRA_IS_MIX_SOUND = "extra_is_mix_sound";
    /**
     * Carries the id passed to MixManager.getMix or getSound; the level field itself is recomputed
     * from the looked-up item in onCreate.
     */
    public static final String EXTRA_LEVEL = "extra_level";
    /**
     * Read into fromSource; a value of 1 makes a finished mix install open PlayActivity before the
     * page closes.
     */
    public static final String EXTRA_FROM = "extra_from";

    /** Intent End */
    private static final int NOT_DOWNLOADED = 101;
    /**
     * Values of downloadState: NOT_DOWNLOADED lets the button start a download and lets back leave
     * without asking; DOWNLOADING and DOWNLOADED make back ask for confirmation; DOWNLOADED also
     * keeps finish from cancelling the session.
     */
    private static final int DOWNLOADING = 102;
    private static final int DOWNLOADED = 103;

    private View backButton;
    private TextView titleText;
    private AppCompatImageView coverImage;
    private TextView nameText;
    private RecyclerView recyclerView;
    private TextView downloadButton;
    private Group mixGroup;

    private MixSound mixSound;
    private SoundItem sound;
    /**
     * Stays -1 until onCreate derives it from the item via SoundNames; it tags every analytics
     * event, and the page-show event is skipped while it is still -1.
     */
    private int level = -1;
    private int fromSource;
    private int downloadState = NOT_DOWNLOADED;
    /**
     * -999 marks that no session id has arrived yet, so cancelDownload does nothing until
     * startInstall succeeds and replaces it.
     */
    private int sessionId = -999;
    private SplitInstallManager installManager;
    /**
     * Forwards each session update to handleState with its fields unpacked; startDownload also
     * calls handleState directly with a null state, so that path cannot use the state object.
     */
    private SplitInstallStateUpdatedListener stateListener = state -> handleState(state, state.status(), state.errorCode(), state.sessionId(), state.bytesDownloaded(), state.totalBytesToDownload());
    private Handler handler;
    private Runnable progressTicker;
    /**
     * Count shown by the fake ticker, one point per run; handleState compares the real download
     * percent against it.
     */
    private int progress;
    /**
     * Set in readIntent and used in finish for the page duration; installStartTime is set when
     * startInstall succeeds and used for the download duration on success.
     */
    private long startTime;
    private long installStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_download);
        initWindow();
        readIntent();
        findViews();
        bindListeners();
        if (sound != null) {
            level = SoundNames.getSoundLevel(sound);
        }
        // readIntent sets only one of sound and mixSound, so only one of these lookups takes
        // effect.
        if (mixSound != null) {
            level = SoundNames.getMixLevel(mixSound);
        }
        if (level != -1) {
            Analytics.logDownloadPageShow(this, level, fromSource);
        }
    }

    @Override
    protected void onDestroy() {
        // handler and installManager are created only when EXTRA_LEVEL was given.
        if (handler != null) {
            handler.removeCallbacks(progressTicker);
        }
        // installManager is null when no id was passed, so the call throws and the catch also
        // absorbs that case.
        try {
            installManager.unregisterListener(stateListener);
        } catch (Exception e) {
            Logger.debug("Exception = " + e.toString());

        }
        super.onDestroy();
    }

    @Override
    protected String getPageName() {
        return "DynamicDownloadActivity";
    }

    private void findViews() {
        backButton = findViewById(R.id.iv_dynamic_back);
        titleText = findViewById(R.id.tv_dynamic_title);
        coverImage = findViewById(R.id.iv_dynamic_cover);
        nameText = findViewById(R.id.tv_dynamic_name);
        recyclerView = findViewById(R.id.rv_dynamic);
        downloadButton = findViewById(R.id.tv_dynamic_download);
        mixGroup = findViewById(R.id.group_dynamic_loading);
        // The button starts with the plain download label; bindListeners and handleState later
        // switch it to percent, waiting or retry text.
        downloadButton.setText(getResources().getString(R.string.common_download));
    }

    private void showMixGroup() {
        mixGroup.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    private void showList() {
        mixGroup.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }


    private void readIntent() {
        boolean isMixSound = getIntent().getBooleanExtra(EXTRA_IS_MIX_SOUND, false);
        fromSource = getIntent().getIntExtra(EXTRA_FROM, 0);
        // This local shadows the level field: here it is only the lookup id, and the field keeps
        // -1 until onCreate sets it.
        int level = getIntent().getIntExtra(EXTRA_LEVEL, -1);
        if (level == -1) {
            return;
        }
        if (isMixSound) {
            mixSound = MixManager.getInstance(this).getMix(level);
        } else {
            sound = MixManager.getInstance(this).getSound(level);
        }
        // The listener is registered before any download, so updates for sessions started later
        // reach handleState.
        installManager = com.google.android.play.core.splitinstall.SplitInstallManagerFactory.create(this);
        installManager.registerListener(stateListener);
        handler = new Handler();
        // Fake progress: each run shows the current count, adds one and reposts itself 500 ms
        // later while DOWNLOADING. Starting at 0, the label reaches 91% on the run about 46 s in,
        // and because 91 > 90 the ticker stops there. It also stops itself once downloadState
        // leaves DOWNLOADING.
        progressTicker = () -> {
            if (downloadState == DOWNLOADING) {
                downloadButton.setText(getResources().getString(R.string.dynamic_download_percent, progress + "%"));
                if (progress > 90) {
                    handler.removeCallbacks(progressTicker);
                } else {
                    progress++;
                    handler.postDelayed(progressTicker, 500);
                }
            } else {
                handler.removeCallbacks(progressTicker);
            }

        };
        startTime = System.currentTimeMillis();
    }


    private void bindListeners() {
        backButton.setOnClickListener(view -> onBackClick());
        downloadButton.setOnClickListener(view -> {
            // The click is logged on every tap, but only NOT_DOWNLOADED starts a download, so taps
            // during a running or finished download do nothing else.
            Analytics.logDownloadClick(getContext(), level);
            if (downloadState == NOT_DOWNLOADED) {
                downloadState = DOWNLOADING;
                downloadButton.setBackgroundResource(R.drawable.shape_btn_common_bg);
                downloadButton.setText(getResources().getString(R.string.dynamic_download_percent, "0%"));
                startDownload();
            }
        });

        // A mix shows the cover and name group. A single sound shows a horizontal list of the
        // sounds SoundNames groups with it, and the title shows their count.
        if (mixSound != null) {
            showMixGroup();
            titleText.setText(getResources().getString(R.string.dynamic_supported_bg));
            ImageLoader.loadRoundedImage(getContext(), mixSound.getImage(),
                    coverImage, DisplayUtils.dpToPx(getContext(), 7f), null);
            nameText.setText(mixSound.getName());
        }

        if (sound != null) {
            showList();
            recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
            recyclerView.addItemDecoration(new ItemSpacingDecoration());
            List<SoundItem> moduleSounds = SoundNames.getSoundList(sound);
            recyclerView.setAdapter(new SoundAdapter(this, moduleSounds));
            titleText.setText(getResources().getString(R.string.dynamic_available_bg_count, String.valueOf(moduleSounds.size())));
        }

    }

    private void cancelDownload() {
        Logger.debug("cancelDownload");
        // There is nothing to cancel before the success listener of startInstall has stored a
        // session id.
        if (sessionId == -999) {
            return;
        }
        try {
            Logger.debug("cancelDownload mSessionId = " + sessionId);
            installManager.cancelInstall(sessionId);
        } catch (Exception e) {
            Logger.debug("Exception = " + e.toString());
        }
    }

    private void onBackClick() {
        // Only NOT_DOWNLOADED leaves at once; otherwise a confirm dialog asks first, and
        // confirming logs the cancel and calls finish, which cancels the session.
        if (downloadState == NOT_DOWNLOADED) {
            finish();
        } else {
            ConfirmDialog.newInstance(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onConfirm() {
                    Analytics.logDownloadCancel(getContext(), level);
                    finish();
                }
            }).showDialog(getSupportFragmentManager(), getResources().getString(R.string.dynamic_confirm_title),
                    getResources().getString(R.string.common_ok).toUpperCase(),
                    getResources().getString(R.string.common_advertise_close).toUpperCase());
        }
    }

    private void startDownload() {
        // Without a mix or sound (no EXTRA_LEVEL) there is no install manager and nothing to install.
        if (handler == null) {
            return;
        }
        List<String> downloadList = new ArrayList<>(1);
        if (mixSound != null) {
            // Collects each distinct, non-empty module name for the mix's sounds and skips items
            // of type 101. Example: sounds in modules a, a and b yield [a, b], because the inner
            // loop nulls a name that is already listed.
            for (SoundItem soundItem : mixSound.getSoundList()) {
                if (soundItem.getType() != 101) {
                    String name = SoundNames.getModuleName(soundItem);
                    for (String s : downloadList) {
                        if (s.equals(name)) {
                            name = null;
                        }
                    }
                    if (!TextUtils.isEmpty(name)) {
                        downloadList.add(name);
                    }
                }
            }
        }

        // A single sound adds its module without the type or duplicate checks.
        if (sound != null) {
            downloadList.add(SoundNames.getModuleName(sound));
        }

        // With nothing to request, nothing is missing: the install counts as done at once.
        if (downloadList.size() == 0) {
            handleState(null, 5, 0, sessionId, 0, 0);
            return;
        }

        SplitInstallRequest.Builder requestBuilder = SplitInstallRequest.newBuilder();
        for (String s : downloadList) {
            requestBuilder.addModule(s);
        }
        SplitInstallRequest request = requestBuilder.build();
        Logger.log("startDownload request = " + request,true);

        // The ticker restarts from 0 and first runs 500 ms later, in step with the 0% label the
        // button click just set.
        progress = 0;
        handler.postDelayed(progressTicker, 500);

        com.google.android.play.core.tasks.Task<Integer> task = installManager.startInstall(request);
        // The session id is kept for cancelDownload, and installStartTime marks where the download
        // duration starts.
        task.addOnSuccessListener(newSessionId -> {
            installStartTime = System.currentTimeMillis();
            sessionId = newSessionId;
            Logger.log("onSuccess mySessionId = " + sessionId,true);
        });
        task.addOnFailureListener(exception -> {
            // On a failed start, connectivity picks the network or the generic error toast; both
            // paths reset the button to retry.
            if (NetworkUtil.isNetworkConnected(getContext())) {
                Analytics.logDownloadFail(getContext(), level, "startInstall Fail " + exception.toString());
                showError(false);
            } else {
                Analytics.logDownloadFail(getContext(), level, "无网络");
                showError(true);
            }
            Logger.log("onFailure " + exception.toString(), true);
        });
    }

    private void handleState(SplitInstallSessionState splitInstallSessionState, int status, int errorCode, int stateSessionId, long downloaded, long totalBytesToDownload) {
        Logger.log("state = " + splitInstallSessionState, true);
        // Status handling below: 2 updates progress, 8 opens the confirmation intent, 5 completes,
        // 6 reports an error, 7 resets the button and 4 shows the waiting text; other values are
        // ignored.
        switch (status) {
            case 2:
                if (downloadState != DOWNLOADING) {
                    downloadState = DOWNLOADING;
                    downloadButton.setBackgroundResource(R.drawable.shape_btn_common_bg);
                }
                // The real percent replaces the fake one only when it is ahead of the ticker's
                // count, and it then stops the ticker. Example: 30 of 100 bytes gives 30, so with
                // the ticker at 12 the button shows 30% and ticking ends; later updates are
                // compared against that frozen 12.
                if (totalBytesToDownload != 0) {
                    int progress = (int)((downloaded*1.0)/totalBytesToDownload * 100);
                    if (progress > this.progress) {
                        downloadButton.setText(getResources().getString(R.string.dynamic_download_percent, progress + "%"));
                        handler.removeCallbacks(progressTicker);
                    }
                }
                int percent = (int)((downloaded*1.0)/totalBytesToDownload * 100);
                Logger.debug("progress = " + percent);
                break;
            case 8:
                Analytics.logDownloadConfirm(getContext(), level);
                // State drops to NOT_DOWNLOADED while the resolution intent is shown; a later
                // progress update sets DOWNLOADING again through the first branch of status 2.
                downloadState = NOT_DOWNLOADED;
                try {
                    startIntentSender(splitInstallSessionState.resolutionIntent().getIntentSender(), null, 0, 0, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.debug("Exception " + e.toString());
                }
                break;
            case 5:
                Analytics.logDownloadSuccess(getContext(), level);
                Analytics.logDownloadDuration(getContext(), level, System.currentTimeMillis() - installStartTime);
                downloadState = DOWNLOADED;
                Logger.log("INSTALLED", true);
                for (String module : installManager.getInstalledModules()) {
                    Logger.log("Dynamic installedModule = " + module,true);
                }

                // MixManager's sound data is reloaded so the newly installed modules are picked up
                // before the completion events go out.
                MixManager.getInstance(getContext()).refreshSoundData(getContext());

                if (mixSound != null) {
                    if (fromSource == 1) {
                        PlayActivity.launch(this,mixSound);
                    }
                    // The event carries the mix id with 2 as its second value; the single-sound
                    // branch uses 1.
                    org.greenrobot.eventbus.EventBus.getDefault().post(new IntTriple(100, 2, mixSound.getId()));
                }

                if (sound != null) {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new IntTriple(100, 1, sound.getId()));
                }

                finish();
                break;
            case 6:
                // Error code -6 takes the network-error toast. Any other code logs the code and
                // state, skipping the log when the state is null, and takes the generic toast.
                if (errorCode == -6) {
                    Analytics.logDownloadFail(getContext(), level, "网络错误");
                    showError(true);
                } else {
                    if (splitInstallSessionState != null) {
                        Analytics.logDownloadFail(getContext(), level, "errorCode=" + errorCode + " state=" + splitInstallSessionState.toString());
                    }
                    showError(false);
                }
                break;
            case 7:
                // Resetting to the initial label and state lets the next tap start a fresh
                // install.
                downloadButton.setBackgroundResource(R.drawable.shape_btn_common_bg);
                downloadButton.setText(getResources().getString(R.string.common_download));
                downloadState = NOT_DOWNLOADED;
                break;
            case 4:
                Analytics.logDownloadPending(getContext(), level);
                downloadButton.setText(getResources().getString(R.string.dynamic_download_waiting));
                break;
            default:
                break;
        }
    }

    private void showError(boolean isNetwork) {
        // This is the shared failure path: returning to NOT_DOWNLOADED makes the next tap retry,
        // and the ticker removes itself on its next run because the state has left DOWNLOADING.
        downloadState = NOT_DOWNLOADED;
        downloadButton.setBackgroundResource(R.drawable.shape_btn_download_error);
        downloadButton.setText(getResources().getString(R.string.common_retry));
        if (isNetwork) {
            ToastUtil.show(this, getResources().getString(R.string.common_dialog_content_connected));
        } else {
            ToastUtil.show(this, getResources().getString(R.string.common_dialog_content_fail));
        }

    }

    @Override
    public void onBackPressed() {
        onBackClick();
    }

    @Override
    public void finish() {
        // Every exit that happens before a completed install cancels the session, including exits
        // through the confirm dialog; the page duration is logged on each call.
        if (downloadState != DOWNLOADED) {
            cancelDownload();
        }
        Analytics.logPageDuration(getContext(), level, System.currentTimeMillis() - startTime);
        super.finish();
        overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);
    }

    /**
     * Adds 16 dp before each item and after the last one, so three items get 16 dp gaps between
     * them and at both ends.
     */
    public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public ItemSpacingDecoration() {
            this.spacing = DisplayUtils.dpToPx(getContext(), 16);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
                outRect.right = spacing;
            }
            outRect.left = spacing;
        }
    }
}
