/*
 * Bound service that owns one static SoundPlayer and exposes it to clients through SoundBinder.
 * After each playback change the binder redraws the foreground notification, copies the player's
 * sound list into ItemCache, saves the playing flag and posts an IntBox on EventBus: 101 after
 * starting and 102 after pausing or stopping. It also takes or releases a partial wake lock.
 * Notification buttons send broadcasts that the registered receiver routes back into the binder,
 * and a headset disconnect pauses playback. A Handler countdown ticks every second, posts the
 * remaining seconds as IntValue, fades the volume over the last ten seconds and pauses at zero.
 * onCreate must run before any binder call, because it creates the handler and notificationHelper.
 */
package melvilor.relaxandsleep.whitenoise.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.RemoteViews;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Method;
import java.util.List;

import melvilor.relaxandsleep.whitenoise.MainActivity;
import melvilor.relaxandsleep.whitenoise.R;
import melvilor.relaxandsleep.whitenoise.base.data.model.MixSound;
import melvilor.relaxandsleep.whitenoise.base.data.model.SoundItem;
import melvilor.relaxandsleep.whitenoise.base.sound.player.SoundPlayer;
import melvilor.relaxandsleep.whitenoise.model.IntBox;
import melvilor.relaxandsleep.whitenoise.model.IntValue;
import melvilor.relaxandsleep.whitenoise.notification.ItemCache;
import melvilor.relaxandsleep.whitenoise.notification.NotificationHelper;
import melvilor.relaxandsleep.whitenoise.util.DateTimeUtil;
import melvilor.relaxandsleep.whitenoise.util.playback.PlaybackStateSaver;
import melvilor.relaxandsleep.whitenoise.analytics.Analytics;
import melvilor.relaxandsleep.whitenoise.mix.play.PlayActivity;
import melvilor.relaxandsleep.whitenoise.mix.settime.SetTimeActivity;
import melvilor.relaxandsleep.whitenoise.utils.log.Logger;

public class SoundService extends Service {

    /**
     * Seconds left on the sleep timer. It is 0 before any timer and -1 after cancelTimer.
     * showNotification uses the timer layout only while this is positive.
     */
    private int      remainingTime;
    /**
     * Static; onCreate replaces it with a fresh player and onDestroy releases its sounds.
     */
    private static SoundPlayer sPlayer;

    /**
     * Partial wake lock held while sound plays, so the CPU keeps running with the screen off.
     */
    private PowerManager.WakeLock    wakeLock      = null;
    private PowerManager powerManager  = null;
    private AudioManager audioManager   = null;


    private SoundBinder binder        = new SoundBinder();
    private NotificationHelper notificationHelper;

    private Handler  handler;
    private Runnable timerRunnable;
    /**
     * Set to true by stopAndClear, by removing the last sound and by the close action;
     * showNotification sets it back to false. While it is true, pause, removeSound, cancelTimer
     * and the countdown skip redrawing, so a notification that was taken away is not brought back.
     */
    private boolean stopped = false;

    /**
     * Each method calls the player through getPlayer() and then updates the notification,
     * ItemCache, saved state, EventBus and wake lock, as far as that method's change needs.
     */
    public class SoundBinder extends Binder {

        /**
         * Returns whatever SoundPlayer.addSound returns. Unlike replaceMix, it does not call
         * checkMusicActive first.
         */
        public int addSound(SoundItem item) {
            int ret = getPlayer().addSound(SoundService.this, item);
            showNotification(SoundService.this, getPlayer().getCurrentMix());
            ItemCache.getInstance(SoundService.this).replaceItems(getPlayer().getSounds());

            PlaybackStateSaver.savePlaying(SoundService.this, true);
            EventBus.getDefault().post(new IntBox(101));
            setWakeLock(true);

            return ret;
        }

        public void replaceMix(MixSound newMix) {
            // A null mix or a null sound list is ignored and leaves the current playback as it is.
            if (newMix == null || newMix.getSoundList() == null) {
                return;
            }

            // An empty sound list means "play nothing", so it is treated as a full stop and clear.
            if (newMix.getSoundList().size() == 0) {
                // stop and Clear
                stopAndClear();
                return;
            }

            // Runs before playMix, so the check reports on whatever was playing before the new
            // mix.
            checkMusicActive();
            getPlayer().playMix(SoundService.this, newMix);
            showNotification(SoundService.this, getPlayer().getCurrentMix());
            ItemCache.getInstance(SoundService.this).replaceItems(getPlayer().getSounds());

            PlaybackStateSaver.savePlaying(SoundService.this, true);

            EventBus.getDefault().post(new IntBox(101));
            setWakeLock(true);
        }

