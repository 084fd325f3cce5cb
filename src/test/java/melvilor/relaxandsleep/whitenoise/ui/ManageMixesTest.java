/*
 * Robolectric tests of mix management: editing a mix's sounds, saving a copy under a new name,
 * refusing a blank name, deleting the playing mix, reordering cards by dragging, and adjusting
 * volumes from the player. Each test goes through MainActivity's action dialog or through
 * PlayActivity and builds the started activity from its intent. It then checks the live state in
 * SoundService's binder and the data in MixManager, often again after TestSupport.restart, to show
 * the change was stored. Sounds are compared as id * 1000 + volume, so 1070 is sound 1 at volume
 * 70.
 */
package melvilor.relaxandsleep.whitenoise.ui;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import melvilor.relaxandsleep.whitenoise.MainActivity;
import melvilor.relaxandsleep.whitenoise.R;
import melvilor.relaxandsleep.whitenoise.TestSupport;
import melvilor.relaxandsleep.whitenoise.base.data.model.MixSound;
import melvilor.relaxandsleep.whitenoise.base.data.model.SoundItem;
import melvilor.relaxandsleep.whitenoise.mix.adjust.AdjustMixActivity;
import melvilor.relaxandsleep.whitenoise.mix.custom.MixCustomActivity;
import melvilor.relaxandsleep.whitenoise.mix.play.PlayActivity;
import melvilor.relaxandsleep.whitenoise.notification.MixManager;
import melvilor.relaxandsleep.whitenoise.save.SaveCustomActivity;
import melvilor.relaxandsleep.whitenoise.service.SoundService;
import melvilor.relaxandsleep.whitenoise.util.ListCopier;

import static android.os.Looper.getMainLooper;
import static melvilor.relaxandsleep.whitenoise.TestSupport.card;
import static melvilor.relaxandsleep.whitenoise.TestSupport.page;
import static melvilor.relaxandsleep.whitenoise.TestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5: edit, save, delete, reorder and adjust mixes, kept across restarts. */
@RunWith(RobolectricTestRunner.class)
public class ManageMixesTest {

