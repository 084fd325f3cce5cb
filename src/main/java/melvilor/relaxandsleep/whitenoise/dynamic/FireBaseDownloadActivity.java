/*
 * Shows a download page for a mix or a single sound and fetches its audio through
 * SoundDownloadService, which onCreate binds. Once the service connects, or when the button is
 * tapped, startDownload collects the items to fetch and hands them to the binder, counting
 * successes in pendingCount until all have arrived. Meanwhile a handler-driven ticker shows fake
 * percentages, gives up after a time limit, stops when connectivity is lost and ends early when
 * nothing needs fetching. The downloading flag is shared by the ticker, the button and the back
 * handling. Completion posts an IntTriple event and finishes, and finish stops the service
 * download.
 */
package melvilor.relaxandsleep.whitenoise.dynamic;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.Group;

import java.util.ArrayList;
import java.util.List;

import melvilor.relaxandsleep.whitenoise.R;
import melvilor.relaxandsleep.whitenoise.analytics.Analytics;
import melvilor.relaxandsleep.whitenoise.analytics.AnalyticsSource;
import melvilor.relaxandsleep.whitenoise.base.BaseActivity;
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

public class FireBaseDownloadActivity extends BaseActivity {

    /**
     * Intent Start
     */
    public static final String EXTRA_IS_MIX_SOUND = "extra_is_mix_sound";
    public static final String EXTRA_LEVEL = "extra_level";