        /**
         * Removing a mix posts 102 but leaves the saved playing flag and the wake lock as they
         * were.
         */
        public void removeMix(MixSound mix) {
            getPlayer().removeMix(SoundService.this, mix);

            showNotification(SoundService.this, getPlayer().getCurrentMix());
            ItemCache.getInstance(SoundService.this).replaceItems(getPlayer().getSounds());
            EventBus.getDefault().post(new IntBox(102));
        }

        public MixSound getCurrentMix() {
            return getPlayer().getCurrentMix();
        }

        public List<SoundItem> getCurrentSounds() {
            return getPlayer().getSounds();
        }

        public int getSoundCount() {
            return getPlayer().getSoundCount();
        }

        public int getRemainingTime() {
            return remainingTime;
        }

        public boolean isPlaying() {
            return getPlayer().isPlaying();
        }

        public boolean hasMix() {
            return getPlayer().getCurrentMix() != null;
        }

        /**
         * Sends the analytics event only when the player reports playing but AudioManager reports
         * no active music. The AudioManager is looked up on first use.
         */
        public void checkMusicActive() {
            if (audioManager == null) {
                audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            }
            if (audioManager != null) {
                if (getPlayer().isPlaying() && !audioManager.isMusicActive()) {
                    Analytics.trackMusicInactive(SoundService.this);
                }
                Logger.debug("mAudioManager.isMusicActive() = " + audioManager.isMusicActive());
            }
        }

        /**
         * 停止当当前的MIX和SOUND
         */
        public void stopAndClear() {
            getPlayer().stopAll(SoundService.this);
            ItemCache.getInstance(SoundService.this).replaceItems(getPlayer().getSounds());
            // The flag is set before removeNotification, so a later pause or cancelTimer does not
            // put the notification back.
            stopped = true;
            removeNotification();

            PlaybackStateSaver.savePlaying(SoundService.this, false);
            EventBus.getDefault().post(new IntBox(102));
            setWakeLock(false);

        }

        public void pause() {
            // With no sounds loaded, pause does nothing at all, so the saved state and the wake
            // lock stay as they are.
            if (getPlayer().getSoundCount() == 0) {
                return;
            }
            getPlayer().pause(SoundService.this);
            if (!stopped) {
                showNotification(SoundService.this, getPlayer().getCurrentMix());
            }

            PlaybackStateSaver.savePlaying(SoundService.this, false);

            EventBus.getDefault().post(new IntBox(102));
               // 暂停停止wakeLock
            setWakeLock(false);
        }

        /**
         * stopForeground(true) removes the notification, then stopSelf asks the service to stop. A
         * bound client keeps it alive until it unbinds.
         */
        public void finishService() {
            Logger.debug("finishService");
            stopForeground(true);
            finishSoundService();
        }


        public void setDefaultSounds(List<SoundItem> sounds) {
            Logger.debug("setDefaultCustomSound");
            // Defaults are loaded only into an idle, empty player, so they never overwrite a mix
            // the user started.
            if (getPlayer().isPlaying() || getPlayer().getSoundCount() != 0) {
                return;
            }
            getPlayer().setDefaultSounds(SoundService.this, sounds);
            ItemCache.getInstance(SoundService.this).replaceItems(getPlayer().getSounds());
        }

        public void setSoundVolume(SoundItem item, int volume) {
            getPlayer().setSoundVolume(item, volume);
        }

        public void removeSound(SoundItem item) {
            getPlayer().removeSound(SoundService.this, item);
            // Removing the last sound has the same effect as stopAndClear, except that stopAll is
            // not called.
            if (getPlayer().getSoundCount() == 0) {
                stopped = true;
                removeNotification();

                PlaybackStateSaver.savePlaying(SoundService.this, false);

                EventBus.getDefault().post(new IntBox(102));
                setWakeLock(false);
            } else {
                if (!stopped) {
                    showNotification(SoundService.this, getPlayer().getCurrentMix());
                }
            }

            ItemCache.getInstance(SoundService.this).replaceItems(getPlayer().getSounds());
        }

