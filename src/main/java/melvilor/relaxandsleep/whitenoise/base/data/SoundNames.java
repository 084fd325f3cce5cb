package melvilor.relaxandsleep.whitenoise.base.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import melvilor.relaxandsleep.whitenoise.base.data.model.MixSound;
import melvilor.relaxandsleep.whitenoise.base.data.model.SoundItem;
import melvilor.relaxandsleep.whitenoise.notification.MixManager;

/**
 * Play feature-module names and analytics levels of the sounds and mixes.
 */
public class SoundNames {

    public static String getModuleName(SoundItem sound) {
        return sound.getModule();
    }

    public static int getSoundLevel(SoundItem sound) {
        return sound.getId();
    }

    public static int getMixLevel(MixSound mix) {
        return mix.getId();
    }

    /**
     * The sounds delivered by the same module as this one (itself included). The sound came from
     * MixManager, so its instance exists.
     */
    public static List<SoundItem> getSoundList(SoundItem sound) {
        List<SoundItem> list = new ArrayList<>();
        // The sound's own id always matches, so the list is never empty for a sound MixManager
        // holds.
        for (SoundItem item : MixManager.getInstance(null).getSounds()) {
            if (item.getId() == sound.getId()
                    || (!TextUtils.isEmpty(sound.getModule()) && sound.getModule().equals(item.getModule()))) {
                list.add(item);
            }
        }
        return list;
    }
}
