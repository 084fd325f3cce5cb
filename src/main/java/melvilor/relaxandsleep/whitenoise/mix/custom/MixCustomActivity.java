package melvilor.relaxandsleep.whitenoise.mix.custom;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

import melvilor.relaxandsleep.whitenoise.R;
import melvilor.relaxandsleep.whitenoise.base.BindSoundServiceActivity;
import melvilor.relaxandsleep.whitenoise.base.data.model.MixSound;
import melvilor.relaxandsleep.whitenoise.base.data.model.SoundItem;
import melvilor.relaxandsleep.whitenoise.custom.SoundActionListener;
import melvilor.relaxandsleep.whitenoise.custom.SoundGridAdapter;
import melvilor.relaxandsleep.whitenoise.dynamic.FireBaseDownloadActivity;
import melvilor.relaxandsleep.whitenoise.model.IntTriple;
import melvilor.relaxandsleep.whitenoise.notification.MixManager;
import melvilor.relaxandsleep.whitenoise.util.ListCopier;

/**
 * Edits the sounds of a mix on a grid of all sounds. Works on copies: only save writes the mix
 * back; back and close drop the changes.
 */
public class MixCustomActivity extends BindSoundServiceActivity implements SoundActionListener {

    private MixSound mixSound;
    private List<SoundItem> sounds;
    private GridView grid;
    private SoundGridAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mix_custom);
        bindSoundService();
        EventBus.getDefault().register(this);

        MixManager mixManager = MixManager.getInstance(this);
        // The intent must carry the index of an existing mix; getMixByIndex returns null when none
        // matches.
        mixSound = mixManager.getMixByIndex(getIntent().getIntExtra("extra_mixsound_position", -1));
        // The mix's sounds are the active tiles, at the mix's volumes.
        sounds = ListCopier.copyList(mixManager.getSounds());
        for (SoundItem sound : sounds) {
            // Every tile is cleared first, so only the sounds found in this mix end up active.
            sound.setActive(false);
            for (SoundItem mixItem : mixSound.getSoundList()) {
                // Matched by id. A sound listed twice in the mix takes the volume of its later
                // entry.
                if (mixItem.getId() == sound.getId()) {
                    sound.setActive(true);
                    sound.setVolume(mixItem.getVolume());
                }
            }
        }

        grid = findViewById(R.id.grid_sounds);
        adapter = new SoundGridAdapter(this, sounds, this);
        grid.setAdapter(adapter);
        findViewById(R.id.btn_close).setOnClickListener(v -> finish());
        findViewById(R.id.btn_save).setOnClickListener(v -> save());
    }

    /**
     * The new list takes the active tiles in grid order, at the volumes set here; the mix's
     * earlier order of sounds is not kept.
     */
    private void save() {
        List<SoundItem> active = new ArrayList<>();
        for (SoundItem sound : sounds) {
            if (sound.isActive()) {
                active.add(sound);
            }
        }
        // mixSound is the manager's own object, so other screens see the new list at once; saveMix
        // then makes it last.
        mixSound.setSoundList(active);
        MixManager.getInstance(this).saveMix(this, mixSound);

        // The playing mix plays the new set at once.
        if (isBound) {
            MixSound playing = soundService.getCurrentMix();
            // Compared by index rather than by object, so another object for the same mix still
            // counts as playing.
            if (playing != null && playing.getIndex() == mixSound.getIndex()) {
                soundService.replaceMix(mixSound);
            }
        }
        finish();
    }

    /**
     * A locked sound goes to the unlock dialog and one still to download to the download screen;
     * only a usable one opens its slider, and that adds it to the mix.
     */
    @Override
    public int canPlay(SoundItem soundItem) {
        // The lock is checked before the download, so a locked sound never starts a download.
        // Returning 0 keeps the tile closed.
        if (soundItem.isLocked(this)) {
            MixManager.getInstance(this).openUnlockDialog(this, soundItem);
            return 0;
        }
        if (!soundItem.isDownloaded()) {
            FireBaseDownloadActivity.launch(this, soundItem);
            return 0;
        }
        // Setting it active here is what puts the sound in the list that save writes.
        soundItem.setActive(true);
        return 1;
    }

    @Override
    public void onSoundDeselected(SoundItem sound) {
        // The volume stays on the item, so it comes back if the sound is picked again before
        // saving.
        sound.setActive(false);
    }

    @Override
    public void onVolumeChanged(SoundItem sound, int volumeProgress) {
        // Nothing is played or written here; save carries the volume into the mix.
        sound.setVolume(volumeProgress);
    }

    /**
     * A sound downloaded from here (IntTriple 100, 1, id) is usable at once: it joins the mix and
     * its tile opens, as a tap on a usable sound would.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMessage(IntTriple event) {
        // IntTriple also carries other events, such as (100, 2, id) after a video unlock. Only
        // (100, 1, id) is handled here.
        if (event.first != 100 || event.second != 1) {
            return;
        }
        // There is no break, so every entry with this id is updated.
        for (int i = 0; i < sounds.size(); i++) {
            SoundItem sound = sounds.get(i);
            if (sound.getId() == event.third) {
                sound.setDownloaded(true);
                sound.setActive(true);
                // GridView keeps child views only for visible tiles, so the position is shifted by
                // the first visible one: item 14 with 12 first visible is child 2. For an
                // off-screen tile this gives null, but the item's flags are still set.
                View tile = grid.getChildAt(i - grid.getFirstVisiblePosition());
                if (tile != null) {
                    adapter.bindSelectedState(tile, sound);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the register in onCreate, and comes before super so no event reaches a
        // destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onServiceConnectedInit() {
    }

    @Override
    protected String getPageName() {
        return "MixCustomActivity";
    }
}
