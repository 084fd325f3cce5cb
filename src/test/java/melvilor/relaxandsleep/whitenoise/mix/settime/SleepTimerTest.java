package melvilor.relaxandsleep.whitenoise.mix.settime;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import melvilor.relaxandsleep.whitenoise.MainActivity;
import melvilor.relaxandsleep.whitenoise.R;
import melvilor.relaxandsleep.whitenoise.TestSupport;
import melvilor.relaxandsleep.whitenoise.base.data.model.MixSound;
import melvilor.relaxandsleep.whitenoise.base.data.model.SoundItem;
import melvilor.relaxandsleep.whitenoise.mix.play.PlayActivity;
import melvilor.relaxandsleep.whitenoise.model.IntValue;
import melvilor.relaxandsleep.whitenoise.notification.MixManager;
import melvilor.relaxandsleep.whitenoise.service.SoundService;
import melvilor.relaxandsleep.whitenoise.util.DateTimeUtil;
import melvilor.relaxandsleep.whitenoise.util.SharedPrefs;

import static android.os.Looper.getMainLooper;
import static melvilor.relaxandsleep.whitenoise.TestSupport.notificationView;
import static melvilor.relaxandsleep.whitenoise.TestSupport.players;
import static melvilor.relaxandsleep.whitenoise.TestSupport.prefs;
import static melvilor.relaxandsleep.whitenoise.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sleep timer: SetTimeActivity, the service countdown, the screens, the notification. */
@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {

    /**
     * Values of the IntValue events posted during a test. 0 marks that the timer ended or was
     * cancelled.
     */
    private final List<Integer> posted = new ArrayList<>();
    private Context context;
    private SoundService service;
    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    /**
     * Tracks whether main is resumed, so openPlayer pauses and stops it only once and backToMain
     * restarts it in order.
     */
    private boolean mainOnTop = true;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        // Hour-long clips: the host's looping MediaPlayer doubles its pending events at each loop,
        // which a countdown of minutes would not survive with 10 s clips.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // Notifications and activity starts are read from the application.
        context = RuntimeEnvironment.getApplication();
        // Server flag show_mix_player: the Mix page shows the now-playing bar.
        prefs().edit().putString("show_mix_player", "true").commit();
        // The service is bound before MainActivity starts, so the activity connects to this
        // instance.
        service = TestSupport.bindSoundService();
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        // Runs the startup work MainActivity posted.
        idle(0);
        // Registered after startup, so only events from the test's own steps are recorded.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(IntValue event) {
        posted.add(event.value);
    }

    /**
     * Job: a 5 min timer counts down on the player, the Mix page's bar and the notification, fades
     * over the last 10 s and pauses at 0; the bar's play is heard again at the mix's volumes.
     */
    @Test
    public void countsDownFadesAndPausesThenPlaysAgainAtMixVolume() {
        MixSound mix = MixManager.getInstance(context).getMix(101);
        PlayActivity play = openPlayer(mix);
        play.findViewById(R.id.setTimerButton).performClick();
        SetTimeActivity setTime = startedSetTime();
        pick(setTime, 1); // 5 minutes
        assertTrue(setTime.isFinishing());
        // The timer is stored in seconds: 5 min = 300.
        assertEquals(300, SharedPrefs.getInstance(context).getInt("pref_key_mix_set_timer", 0));

        idle(0);
        // The first tick comes at once, so 299 s show as 04:59.
        assertShows(play, "04:59");
        // 299 - 290 = 9 s left.
        idle(290);
        assertShows(play, "00:09");
        // While a timer runs the notification uses the time layout.
        assertEquals(R.layout.layout_notification_time, notification().contentView.getLayoutId());
        assertEquals("00:09", text(notificationView(service).findViewById(R.id.time)));
        assertVolumes(mix, 1f);

        idle(5); // ticks at 9..5 s left: volume 0.5
        assertVolumes(mix, 0.5f);
        // Five more ticks reach 0: playback pauses everywhere.
        idle(5);
        assertFalse(binder().isPlaying());
        for (MediaPlayer player : players().values()) {
            assertFalse(player.isPlaying());
        }
        // The last event is 0, marking the end.
        assertEquals(Integer.valueOf(0), posted.get(posted.size() - 1));
        assertNoTimer(play);
        // With no timer the notification returns to the normal layout.
        assertEquals(R.layout.layout_notification_normal, notification().contentView.getLayoutId());

        backToMain(play);
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_bottom_bar).getVisibility());
        // all_day is the text shown for no timer.
        assertEquals(context.getString(R.string.all_day), text(main.findViewById(R.id.txt_timer)));
        main.findViewById(R.id.img_play).performClick();
        idle(0);
        assertTrue(binder().isPlaying());
        // Playing again uses the mix's volumes, not the faded 0.5.
        assertVolumes(mix, 1f);
        for (MediaPlayer player : players().values()) {
            assertTrue(player.isPlaying());
        }
    }

    /**
     * A timer set while one runs replaces it (one countdown, from the new length); here it is set
     * from the notification's set-time action over the stored 20 min default, on the Mix page.
     */
    @Test
    public void newTimerReplacesTheOldOne() {
        backToMain(openPlayer(MixManager.getInstance(context).getMix(101)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_bottom_bar).getVisibility());
        // The stored default timer is already running; the bar mirrors the service's remaining
        // time.
        assertEquals(DateTimeUtil.formatDuration(binder().getRemainingTime()), text(main.findViewById(R.id.txt_timer)));

        // The notification's time view opens SetTimeActivity, as the set-timer button does.
        notificationView(service).findViewById(R.id.time).performClick();
        idle(0);
        pick(startedSetTime(), 1); // 5 minutes
        idle(0);
        assertEquals("04:59", text(main.findViewById(R.id.txt_timer)));
        // 300 s after the new timer is set, it has ended.
        idle(300);
        assertFalse(binder().isPlaying());
        posted.clear();
        idle(5);
        // No further events: the old countdown was replaced, not left running beside the new one.
        assertTrue(posted.isEmpty());
        assertEquals(0, binder().getRemainingTime());
    }

    /**
     * Cancel: a tap on the cancel link reaches the set-timer area (the link has no listener of its
     * own) and opens SetTimeActivity; "No timer" posts 0 and both screens show no timer at once,
     * the mix plays on, and the next mix starts with no timer.
     */
    @Test
    public void noTimerCancelsAtOnceAndIsKept() {
        PlayActivity play = openPlayer(MixManager.getInstance(context).getMix(101));
        assertShows(play, DateTimeUtil.formatDuration(binder().getRemainingTime()));

        // A real touch is used, because performClick on the link itself would do nothing.
        tap(play.findViewById(R.id.text_cancel));
        SetTimeActivity setTime = startedSetTime();
        posted.clear();
        pick(setTime, 0); // No timer
        // The 0 is posted at once, before any tick.
        assertEquals(List.of(0), posted);
        assertNoTimer(play);
        assertEquals(R.layout.layout_notification_normal, notification().contentView.getLayoutId());
        idle(5);
        // No more events: the countdown has stopped, and the mix plays on.
        assertEquals(List.of(0), posted);
        assertTrue(binder().isPlaying());

        PlayActivity other = openPlayer(MixManager.getInstance(context).getMix(102));
        idle(5);
        assertTrue(binder().isPlaying());
        // The next mix starts with no timer.
        assertTrue(binder().getRemainingTime() <= 0);
        assertEquals(View.VISIBLE, other.findViewById(R.id.label_timer).getVisibility());
    }

    /** Cancelling or replacing the timer during its fade gives the mix its full volume back at once. */
    @Test
    public void cancelOrNewTimerDuringTheFadeRestoresTheVolume() {
        MixSound mix = MixManager.getInstance(context).getMix(101);
        PlayActivity play = openPlayer(mix);
        play.findViewById(R.id.setTimerButton).performClick();
        pick(startedSetTime(), 1); // 5 minutes
        idle(0);
        // 299 - 295 = 4 s left, inside the fade, so volume 0.5.
        idle(295);
        assertVolumes(mix, 0.5f);
        play.findViewById(R.id.setTimerButton).performClick();
        // Full volume comes back as the new timer is set, before any tick.
        pick(startedSetTime(), 1);
        assertVolumes(mix, 1f);

        idle(0);
        idle(295);
        assertVolumes(mix, 0.5f);
        play.findViewById(R.id.setTimerButton).performClick();
        // Cancelling during the fade also restores full volume at once.
        pick(startedSetTime(), 0); // No timer
        assertVolumes(mix, 1f);
        assertTrue(binder().isPlaying());
    }

    /** The host runs the player's pulse and pan animations to their end, moving the clock on. */
    private PlayActivity openPlayer(MixSound mix) {
        PlayActivity.launch(main, mix);
        if (mainOnTop) {
            // Main is paused and stopped as when the player covers it, but only while it is
            // resumed.
            mainController.pause().stop();
            mainOnTop = false;
        }
        // The launch is only recorded; the player is built from that intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
        idle(0);
        return play;
    }

    /** Closes the player (show_mix_player: the mix keeps playing) and returns to the Mix page. */
    private void backToMain(PlayActivity play) {
        // With show_mix_player on, closing the player leaves the mix playing.
        play.findViewById(R.id.headsetClose).performClick();
        assertTrue(play.isFinishing());
        // Restart then resume brings main back from stopped to on top.
        mainController.restart().resume();
        mainOnTop = true;
        idle(0);
    }

    private SetTimeActivity startedSetTime() {
        // Read from the application, so a start from the player, the notification or main is
        // found.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SetTimeActivity.class.getName(), intent.getComponent().getClassName());
        SetTimeActivity setTime = Robolectric.buildActivity(SetTimeActivity.class, intent).setup().get();
        idle(0);
        return setTime;
    }

    private static void pick(SetTimeActivity setTime, int row) {
        ListView list = setTime.findViewById(R.id.list_time);
        // The row's view, position and id are all given as the row index.
        list.performItemClick(list.getChildAt(row), row, row);
    }

    /** A finger tap at the view's centre, dispatched from the window as a touch would be. */
    private static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre in window coordinates, where the root view's dispatch hit-tests.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long now = SystemClock.uptimeMillis();
        // Dispatched from the root, so the touch goes to whichever view handles it there, not
        // necessarily this one.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // An up event 50 ms later at the same point completes the tap.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(0);
    }

    private void assertShows(PlayActivity play, String time) {
        assertEquals(time, text(play.findViewById(R.id.timerText)));
        assertEquals(View.VISIBLE, play.findViewById(R.id.text_cancel).getVisibility());
        assertEquals(View.GONE, play.findViewById(R.id.label_timer).getVisibility());
        assertEquals(time, text(main.findViewById(R.id.txt_timer)));
    }

    private void assertNoTimer(PlayActivity play) {
        TextView label = play.findViewById(R.id.label_timer);
        assertEquals(View.VISIBLE, label.getVisibility());
        // With no timer the label is underlined.
        assertTrue((label.getPaintFlags() & android.graphics.Paint.UNDERLINE_TEXT_FLAG) != 0);
        assertEquals(View.GONE, play.findViewById(R.id.timerText).getVisibility());
        assertEquals(View.GONE, play.findViewById(R.id.text_cancel).getVisibility());
        assertEquals(context.getString(R.string.all_day), text(main.findViewById(R.id.txt_timer)));
    }

    private void assertVolumes(MixSound mix, float master) {
        Map<Integer, MediaPlayer> players = players();
        assertEquals(mix.getSoundList().size(), players.size());
        for (SoundItem sound : mix.getSoundList()) {
            // Each player's volume is the sound's percentage / 100 × master; e.g. 60 at master 0.5
            // gives 0.3.
            assertEquals(sound.getVolume() / 100f * master, shadowOf(players.get(sound.getId())).getLeftVolume(), 0.001f);
        }
    }

    private SoundService.SoundBinder binder() {
        return TestSupport.binder(service);
    }

    private Notification notification() {
        return shadowOf(service).getLastForegroundNotification();
    }

    private static void idle(int seconds) {
        // Moves the clock on, running every task that comes due.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        // Then runs what those tasks posted. idle(0) runs only pending work.
        shadowOf(getMainLooper()).idle();
    }
}
