/*
 * Callbacks SoundGridAdapter uses for deselection and volume changes, plus canPlay, whose result 1
 * lets a tile expand.
 */
package melvilor.relaxandsleep.whitenoise.custom;

import melvilor.relaxandsleep.whitenoise.base.data.model.SoundItem;

public interface SoundActionListener {
    void onSoundDeselected(SoundItem sound);

    void onVolumeChanged(SoundItem sound, int volumeProgress);

    int canPlay(SoundItem soundItem);
}
