/*
 * Shows the sounds of one mix, found by the index in the intent extra, as a list of volume rows.
 * Each volume change updates the sound item and, when the sound service is bound, goes to the
 * service so it is heard at once. The whole mix is then saved through MixManager, so there is no
 * separate save step and closing keeps every change.
 */
package melvilor.relaxandsleep.whitenoise.mix.adjust;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import melvilor.relaxandsleep.whitenoise.R;
import melvilor.relaxandsleep.whitenoise.base.BindSoundServiceActivity;
import melvilor.relaxandsleep.whitenoise.base.data.model.MixSound;
import melvilor.relaxandsleep.whitenoise.base.data.model.SoundItem;
import melvilor.relaxandsleep.whitenoise.custom.SoundRecyclerAdapter;
import melvilor.relaxandsleep.whitenoise.notification.MixManager;

/**
 * One volume bar per sound of the playing mix; a change is heard at once and kept in the mix.
 */
public class AdjustMixActivity extends BindSoundServiceActivity implements SoundRecyclerAdapter.OnItemActionListener {

    private MixSound mixSound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adjust_mix);
        bindSoundService();

        // The extra is matched against MixSound.getIndex by getMixByIndex, not used as a list
        // position.
        mixSound = MixManager.getInstance(this).getMixByIndex(getIntent().getIntExtra("extra_mixsound_position", -1));
        RecyclerView soundList = findViewById(R.id.list_sounds);
        soundList.setLayoutManager(new LinearLayoutManager(this));
        SoundRecyclerAdapter adapter = new SoundRecyclerAdapter(this, this);
        soundList.setAdapter(adapter);
        adapter.setSounds(mixSound.getSoundList());
        findViewById(R.id.btn_close).setOnClickListener(v -> finish());
    }

    @Override
    public void onItemClick(SoundItem item) {
    }

    @Override
    public void onVolumeChanged(SoundItem item, int volume) {
        item.setVolume(volume);
        if (isBound) {
            soundService.setSoundVolume(item, volume);
        }
        // Saved on every change, one write per slider step; saveMix stores built-in mixes by index
        // in the edited-sounds map and rewrites the whole stored list for custom ones.
        MixManager.getInstance(this).saveMix(this, mixSound);
    }

    @Override
    protected void onServiceConnectedInit() {
    }

    @Override
    protected String getPageName() {
        return "AdjustMixActivity";
    }
}
