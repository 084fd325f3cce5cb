/*
 * Robolectric tests of how the sound service's binder handles empty input. Each test sets up
 * SoundService directly and takes its binder. The test object registers itself on the default
 * EventBus, so every IntBox the service posts is recorded in events. The assertions then compare
 * those values, TestSupport's player map and the service's foreground state.
 */
package melvilor.relaxandsleep.whitenoise.play;

import android.app.Application;
import android.media.MediaPlayer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import melvilor.relaxandsleep.whitenoise.TestSupport;
import melvilor.relaxandsleep.whitenoise.base.data.model.MixSound;
import melvilor.relaxandsleep.whitenoise.model.IntBox;
import melvilor.relaxandsleep.whitenoise.notification.MixManager;
import melvilor.relaxandsleep.whitenoise.service.SoundService;

import static melvilor.relaxandsleep.whitenoise.TestSupport.players;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules SoundService and SoundPlayer rest on. */
@RunWith(RobolectricTestRunner.class)
public class SoundServiceRulesTest {

    /**
     * IntBox values in arrival order; the tests compare whole lists, so both the values and their
     * order count.
     */
    private final List<Integer> events = new ArrayList<>();
    private Application app;
    private SoundService service;
    private SoundService.SoundBinder binder;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(SoundService.class);
        binder = TestSupport.binder(service);
        // Registered after the service is set up, so any IntBox posted during that setup is not
        // recorded.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // The default EventBus is shared across test instances, so each instance must leave it.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(IntBox event) {
        events.add(event.value);
    }

    @Test
    public void pauseWithNothingLoadedDoesNothing() {
        // With nothing loaded, pause posts no event and never makes the service show a foreground
        // notification.
        binder.pause();
        assertTrue(events.isEmpty());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void replaceMixWithAnEmptyMixClears() {
        binder.replaceMix(MixManager.getInstance(app).getMix(101));
        assertEquals(2, players().size());
        MixSound empty = new MixSound();
        empty.setSoundList(new ArrayList<>());
        // A mix whose sound list is empty acts as a clear: the players are released, the current
        // mix becomes null and the foreground stops. The events are 101 then 102, the same pair
        // the next test records.
        binder.replaceMix(empty);
        assertTrue(players().isEmpty());
        assertNull(binder.getCurrentMix());
        assertEquals(List.of(101, 102), events);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void removingTheLastSoundStops() {
        MixSound mix = MixManager.getInstance(app).getMix(101);
        binder.replaceMix(mix);
        // With one of two sounds removed, the remaining one keeps playing at its own volume, 0.4,
        // and the service stays in the foreground.
        binder.removeSound(mix.getSoundList().get(0));
        assertTrue(binder.isPlaying());
        MediaPlayer left = players().values().iterator().next();
        assertTrue(left.isPlaying());
        assertEquals(0.4f, shadowOf(left).getLeftVolume(), 0.001f);
        assertFalse(shadowOf(service).isForegroundStopped());

        // Removing the last sound ends playback, with the same event pair and the same foreground
        // stop as clearing with an empty mix.
        binder.removeSound(mix.getSoundList().get(1));
        assertFalse(binder.isPlaying());
        assertTrue(players().isEmpty());
        assertEquals(List.of(101, 102), events);
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