        public void setVolume(float volume) {
            getPlayer().setVolume(volume);
        }


        /**
         * Only the player changes here: the notification, ItemCache and EventBus are not updated.
         */
        public boolean switchMix(MixSound mix) {
            return getPlayer().switchMix(mix);
        }

        public void setTimer(int timer) {
            SoundService.this.setTimer(timer);
        }


        public void stopTimer() {
            SoundService.this.cancelTimer();
            // Posting 0 lets listeners show the timer as ended.
            EventBus.getDefault().post(new IntValue(0));
        }

        public void resume() {
            // Like pause, this does nothing when no sounds are loaded.
            if (getPlayer().getSoundCount() == 0) {
                return;
            }
            getPlayer().resume();
            showNotification(SoundService.this, getPlayer().getCurrentMix());
            if (getPlayer().getSoundCount() > 0) {

                PlaybackStateSaver.savePlaying(SoundService.this, true);
                EventBus.getDefault().post(new IntBox(101));
            }
            setWakeLock(true);
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder instance.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("onCreate");
        // Each creation replaces the static player, so earlier player state does not carry over.
        sPlayer = new SoundPlayer();

        // The four custom actions come from the notification buttons built in showNotification.
        // The other two actions report wired and Bluetooth headset changes.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("melvilor.relaxandsleep.whitenoise.play");
        intentFilter.addAction("melvilor.relaxandsleep.whitenoise.stop");
        intentFilter.addAction("melvilor.relaxandsleep.whitenoise.close");
        intentFilter.addAction("melvilor.relaxandsleep.whitenoise.settime");
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);

        registerReceiver(receiver, intentFilter);
        // Handler() attaches to the looper of the thread running onCreate, so the countdown
        // runnable runs on that thread.
        handler = new Handler();
        notificationHelper = new NotificationHelper(this);

    }