    /**
     * Puts the item's id into EXTRA_LEVEL along with the mix flag; any other object leaves both
     * extras out, so readIntent finds no id and the page sets nothing up.
     */
    public static void launch(Activity activity, Object sound) {
        Intent intent = new Intent(activity, FireBaseDownloadActivity.class);
        if (sound instanceof MixSound) {
            MixSound mixSound = (MixSound) sound;
            intent.putExtra(EXTRA_IS_MIX_SOUND, true);
            intent.putExtra(EXTRA_LEVEL, mixSound.getId());
        } else if (sound instanceof SoundItem) {
            SoundItem soundItem = (SoundItem) sound;
            intent.putExtra(EXTRA_IS_MIX_SOUND, false);
            intent.putExtra(EXTRA_LEVEL, soundItem.getId());
        }
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);
    }

    /**
     * Intent End
     */
    private View backButton;
    private AppCompatImageView coverImage;
    private AppCompatImageView iconImage;
    private TextView nameText;
    private TextView downloadButton;
    private Group mixGroup;
    private Group soundGroup;

    private MixSound mixSound;
    private SoundItem sound;
    /**
     * True from startDownload until a failure or timeout; while it is set, button taps are
     * ignored, back asks for confirmation and the ticker keeps running.
     */
    private boolean downloading = false;

    private Handler handler;
    private Runnable progressTicker;
    private int progress;

    private SoundDownloadService.DownloadBinder binder;
    /**
     * Counts downloads still outstanding; each onSuccess takes one off, and reaching zero triggers
     * completion.
     */
    private int pendingCount = 0;
    /**
     * Set only once the service connects with a DownloadBinder; startDownload and
     * stopDownloadService check it before touching binder.
     */
    private boolean bound = false;
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The connection starts the download right away, so fetching begins without a tap.
            if (service instanceof SoundDownloadService.DownloadBinder) {
                bound = true;
                binder = (SoundDownloadService.DownloadBinder) service;
                startDownload();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firebase_download);
        initWindow();
        // The bind happens before readIntent. If it connects while handler is still null,
        // startDownload would do nothing, so this relies on the connection arriving after onCreate.
        bindService(new Intent(this, SoundDownloadService.class), connection, BIND_AUTO_CREATE);
        readIntent();
        findViews();
        bindListeners();

    }

    @Override
    protected String getPageName() {
        return "FireBaseDownloadActivity";
    }

    private void findViews() {
        backButton = findViewById(R.id.iv_dynamic_back);
        coverImage = findViewById(R.id.iv_dynamic_cover);
        nameText = findViewById(R.id.tv_dynamic_name);
        iconImage = findViewById(R.id.iv_dynamic_icon);
        downloadButton = findViewById(R.id.tv_dynamic_download);
        mixGroup = findViewById(R.id.group_dynamic_loading);
        soundGroup = findViewById(R.id.group_firebase_idle);
        // The label starts at 0% because the download begins on its own once the service connects.
        downloadButton.setText(getResources().getString(R.string.dynamic_download_percent, "0%"));
    }

    private void showMixGroup() {
        mixGroup.setVisibility(View.VISIBLE);
        soundGroup.setVisibility(View.GONE);
    }

    private void showSoundGroup() {
        mixGroup.setVisibility(View.GONE);
        soundGroup.setVisibility(View.VISIBLE);
    }


    private void readIntent() {
        boolean isMixSound = getIntent().getBooleanExtra(EXTRA_IS_MIX_SOUND, false);
        // Used only as the id for the MixManager lookup.
        int level = getIntent().getIntExtra(EXTRA_LEVEL, -1);
        if (level == -1) {
            return;
        }
        if (isMixSound) {
            mixSound = MixManager.getInstance(this).getMix(level);
        } else {
            sound = MixManager.getInstance(this).getSound(level);
        }

        handler = new Handler();
        // Runs once at start and then every 500 ms while downloading, adding one to progress per
        // run. The label stops changing at 91% because only counts below 92 are shown. On the run
        // that sees 5, about 2.5 s in, it finishes early if nothing needs fetching. A run that
        // sees a count above 200, about 100 s in, ends with the network error.
        progressTicker = () -> {
            if (downloading) {
                if (progress > 200) {
                    handler.removeCallbacks(progressTicker);
                    showError(true);
                } else {
                    if (progress == 5) {
                        // After a few ticks, finish early if nothing actually needs downloading
                        if (mixSound != null && !mixSound.needsDownload()) {
                            Logger.debug("Already Downloaded!");
                            onAllDownloaded();
                            return;
                        } else if (sound != null && sound.getType() == 101) {
                            Logger.debug("Already Downloaded!");
                            onAllDownloaded();
                            return;
                        }
                    }
                    if (progress < 92) {
                        downloadButton.setText(getResources().getString(R.string.dynamic_download_percent, progress + "%"));
                    }
                    progress++;
                    // Connectivity is checked on every run after the increment, so a lost
                    // connection stops the ticker on that same run.
                    if (!NetworkUtil.isNetworkConnected(getContext())) {
                        showError(true);
                        handler.removeCallbacks(progressTicker);
                    } else {
                        handler.postDelayed(progressTicker, 500);
                    }
                }
            } else {
                handler.removeCallbacks(progressTicker);
            }

        };

        Analytics.logFirebaseDownloadShow(this, AnalyticsSource.getSource());
    }

    private void bindListeners() {
        backButton.setOnClickListener(view -> onCancelClick());
        downloadButton.setOnClickListener(view -> {
            // Ignored while a download runs; otherwise the tap restarts from 0% through
            // startDownload.
            if (!downloading) {
                downloadButton.setBackgroundResource(R.drawable.shape_btn_common_bg);
                downloadButton.setText(getResources().getString(R.string.dynamic_download_percent, "0%"));
                startDownload();
            }
        });

        if (mixSound != null) {
            showMixGroup();
            ImageLoader.loadRoundedImage(getContext(), mixSound.getImage(),
                    coverImage, DisplayUtils.dpToPx(getContext(), 7f), null);
            nameText.setText(mixSound.getName());
        }

        if (sound != null) {
            showSoundGroup();
            iconImage.setImageResource(sound.getIconRes());
        }

    }

    private void onCancelClick() {
        if (!downloading) {
            finish();
        } else {
            ConfirmDialog.newInstance(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onConfirm() {
                    finish();
                }
            }).showDialog(getSupportFragmentManager(), getResources().getString(R.string.dynamic_confirm_title),
                    getResources().getString(R.string.common_ok).toUpperCase(),
                    getResources().getString(R.string.common_advertise_close).toUpperCase());
        }
    }

    /**
     * This is called on a service failure.
     */
    private void resetState() {
        // Unlike showError it leaves the service running. Clearing downloading makes the ticker
        // remove itself on its next run, and the toast is chosen by current connectivity.
        downloading = false;
        boolean isNetWork = NetworkUtil.isNetworkConnected(getContext());
        downloadButton.setBackgroundResource(R.drawable.shape_btn_download_error);
        downloadButton.setText(getResources().getString(R.string.common_retry));
        if (!isNetWork) {
            ToastUtil.show(this, getResources().getString(R.string.common_dialog_content_connected));
        } else {
            ToastUtil.show(this, getResources().getString(R.string.common_dialog_content_fail));
        }

    }

    private void onAllDownloaded() {
        if (mixSound != null) {
            // When AnalyticsSource.getFrom returns 1, PlayActivity opens for the mix before the
            // page closes.
            if (AnalyticsSource.getFrom() == 1) {
                PlayActivity.launch(this, mixSound);
            }
            // The event carries the mix id with 2 as its second value; a single sound sends 1 with
            // its own id.
            org.greenrobot.eventbus.EventBus.getDefault().post(new IntTriple(100, 2, mixSound.getId()));
        } else if (sound != null) {
            org.greenrobot.eventbus.EventBus.getDefault().post(new IntTriple(100, 1, sound.getId()));
        }
        finish();
    }

    private void startDownload() {
        // Without a mix or sound (no EXTRA_LEVEL) there is no ticker and nothing to fetch.
        if (handler == null) {
            return;
        }
        Analytics.logFirebaseDownload(getContext(), "开始下载");
        downloading = true;
        progress = 0;
        // post runs the ticker at once, so 0% is shown immediately rather than 500 ms later.
        handler.post(progressTicker);
        // Items of type 101 are left out of a mix's list; a single sound is added without that
        // check.
        List<SoundItem> downloadList = new ArrayList<>(2);
        if (mixSound != null) {
            for (SoundItem soundItem : mixSound.getSoundList()) {
                if (soundItem.getType() != 101) {
                    downloadList.add(soundItem);
                }
            }
        }

        if (sound != null) {
            downloadList.add(sound);
        }
        // The counter is reset on every start, so a retry counts against the new list. Example: a
        // mix with three fetchable sounds needs three onSuccess calls before onAllDownloaded runs.
        pendingCount = downloadList.size();


        // Before the service connects only the ticker runs; onServiceConnected calls startDownload
        // again, which restarts the count from 0.
        if (bound && binder != null) {
            binder.startDownload(downloadList, new SoundDownloadService.DownloadCallback() {
                @Override
                public void onSuccess(SoundItem soundItem) {
                    pendingCount--;
                    Logger.debug("Download Success " + soundItem.getTitle() + "  " + pendingCount);
                    if (pendingCount == 0) {
                        onAllDownloaded();
                    }
                }

                @Override
                public void onFailure(String message) {
                    Logger.debug("Download Failure " + message);
                    resetState();
                }

                @Override
                public void onComplete() {
                    Logger.debug("Download OnComplete");
                }
            });
        }
    }


    private void stopDownloadService() {
        if (bound && binder != null) {
            binder.stopDownload();
        }
    }

    @Override
    public void finish() {
        // Stops the service download and the ticker on every exit, including completion; handler
        // is null when no id was passed.
        stopDownloadService();
        if (handler != null) {
            handler.removeCallbacks(progressTicker);
        }
        super.finish();
        overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);
    }

    @Override
    public void onBackPressed() {
        onCancelClick();
    }

    private void showError(boolean isNetwork) {
        // The service download is stopped only when connected. Clearing downloading ends the
        // ticker at its next run and lets the next tap retry.
        if (bound) {
            binder.stopDownload();
        }
        downloading = false;
        downloadButton.setBackgroundResource(R.drawable.shape_btn_download_error);
        downloadButton.setText(getResources().getString(R.string.common_retry));
        if (isNetwork) {
            ToastUtil.show(this, getResources().getString(R.string.common_dialog_content_connected));
        } else {
            ToastUtil.show(this, getResources().getString(R.string.common_dialog_content_fail));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unbindService throws IllegalArgumentException when the connection is not registered, so
        // the call is guarded; bound is cleared either way.
        try {
            unbindService(connection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        bound = false;
    }
}
