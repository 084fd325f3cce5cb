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
import java.util.Map;

import melvilor.relaxandsleep.whitenoise.TestSupport;
import melvilor.relaxandsleep.whitenoise.base.data.model.MixSound;
import melvilor.relaxandsleep.whitenoise.model.IntBox;
import melvilor.relaxandsleep.whitenoise.notification.MixManager;
import melvilor.relaxandsleep.whitenoise.service.SoundService;
import melvilor.relaxandsleep.whitenoise.ui.MixPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules SoundService and SoundPlayer rest on. */
@RunWith(RobolectricTestRunner.class)
public class SoundServiceRulesTest {

    private final List<Integer> events = new ArrayList<>();
    private Application app;
    private SoundService service;
    private SoundService.SoundBinder binder;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(SoundService.class);
        binder = (SoundService.SoundBinder) service.onBind(null);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(IntBox event) {
        events.add(event.value);
    }

    @Test
    public void pauseWithNothingLoadedDoesNothing() {
        binder.pause();
        assertTrue(events.isEmpty());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void replaceMixWithAnEmptyMixClears() {
        binder.replaceMix(mix("Soft Rain"));
        assertEquals(2, players().size());
        MixSound empty = new MixSound();
        empty.setSoundList(new ArrayList<>());
        binder.replaceMix(empty);
        assertTrue(players().isEmpty());
        assertNull(binder.getCurrentMix());
        assertEquals(List.of(101, 102), events);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void removingTheLastSoundStops() {
        MixSound mix = mix("Soft Rain");
        binder.replaceMix(mix);
        binder.removeSound(mix.getSoundList().get(0));
        assertTrue(binder.isPlaying());
        MediaPlayer left = players().values().iterator().next();
        assertTrue(left.isPlaying());
        assertEquals(0.4f, shadowOf(left).getLeftVolume(), 0.001f);
        assertFalse(shadowOf(service).isForegroundStopped());

        binder.removeSound(mix.getSoundList().get(1));
        assertFalse(binder.isPlaying());
        assertTrue(players().isEmpty());
        assertEquals(List.of(101, 102), events);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    private MixSound mix(String name) {
        for (MixPage page : MixManager.getInstance(app).getCategories(app)) {
            for (MixSound mix : page.sounds) {
                if (name.equals(mix.getName())) {
                    return mix;
                }
            }
        }
        throw new AssertionError(name);
    }

    @SuppressWarnings("unchecked")
    static Map<Integer, MediaPlayer> players() {
        try {
            java.lang.reflect.Field playerField = SoundService.class.getDeclaredField("sPlayer");
            playerField.setAccessible(true);
            Object player = playerField.get(null);
            java.lang.reflect.Field mapField = player.getClass().getDeclaredField("players");
            mapField.setAccessible(true);
            return (Map<Integer, MediaPlayer>) mapField.get(player);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
