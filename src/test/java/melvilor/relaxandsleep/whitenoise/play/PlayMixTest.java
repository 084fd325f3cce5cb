/*
 * Robolectric tests that drive the mix player from end to end. Each test starts MainActivity and
 * finds a mix card by its text on the view pager's pages. It clicks the card and builds
 * PlayActivity from the intent that click started. It then checks the looping MediaPlayers in
 * TestSupport's player map, the play and pause icons, the foreground notification's buttons and
 * the Mix page's bottom bar. Preferences are written before any activity starts, because they
 * choose which notification and which close path appear. After every click the main looper is
 * idled, so work posted by that click runs before the next assertion.
 */
package melvilor.relaxandsleep.whitenoise.play;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import melvilor.relaxandsleep.whitenoise.MainActivity;
import melvilor.relaxandsleep.whitenoise.R;
import melvilor.relaxandsleep.whitenoise.TestSupport;
import melvilor.relaxandsleep.whitenoise.mix.play.PlayActivity;
import melvilor.relaxandsleep.whitenoise.mix.settime.SetTimeActivity;
import melvilor.relaxandsleep.whitenoise.service.SoundService;
import melvilor.relaxandsleep.whitenoise.util.SharedPrefs;

import static android.os.Looper.getMainLooper;
import static melvilor.relaxandsleep.whitenoise.TestSupport.notificationView;
import static melvilor.relaxandsleep.whitenoise.TestSupport.players;
import static melvilor.relaxandsleep.whitenoise.TestSupport.prefs;
import static melvilor.relaxandsleep.whitenoise.TestSupport.text;
import static melvilor.relaxandsleep.whitenoise.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayMixTest {

    private Application app;
    /**
     * Only start adds to this list. A controller built straight from Robolectric.buildActivity
     * without start would not be destroyed in tearDown.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        // Reset before the Application is read, so no instance made by an earlier test carries
        // over into this one.
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
    }

    /** Ends the screens, so that none stays subscribed to the events of later tests. */
    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.destroy();
        }
    }

    /** Tap a mix, the player plays it, the toggle pauses and resumes, the notification's actions work. */
    @Test
    public void tappedMixPlaysWithPlayerAndNotification() {
        // Written before the service is bound and MainActivity starts, so the value is already
        // stored when the notification is first built.
        SharedPrefs.getInstance(app).setInt("pref_key_mix_set_timer", 0); // no timer: the plain notification
        SoundService service = TestSupport.bindSoundService();
        MainActivity main = start(Robolectric.buildActivity(MainActivity.class)).get();
        idle();
        // The player starts the mix's sounds as it opens, which the assertions below rely on
        // without any extra click.
        PlayActivity play = openFromMixPage(main, "Deep Sleep");

        assertEquals("Deep Sleep", text(play.findViewById(R.id.mixNameText)));
        RecyclerView sounds = play.findViewById(R.id.soundList);
        // One cell per sound plus a trailing Edit cell: two cells show 50%, and the third shows a
        // count of 3, whose count view is checked as visible below.
        assertEquals(List.of("50%", "50%", "3", "Edit"), texts(sounds));
        assertNotNull(((ImageView) play.findViewById(R.id.bg_image)).getDrawable());
        assertEquals(View.VISIBLE, sounds.getChildAt(2).findViewById(R.id.item_mix_count).getVisibility());
        // Three looping players are expected, two at 0.5 and one at 0.2, matched regardless of the
        // player map's order.
        assertPlaying(true, 0.5f, 0.5f, 0.2f);
        // In PlayActivity, draw_play is the icon shown while the mix plays and draw_pause while it
        // is paused, as the toggle steps below show.
        assertIcon(play, R.drawable.draw_play);

        View toggle = play.findViewById(R.id.playToggleButton);
        toggle.performClick();
        idle();
        assertPlaying(false, 0.5f, 0.5f, 0.2f);
        assertIcon(play, R.drawable.draw_pause);
        toggle.performClick();
        idle();
        assertPlaying(true, 0.5f, 0.5f, 0.2f);
        assertIcon(play, R.drawable.draw_play);

        // The notification view is fetched again before each later click, so each click lands on
        // the notification as it stands after the last change of state.
        View notification = notificationView(service);
        assertTrue(texts(notification).containsAll(List.of("White Noise", "Deep Sleep")));
        notification.findViewById(R.id.imgbutton_play).performClick();
        idle();
        assertPlaying(false, 0.5f, 0.5f, 0.2f);
        assertIcon(play, R.drawable.draw_pause);
        notificationView(service).findViewById(R.id.imgbutton_play).performClick();
        idle();
        assertPlaying(true, 0.5f, 0.5f, 0.2f);

        // A headset-unplug broadcast with state 0 pauses every player without any click on the
        // player or the notification.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        assertPlaying(false, 0.5f, 0.5f, 0.2f);

        // Only checks that SetTimeActivity was asked to start; the activity itself is not built.
        notificationView(service).findViewById(R.id.set_time).performClick();
        idle();
        assertEquals(SetTimeActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Closing from the notification stops the service and removes every notification, but
        // PlayActivity stays open until its own close button is pressed.
        notificationView(service).findViewById(R.id.imgbutton_close).performClick();
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications().isEmpty());

        // With show_mix_player unset, the close button both finishes the player and empties the
        // player map.
        play.findViewById(R.id.close_button).performClick();
        idle();
        assertTrue(play.isFinishing());
        assertTrue(players().isEmpty());
    }

    /** show_mix_player on: the player closes without stopping, the Mix page's bar shows and drives it. */
    @Test
    public void mixPlayerFlagKeepsPlayingAndTheBarDrivesIt() {
        // commit writes the flag synchronously, so it is stored before MainActivity is built.
        prefs().edit().putString("show_mix_player", "true").commit();
        TestSupport.bindSoundService();
        ActivityController<MainActivity> mainController = start(Robolectric.buildActivity(MainActivity.class));
        MainActivity main = mainController.get();
        idle();
        View bar = main.findViewById(R.id.view_bottom_bar);
        // Nothing plays yet, so the bottom bar starts hidden.
        assertEquals(View.GONE, bar.getVisibility());

        // MainActivity is paused while the player is in front and resumed afterwards, as in a real
        // switch of activities; the bar is checked only after the resume.
        mainController.pause();
        PlayActivity play = openFromMixPage(main, "Soft Rain");
        assertPlaying(true, 0.7f, 0.4f);
        assertEquals(List.of("70%", "40%", "Edit"), texts(play.findViewById(R.id.soundList)));
        // With the flag on, the plain close button is hidden and headsetClose is the way out: it
        // finishes the player while the sounds keep playing.
        assertEquals(View.GONE, play.findViewById(R.id.close_button).getVisibility());
        play.findViewById(R.id.headsetClose).performClick();
        idle();
        assertTrue(play.isFinishing());
        assertPlaying(true, 0.7f, 0.4f);

        mainController.resume();
        idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Soft Rain", texts(bar).get(0));
        assertNotNull(((ImageView) main.findViewById(R.id.img_icon_m)).getDrawable());
        // The second text is a time whose minutes run from 10 to 19, for example 14:59.
        assertTrue(texts(bar).get(1).matches("1\\d:\\d\\d"));
        ImageView playButton = main.findViewById(R.id.img_play);
        playButton.performClick();
        idle();
        assertPlaying(false, 0.7f, 0.4f);
        // The bar's button shows ic_mix_play while paused and ic_mix_pause while playing.
        assertEquals(R.drawable.ic_mix_play, shadowOf(playButton.getDrawable()).getCreatedFromResId());
        playButton.performClick();
        idle();
        assertPlaying(true, 0.7f, 0.4f);
        assertEquals(R.drawable.ic_mix_pause, shadowOf(playButton.getDrawable()).getCreatedFromResId());

        // The bar reopens the player on the playing mix: the same players go on.
        List<MediaPlayer> before = new ArrayList<>(players().values());
        // The bar starts PlayActivity by intent, and the test builds that activity itself. Equal
        // player lists before and after show that no MediaPlayer was recreated.
        mainController.pause();
        bar.performClick();
        start(Robolectric.buildActivity(PlayActivity.class, shadowOf(main).getNextStartedActivity()));
        idle();
        assertEquals(before, new ArrayList<>(players().values()));
        assertPlaying(true, 0.7f, 0.4f);

        // Another mix replaces it.
        openFromMixPage(main, "Ocean Calm");
        // The new mix leaves two players at 0.8 and 0.3, and none of the earlier player objects
        // remains in the map.
        assertPlaying(true, 0.8f, 0.3f);
        assertFalse(players().values().containsAll(before));
        mainController.resume();
        idle();
        // The bar's name follows the new mix once MainActivity has resumed.
        assertEquals("Ocean Calm", text(main.findViewById(R.id.txt_name)));

        // Stop hides the bar and empties the player map.
        main.findViewById(R.id.img_stop).performClick();
        idle();
        assertEquals(View.GONE, bar.getVisibility());
        assertTrue(players().isEmpty());
    }

    /**
     * Walks the pages in order, selecting each one and idling so its list is laid out, then looks
     * the list up by its tag, which is the page index. A page with no such tagged view gives null
     * and is skipped. The first child whose texts contain name is clicked, and PlayActivity is
     * built and set up from the intent that click started. If no page holds the name, the test
     * fails with an AssertionError.
     */
    private PlayActivity openFromMixPage(MainActivity main, String name) {
        ViewPager pager = main.findViewById(R.id.view_pager);
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page);
            idle();
            RecyclerView list = pager.findViewWithTag(page);
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(name)) {
                    list.getChildAt(i).performClick();
                    Intent intent = shadowOf(main).getNextStartedActivity();
                    PlayActivity play = start(Robolectric.buildActivity(PlayActivity.class, intent)).get();
                    idle();
                    return play;
                }
            }
        }
        throw new AssertionError("no mix " + name);
    }

    /**
     * The controller is recorded before setup, so tearDown destroys it even if setup or a later
     * assertion throws.
     */
    private <T extends android.app.Activity> ActivityController<T> start(ActivityController<T> screen) {
        screens.add(screen);
        return screen.setup();
    }

    /**
     * Compares the resource id that Robolectric records for the drawable, not the drawable object
     * itself.
     */
    private static void assertIcon(PlayActivity play, int drawable) {
        ImageView icon = play.findViewById(R.id.image_play_stop);
        assertEquals(drawable, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /**
     * Checks the player count and that every player is playing (or not) and looping, then matches
     * left volumes against volumes as a multiset. Each expected value removes one equal entry from
     * heard. For example, heard [0.5, 0.2, 0.5] against 0.5, 0.5, 0.2 removes all three, while an
     * expected 0.7 finds no match and fails with heard in the message. Floats are compared
     * exactly.
     */
    private static void assertPlaying(boolean playing, float... volumes) {
        List<MediaPlayer> list = new ArrayList<>(players().values());
        assertEquals(volumes.length, list.size());
        List<Float> heard = new ArrayList<>();
        for (MediaPlayer player : list) {
            assertEquals(playing, player.isPlaying());
            assertTrue(player.isLooping());
            heard.add(shadowOf(player).getLeftVolume());
        }
        for (float volume : volumes) {
            // The float argument is boxed, so this calls remove(Object) and drops a matching
            // element, not the element at an index.
            assertTrue(heard + " has " + volume, heard.remove(volume));
        }
    }

    /**
     * Runs the tasks already due on the main looper without moving its clock forward.
     */
    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }
}
