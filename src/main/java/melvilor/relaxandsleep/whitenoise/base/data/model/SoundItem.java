package melvilor.relaxandsleep.whitenoise.base.data.model;

import android.content.Context;

import melvilor.relaxandsleep.whitenoise.notification.MixManager;

/**
 * One sound: a bundled raw resource (type 101) or a file that is downloaded into the app's files.
 * The volume is the sound's level inside a mix, 0..100.
 */
public class SoundItem {

    private int id;
    private String title;
    private int iconRes;
    private int type;
    private boolean premium;
    /**
     * A new sound starts at half volume in a mix.
     */
    private int volume = 50;
    private boolean active;
    private String file;
    private String module;
    /**
     * Whether the file of a downloaded sound is there (set by MixManager.refreshSoundData).
     */
    private boolean downloaded;

    /**
     * Copies every field, so volume or active changes on the copy leave the source as it was.
     */
    public SoundItem(SoundItem copy) {
        id = copy.id;
        title = copy.title;
        iconRes = copy.iconRes;
        type = copy.type;
        premium = copy.premium;
        volume = copy.volume;
        active = copy.active;
        file = copy.file;
        module = copy.module;
        downloaded = copy.downloaded;
    }

    public SoundItem(int id, String title, int iconRes, int type, boolean premium, String file, String module) {
        this.id = id;
        this.title = title;
        this.iconRes = iconRes;
        this.type = type;
        this.premium = premium;
        this.file = file;
        this.module = module;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getType() {
        return type;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * A premium sound stays locked until the user subscribes.
     */
    public boolean isLocked(Context context) {
        // A sound has no per-item unlock. Only a subscription opens it, unlike
        // MixSound.isPurchased.
        return premium && !MixManager.getInstance(context).hasSubscription();
    }

    /**
     * Bundled sounds are always there; a downloaded one once its file exists.
     */
    public boolean isDownloaded() {
        // A bundled sound counts as downloaded whatever the downloaded flag says.
        return type == 101 || downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public String getFile() {
        return file;
    }

    public String getModule() {
        return module;
    }

    @Override
    public String toString() {
        return "SoundItem{id=" + id + ", title=" + title + ", volume=" + volume + "}";
    }
}
