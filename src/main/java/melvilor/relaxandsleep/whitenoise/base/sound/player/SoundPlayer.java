package melvilor.relaxandsleep.whitenoise.base.sound.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melvilor.relaxandsleep.whitenoise.base.data.model.MixSound;
import melvilor.relaxandsleep.whitenoise.base.data.model.SoundItem;
import melvilor.relaxandsleep.whitenoise.notification.MixManager;
import melvilor.relaxandsleep.whitenoise.utils.log.Logger;

/**
 * Plays the sounds of the current mix, one looping MediaPlayer per sound. Each sound plays at its
 * own volume (0..100) times the master volume (0..1) that the sleep timer fades.
 */
public class SoundPlayer {

    private MixSound currentMix;
    /**
     * The player's own copies of the sounds, so volume changes here do not touch the mix.
     */
    private final List<SoundItem> sounds = new ArrayList<>();
    /**
     * Keyed by sound id and kept in step with sounds: each entry in sounds has exactly one player.
     */
    private final Map<Integer, MediaPlayer> players = new HashMap<>();
    private float volume = 1f;
    private boolean playing = false;

    /**
     * Stops what plays and plays the mix's sounds. The master volume goes back to full, since
     * the timer fade may have left it at 0.
     */
    public void playMix(Context context, MixSound mix) {
        stopAll(context);
        currentMix = mix;
        volume = 1f;
        for (SoundItem item : mix.getSoundList()) {
            load(context, item);
        }
        startAll();
    }

    /**
     * Adds a sound to what plays and plays everything. Returns 1 when the sound plays, 0 when its
     * audio could not be loaded.
     */
    public int addSound(Context context, SoundItem item) {
        // A sound that is already loaded is not loaded again. It is just started, and the method
        // returns 1.
        if (findSound(item.getId()) == null && !load(context, item)) {
            return 0;
        }
        startAll();
        return 1;
    }

    public void removeSound(Context context, SoundItem item) {
        SoundItem sound = findSound(item.getId());
        if (sound == null) {
            return;
        }
        sounds.remove(sound);
        MediaPlayer player = players.remove(sound.getId());
        if (player != null) {
            player.release();
        }
        if (sounds.isEmpty()) {
            // Playback counts as stopped once the last sound is gone. Otherwise the playing state
            // stays as it was.
            playing = false;
        }
    }

    /**
     * Loads the sounds ready to play without starting them.
     */
    public void setDefaultSounds(Context context, List<SoundItem> list) {
        for (SoundItem item : list) {
            if (findSound(item.getId()) == null) {
                // Loads only, with nothing started. Sounds already loaded are skipped, and playing
                // stays as it was.
                load(context, item);
            }
        }
    }

    /**
     * Stops the mix if it is the one playing.
     */
    public void removeMix(Context context, MixSound mix) {
        // Compared by index, the stable key, not by reference, so an equal copy of the playing mix
        // also stops it.
        if (currentMix != null && currentMix.getIndex() == mix.getIndex()) {
            stopAll(context);
        }
    }

    /**
     * Makes the mix the current one without changing the sounds; false when it is null or already
     * current.
     */
    public boolean switchMix(MixSound mix) {
        // Compared by reference. The sounds that play stay as they are.
        if (mix == null || mix == currentMix) {
            return false;
        }
        currentMix = mix;
        return true;
    }

    public void stopAll(Context context) {
        for (MediaPlayer player : players.values()) {
            // Released players cannot be used again, so the map and the copies are cleared with
            // them.
            player.release();
        }
        players.clear();
        sounds.clear();
        currentMix = null;
        playing = false;
    }

    public void pause(Context context) {
        for (MediaPlayer player : players.values()) {
            if (player.isPlaying()) {
                player.pause();
            }
        }
        playing = false;
    }

    /**
     * Plays the loaded sounds again at full master volume.
     */
    public void resume() {
        // With nothing loaded it stays stopped. The master volume goes back to 1, undoing a timer
        // fade.
        if (sounds.isEmpty()) {
            return;
        }
        setVolume(1f);
        startAll();
    }

    public void setSoundVolume(SoundItem item, int soundVolume) {
        SoundItem sound = findSound(item.getId());
        if (sound == null) {
            return;
        }
        sound.setVolume(soundVolume);
        applyVolume(sound);
    }

    /**
     * The master volume, 0..1.
     */
    public void setVolume(float volume) {
        this.volume = volume;
        for (SoundItem sound : sounds) {
            applyVolume(sound);
        }
    }

    public MixSound getCurrentMix() {
        return currentMix;
    }

    public List<SoundItem> getSounds() {
        // A new list, but its items are the player's own copies. Changing their volume there does
        // not reach the MediaPlayers.
        return new ArrayList<>(sounds);
    }

    public int getSoundCount() {
        return sounds.size();
    }

    public boolean isPlaying() {
        return playing;
    }

    private void startAll() {
        for (MediaPlayer player : players.values()) {
            if (!player.isPlaying()) {
                player.start();
            }
        }
        // Playing only when at least one sound is loaded.
        playing = !sounds.isEmpty();
    }

    /**
     * Prepares a looping player for the sound: bundled ones from res/raw by name, downloaded ones
     * from their file. A sound whose audio cannot be had is left out.
     */
    private boolean load(Context context, SoundItem item) {
        MediaPlayer player = null;
        try {
            if (item.getType() == 101) {
                // The raw resource is looked up by the sound's file name. An id of 0 means no
                // resource exists, and the sound is left out.
                int resId = context.getResources().getIdentifier(item.getFile(), "raw", context.getPackageName());
                if (resId != 0) {
                    player = MediaPlayer.create(context, resId);
                }
            } else {
                File file = MixManager.getInstance(context).getSoundFile(context, item);
                if (file.exists()) {
                    player = MediaPlayer.create(context, Uri.fromFile(file));
                }
            }
        } catch (Exception e) {
            // Any failure while creating the player leaves just this sound out. The others still
            // load.
            Logger.debug("load sound failed " + item + " " + e);
        }
        if (player == null) {
            Logger.debug("sound not playable " + item);
            return false;
        }
        player.setLooping(true);
        // The copy keeps the mix's own SoundItem clear of volume changes made through the player.
        SoundItem sound = new SoundItem(item);
        sounds.add(sound);
        players.put(sound.getId(), player);
        applyVolume(sound);
        return true;
    }

    private void applyVolume(SoundItem sound) {
        MediaPlayer player = players.get(sound.getId());
        if (player != null) {
            // A sound volume of 50 with a master volume of 0.5 gives 0.25 on both channels.
            float level = sound.getVolume() / 100f * volume;
            player.setVolume(level, level);
        }
    }

    private SoundItem findSound(int id) {
        for (SoundItem sound : sounds) {
            if (sound.getId() == id) {
                return sound;
            }
        }
        return null;
    }
}