    @Override
    public void onDestroy() {
        Logger.debug("onDestroy");
        unregisterReceiver(receiver);

        // Removing the pending tick stops the countdown, so it does not run against a destroyed
        // service.
        handler.removeCallbacks(timerRunnable);
        // The next onCreate makes a fresh player, so this one's MediaPlayers are released here.
        getPlayer().stopAll(this);
        super.onDestroy();
        // The wake lock is released after the player stops, so it is never left held once the
        // service is gone.
        setWakeLock(false);

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed. Starting the
        // service does nothing else.
        return START_STICKY;
    }


    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each action maps onto a binder method, so the notification buttons go through the
            // same state updates as client calls.
            if ("melvilor.relaxandsleep.whitenoise.play".equals(action)) {
                binder.resume();
            } else if ("melvilor.relaxandsleep.whitenoise.stop".equals(action)) {
                binder.pause();
                // Pausing from the notification keeps the notification but lets the service leave
                // the foreground state.
                stopForeground(false);
            } else if ("melvilor.relaxandsleep.whitenoise.close".equals(action)) {
                // stopped and removeNotification come before pause, so pause cannot redraw the
                // notification it just closed.
                stopped = true;
                removeNotification();
                binder.pause();
                binder.finishService();
            } else if ("melvilor.relaxandsleep.whitenoise.settime".equals(action)) {
                Logger.debug("ACTION_SET_TIME");
                Intent setTimeIntent = new Intent(SoundService.this, SetTimeActivity.class);
                setTimeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(setTimeIntent);
                // Closes the notification shade so SetTimeActivity is visible.
                collapseStatusBar(SoundService.this);
            } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                if (intent.hasExtra("state")) {
                    // A "state" of 0 means unplugged. Playback pauses only then, and only if
                    // something is playing.
                    if (intent.getIntExtra("state", 0) == 0) {
                        Logger.debug("stop play");
                        if (binder.isPlaying()) {
                            binder.pause();
                        }
                    }
                }
            } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // This checks the headset profile as a whole, not the extras of this intent, so
                // playback pauses only once no Bluetooth headset is connected.
                if (adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_DISCONNECTED) {
                    binder.pause();
                }
            }
        }
    };

    private SoundPlayer getPlayer() {
        // Created on demand if the static player is still null, so every caller gets a non-null
        // player.
        if (sPlayer == null) {
            sPlayer = new SoundPlayer();
        }
        return sPlayer;
    }

    public void finishSoundService() {
        Logger.debug("finishSoundService");
        stopSelf();
    }

    /**
     * 根据时间设置音量大小
     * @param seconds
     */
    private void applyVolume(int seconds) {
        // Maps the remaining seconds to a volume in steps of a tenth: 9 gives 0.9, 5 gives 0.5 and
        // 0 gives 0.0. The 10d divisor avoids integer division, which would give 0 for every value
        // below 10.
        binder.setVolume((float) (seconds / 10d));
    }

    public void cancelTimer() {
        Logger.debug("cancelTimer");
        // -1 makes showNotification switch back to the normal layout without a time.
        remainingTime = -1;
        handler.removeCallbacks(timerRunnable);
        // A fade of the last 10 s may have lowered the volume.
        binder.setVolume(1f);
        if (!stopped) {
            showNotification(this, getPlayer().getCurrentMix());
        }
    }

    /**
     * A new lock is created and acquired only when none is held, so repeated true calls do not
     * stack. false releases the lock only if one is held. The lock has no timeout, so it stays
     * held until it is released here.
     */
    private void setWakeLock(boolean need) {
        if (powerManager == null) {
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        }
        if (need) {
            if (powerManager != null && (wakeLock == null || !wakeLock.isHeld())) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"Sleep:Wake_Lock_Tag");
                wakeLock.acquire();
            }
        } else {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }

    }

    public void showNotification(Context context, MixSound mixSound) {

        // Showing a notification clears the stopped flag, so later redraws are allowed again.
        stopped = false;

        boolean isPlaying = getPlayer().isPlaying();
        try {
            // 1 means playing, 2 means paused. A playing mix shows ic_play and its button sends
            // stop; a paused mix shows ic_pause and its button sends play.
            int status = isPlaying? 1:2;
            RemoteViews contentView = null;
            // A positive remainingTime picks the timer layout. There the set-time broadcast is
            // bound to the time text; otherwise it goes on the set_time button.
            if (remainingTime <= 0) {
                contentView = new RemoteViews(context.getPackageName(), R.layout.layout_notification_normal);

                Intent setTimeIntent = new Intent("melvilor.relaxandsleep.whitenoise.settime");
                // All broadcasts use request code 0, but their actions differ, so each one is a
                // separate PendingIntent that FLAG_UPDATE_CURRENT refreshes in place.
                PendingIntent pendingTime = PendingIntent.getBroadcast(context, 0 , setTimeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                contentView.setOnClickPendingIntent(R.id.set_time, pendingTime);

            } else {
                contentView = new RemoteViews(context.getPackageName(), R.layout.layout_notification_time);
                Intent setTimeIntent = new Intent("melvilor.relaxandsleep.whitenoise.settime");
                PendingIntent pendingTime = PendingIntent.getBroadcast(context, 0 , setTimeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                contentView.setOnClickPendingIntent(R.id.time, pendingTime);
            }

            contentView.setTextViewText(R.id.music_name, context.getResources().getString(R.string.app_name));
            if (mixSound == null) {
                // With no mix loaded, the second line asks the user to choose one.
                contentView.setTextViewText(R.id.music_author, context.getResources().getString(R.string.please_choose_mix));
            } else {
                contentView.setTextViewText(R.id.music_author, mixSound.getName());
            }

            // 根据播放状态给图标赋值正确的图片资源
            if (status == 1) {
                contentView.setImageViewResource(R.id.imgbutton_play, R.mipmap.ic_play);
            } else {
                contentView.setImageViewResource(R.id.imgbutton_play, R.mipmap.ic_pause);
            }

            String timeStr = "";
            if (remainingTime > 0) {
                // For example, remainingTime 95 is formatted by DateTimeUtil.formatDuration and
                // written over the time view on each tick.
                timeStr = DateTimeUtil.formatDuration(remainingTime);
                contentView.setTextViewText(R.id.time, timeStr);
            }

            //设置Notification的Button的点击事件
            if (status == 1) {
                Intent stopIntent = new Intent("melvilor.relaxandsleep.whitenoise.stop");
                PendingIntent pendingStop = PendingIntent.getBroadcast(context, 0 , stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                contentView.setOnClickPendingIntent(R.id.imgbutton_play, pendingStop);
            } else {
                Intent playIntent = new Intent("melvilor.relaxandsleep.whitenoise.play");
                PendingIntent pendingPlay = PendingIntent.getBroadcast(context, 0 , playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                contentView.setOnClickPendingIntent(R.id.imgbutton_play, pendingPlay);
            }

            Intent closeIntent = new Intent("melvilor.relaxandsleep.whitenoise.close");
            PendingIntent pendingClose = PendingIntent.getBroadcast(context, 0 , closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            contentView.setOnClickPendingIntent(R.id.imgbutton_close, pendingClose);

            Intent intent = null;
            // Tapping the notification body opens PlayActivity when a mix is loaded, otherwise
            // MainActivity.
            if (mixSound == null) {
                intent = new Intent(context, MainActivity.class);
            } else {
                intent = new Intent(context, PlayActivity.class);
            }

            intent.setPackage("melvilor.relaxandsleep.whitenoise");

            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification noti = notificationHelper.buildOngoingNotification(contentView, contentIntent);
            if (noti != null) {
                // Id 2023 is the same one removeNotification cancels. Calling startForeground
                // again with that id replaces the current notification.
                startForeground(2023, noti);
            }

        } catch (Exception e) {
            // Any failure while building the notification is logged and ignored, so the binder
            // call that triggered it still finishes.
            Logger.debug("Exception = " + e.toString());
        }
    }

    /**
     * 设置定时器
     * @param timerInSeconds
     */
    public void setTimer(int timerInSeconds) {
        // Clears any earlier countdown so only one runnable ticks at a time, and its fade.
        handler.removeCallbacks(timerRunnable);
        // The countdown runnable is not restarted until after this reset, so each timer starts at
        // full volume.
        binder.setVolume(1f);
        Logger.debug("setTimer = " + timerInSeconds);
        remainingTime = timerInSeconds;
        // Runs at once and then every 1000 ms. Each run first fades, then either ends the timer or
        // counts down by one and reposts itself.
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                // The fade covers the last ten runs. With setTimer(12), runs that see 9 down to 1
                // set the volume to 0.9 down to 0.1, and the run that sees 0 sets it to 0.0.
                if (remainingTime < 10) {
                    applyVolume(remainingTime);
                }
                // On reaching zero the timer pauses playback and does not repost. The volume stays
                // at 0 until the next setTimer or cancelTimer.
                if (remainingTime <= 0) {
                    // 时间到
                    binder.pause();
                    handler.removeCallbacks(timerRunnable);
                    // The notification is redrawn only if sounds remain, so a cleared player does
                    // not get a notification back.
                    if (getPlayer().getSoundCount() > 0) {
                        showNotification(SoundService.this, getPlayer().getCurrentMix());
                    }
                    EventBus.getDefault().post(new IntValue(0));
                } else {
                    //否则时间减一
                    remainingTime --;
                    // Each tick redraws the notification only while it has not been taken away, so
                    // the shown countdown follows remainingTime.
                    if (!stopped) {
                        if (getPlayer().getSoundCount() > 0) {
                            showNotification(SoundService.this, getPlayer().getCurrentMix());
                        }
                    }
                    // 减到10就开始调节音量
                    handler.postDelayed(timerRunnable, 1000);
                    // The value is posted after the decrement, so setTimer(60) posts 59 at once
                    // and reaches 0 sixty seconds later.
                    EventBus.getDefault().post(new IntValue(remainingTime));
                }
            }
        };
        // The first run is posted with no delay, so the countdown starts right away.
        handler.post(timerRunnable);
    }


    public void removeNotification() {
        try {
            // Cancels notification 2023 and leaves the foreground state. An exception is printed
            // but not passed on.
            notificationHelper.getNotificationManager().cancel(2023);
            stopForeground(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void collapseStatusBar(Context context) {
        try {
            // Uses reflection on the "statusbar" system service. The method is named collapse up
            // to API 16 and collapsePanels after that. Any failure, such as a missing method or a
            // refused call, is logged and ignored.
            Object statusBarService = context.getSystemService("statusbar");
            Method collapse;
            if (Build.VERSION.SDK_INT <= 16) {
                collapse = statusBarService.getClass().getMethod("collapse");
            } else {
                collapse = statusBarService.getClass().getMethod("collapsePanels");
            }
            collapse.invoke(statusBarService);
        } catch (Exception e) {
            Logger.debug("Exception = " + e.toString());
            e.printStackTrace();
        }
    }
}
