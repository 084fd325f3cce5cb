/*
 * Holds one mix category: its id, display name and the list of mixes on that page; sortSounds
 * reorders that list in place by MixSound's natural order.
 */
package melvilor.relaxandsleep.whitenoise.ui;

import java.util.Collections;
import java.util.List;

import melvilor.relaxandsleep.whitenoise.base.data.model.MixSound;

public class MixPage {

    public int id;

    public String name;

    public List<MixSound> sounds;

    public MixPage(int id, String name, List<MixSound> sounds) {
        this.id = id;
        this.name = name;
        this.sounds = sounds;
    }

    public void sortSounds() {
        Collections.sort(sounds);
    }
}