    private SoundService service;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        // Bound once per test; binder() reads the binder from this same service each time.
        service = TestSupport.bindSoundService();
    }

    private SoundService.SoundBinder binder() {
        return TestSupport.binder(service);
    }

    private static MixManager manager() {
        return MixManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Collects the titles of the page's cards in child order, skipping children that have no title
     * view or whose title is not shown.
     */
    private static List<String> names(RecyclerView page) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < page.getChildCount(); i++) {
            TextView title = page.getChildAt(i).findViewById(R.id.item_feature_title);
            if (title != null && title.isShown()) {
                out.add(title.getText().toString());
            }
        }
        return out;
    }

    /** Taps the card's action button and an option of the action dialog; returns what it started. */
    private static Intent pickOption(MainActivity activity, String mix, int optionId) {
        // The dialog is looked up by its EditMixSound tag only after idling, because the fragment
        // is added through posted work. In the tests below, the first, second and third options
        // lead to the editor, the save screen and deletion.
        card(page(activity, 0), mix).findViewById(R.id.item_feature_icon).performClick();
        shadowOf(getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("EditMixSound");
        dialog.getDialog().findViewById(optionId).performClick();
        shadowOf(getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Each sound as id * 1000 + volume. */
    private static List<Integer> idVolumes(List<SoundItem> sounds) {
        List<Integer> out = new ArrayList<>();
        for (SoundItem sound : sounds) {
            // For example, sound 2 at volume 65 gives 2065; a volume of 1000 or more would spill
            // into the id part.
            out.add(sound.getId() * 1000 + sound.getVolume());
        }
        return out;
    }

    @Test
    public void editsMixSoundsAndThePlayingMixPlaysTheNewSet() {
        MainActivity main = startMain();
        binder().replaceMix(manager().getMixByIndex(101));
        Intent intent = pickOption(main, "Soft Rain", R.id.fragment_dialog_action_first_option);
        assertEquals(MixCustomActivity.class.getName(), intent.getComponent().getClassName());
        // The action dialog opens the editor with function 11; the player's cell opens it with 12.
        assertEquals(11, intent.getIntExtra("extra_function", 0));

        MixCustomActivity edit = Robolectric.buildActivity(MixCustomActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        GridView grid = edit.findViewById(R.id.grid_sounds);
        // Tiles: Rain (in, 70), Waves, Wind (in, 40), ...: Wind out with two taps, Waves in at 65.
        View wind = grid.getChildAt(2);
        wind.findViewById(R.id.img_icon).performClick();
        wind.findViewById(R.id.img_icon).performClick();
        View waves = grid.getChildAt(1);
        waves.findViewById(R.id.img_icon).performClick();
        SeekBar slider = waves.findViewById(R.id.volume);
        assertEquals(View.VISIBLE, slider.getVisibility());
        // The slider shows once Waves is added, and its progress becomes the volume that the save
        // stores.
        slider.setProgress(65);
        edit.findViewById(R.id.btn_save).performClick();
        shadowOf(getMainLooper()).idle();

        assertTrue(edit.isFinishing());
        // Rain stays at 70 and Waves is added at 65, while Wind is gone. The same set is stored in
        // MixManager and heard from the binder, which keeps playing.
        assertEquals(List.of(1070, 2065), idVolumes(manager().getMixByIndex(101).getSoundList()));
        assertEquals(List.of(1070, 2065), idVolumes(binder().getCurrentSounds()));
        assertTrue(binder().isPlaying());
        // After a restart the mix is read back from storage, which shows the edit was persisted.
        TestSupport.restart();
        assertEquals(List.of(1070, 2065), idVolumes(manager().getMixByIndex(101).getSoundList()));
    }

    @Test
    public void savesMixUnderANewNameShownOnTheMixPage() {
        // Kept as a controller so that, after the save, the Mix page can be refreshed with pause
        // and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        MainActivity main = controller.get();
        Intent intent = pickOption(main, "Ocean Calm", R.id.fragment_dialog_action_second_option);
        SaveCustomActivity save = Robolectric.buildActivity(SaveCustomActivity.class, intent).setup().get();
        ((EditText) save.findViewById(R.id.edit_name)).setText("My Waves");
        save.findViewById(R.id.btn_save).performClick();
        assertTrue(save.isFinishing());

        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(3);
        // Selecting page 3 and then cycling pause and resume before idling lets that page show the
        // new card, which names then reads.
        controller.pause().resume();
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("My Waves"), names(page(main, 3)));
        TestSupport.restart();
        // Category 3 holds saved mixes. The new one copies Ocean Calm's sounds: sound 2 at 80 and
        // sound 3 at 30.
        MixSound saved = manager().getCategories(main).get(3).sounds.get(0);
        assertEquals("My Waves", saved.getName());
        assertEquals(List.of(2080, 3030), idVolumes(saved.getSoundList()));
    }

    @Test
    public void emptyNameIsRefused() {
        MainActivity main = startMain();
        Intent intent = pickOption(main, "Ocean Calm", R.id.fragment_dialog_action_second_option);
        SaveCustomActivity save = Robolectric.buildActivity(SaveCustomActivity.class, intent).setup().get();
        ((EditText) save.findViewById(R.id.edit_name)).setText("  ");
        save.findViewById(R.id.btn_save).performClick();
        assertFalse(save.isFinishing());
        assertEquals(save.getString(R.string.save_custom_empty_name), ShadowToast.getTextOfLatestToast());
        assertTrue(manager().getCategories(main).get(3).sounds.isEmpty());
    }

    @Test
    public void deletesThePlayingMixAfterStoppingIt() {
        MainActivity main = startMain();
        SoundService.SoundBinder binder = binder();
        binder.replaceMix(manager().getMixByIndex(101));
        // Deleting the playing mix stops it and clears it from the binder, removes its card from
        // page 0, and removes it from storage.
        pickOption(main, "Soft Rain", R.id.fragment_dialog_action_third_option);

        assertFalse(binder.isPlaying());
        assertNull(binder.getCurrentMix());
        assertEquals(main.getString(R.string.delete_mix), ShadowToast.getTextOfLatestToast());
        assertFalse(names(page(main, 0)).contains("Soft Rain"));
        TestSupport.restart();
        assertNull(manager().getMixByIndex(101));
    }

    @Test
    public void dragReordersCardsAndTheOrderSurvivesRestart() {
        MainActivity main = startMain();
        RecyclerView page = page(main, 0);
        View from = card(page, "Soft Rain");
        View to = card(page, "Ocean Calm");
        // The drag starts at the center of Soft Rain and ends 10 pixels inside Ocean Calm's right
        // edge, on the same y.
        float x0 = from.getLeft() + from.getWidth() / 2f, y0 = from.getTop() + from.getHeight() / 2f;
        float x1 = to.getRight() - 10;
        // A long press lifts Soft Rain; it is dragged past Ocean Calm's right edge and dropped.
        long down = SystemClock.uptimeMillis();
        // The down event is held for one second of looper time, so the long press fires before any
        // move arrives.
        page.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Ten moves cover the path in equal steps (step 5 is halfway), each followed by 50 ms of
        // idling so the drag can follow.
        for (int i = 1; i <= 10; i++) {
            page.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0, 0));
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Released at the end point, then a second of idling lets the drop settle and the new
        // order be saved.
        page.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y0, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Only the first three titles are compared, since more cards may follow on the page.
        assertEquals(List.of("Ocean Calm", "Soft Rain", "Warm Fire"), names(page).subList(0, 3));
        TestSupport.restart();
        main = startMain();
        assertEquals(List.of("Ocean Calm", "Soft Rain", "Warm Fire"), names(page(main, 0)).subList(0, 3));
    }

    @Test
    public void moveItemSwapsOrderValuesAndSkipsAdEntries() {
        // The list from MixManager itself is handed to the adapter, so moveItem writes the order
        // values onto these same objects.
        List<MixSound> mixes = manager().getCategories(RuntimeEnvironment.getApplication()).get(0).sounds;
        SoundListAdapter adapter = new SoundListAdapter(RuntimeEnvironment.getApplication(), null);
        adapter.setItems(mixes);
        // After these calls the list holds two non-mix entries at positions 3 and 4; moving Soft
        // Rain to 4 still gives it the last mix order, 2.
        adapter.addAdItem();
        adapter.showAd();
        // Soft Rain, Ocean Calm, Warm Fire, native slot, feature ad: Soft Rain moves to the end.
        adapter.moveItem(0, 4);
        // After the move the orders are Soft Rain 2, Ocean Calm 0 and Warm Fire 1: the other two
        // each move up by one.
        assertEquals(List.of(2, 0, 1), List.of(mixes.get(0).getOrder(), mixes.get(1).getOrder(), mixes.get(2).getOrder()));
        TestSupport.restart();
        // Soft Rain is mix 101, so its new order survives the restart.
        assertEquals(2, manager().getMixByIndex(101).getOrder());
    }

    @Test
    public void listCopierCopiesEachSound() {
        List<SoundItem> source = manager().getMixByIndex(101).getSoundList();
        // copyList makes new SoundItem objects, so changing the copy's volume and active flag
        // leaves the source at 70 and active, while the ids stay equal.
        List<SoundItem> copy = ListCopier.copyList(source);
        copy.get(0).setVolume(5);
        copy.get(0).setActive(false);
        assertNotSame(source.get(0), copy.get(0));
        assertEquals(70, source.get(0).getVolume());
        assertTrue(source.get(0).isActive());
        assertEquals(source.get(1).getId(), copy.get(1).getId());
    }

    @Test
    public void playerOpensEditorAndAdjustChangesVolumeInServiceAndMix() {
        // Set before PlayActivity is built without an intent, so the player opens mix 101 through
        // MixManager's current index.
        manager().setCurrentMixIndex(101);
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        // The edit cell opens the editor for the current mix.
        RecyclerView cells = play.findViewById(R.id.soundList);
        cells.getChildAt(0).performClick();
        // Only the started intent is checked; the editor itself is not built here.
        Intent edit = shadowOf(play).getNextStartedActivity();
        assertEquals(MixCustomActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(12, edit.getIntExtra("extra_function", 0));
        assertEquals(101, edit.getIntExtra("extra_mixsound_position", -1));

        play.findViewById(R.id.adjustButton).performClick();
        Intent intent = shadowOf(play).getNextStartedActivity();
        AdjustMixActivity adjust = Robolectric.buildActivity(AdjustMixActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        // Row 1 is the mix's second sound, id 3. Moving its bar to 15 changes the binder's sounds
        // and the stored mix without any save step.
        RecyclerView rows = adjust.findViewById(R.id.list_sounds);
        ((SeekBar) rows.getChildAt(1).findViewById(R.id.volume_bar)).setProgress(15);

        // 3015 is sound 3 at volume 15, and the first sound stays at 1070.
        assertEquals(List.of(1070, 3015), idVolumes(binder().getCurrentSounds()));
        TestSupport.restart();
        assertEquals(List.of(1070, 3015), idVolumes(manager().getMixByIndex(101).getSoundList()));
    }
}
