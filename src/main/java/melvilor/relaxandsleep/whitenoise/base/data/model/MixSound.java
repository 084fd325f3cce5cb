package melvilor.relaxandsleep.whitenoise.base.data.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import melvilor.relaxandsleep.whitenoise.notification.MixManager;

/**
 * A mix of sounds with their volumes. Mixes sort by their order value, which drag and drop swaps
 * and MixManager.saveMixOrders keeps. A new MixSound (id and index -1) is the feature-ad entry.
 */
public class MixSound implements Comparable<MixSound> {

    private int id = -1;
    /**
     * Stable key in MixManager (getMixByIndex); the same for the life of the mix.
     */
    private int index = -1;
    private String name;
    private int imageRes;
    private int iconRes;
    private int status;
    private boolean premium;
    private int type;
    private int order;
    private List<SoundItem> soundList = new ArrayList<>();

    public MixSound() {
    }

    public MixSound(int id, int index, String name, int imageRes, int iconRes, int status, boolean premium) {
        this.id = id;
        this.index = index;
        this.name = name;
        this.imageRes = imageRes;
        this.iconRes = iconRes;
        this.status = status;
        this.premium = premium;
    }

    public int getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    /**
     * The image resource id, boxed as an Integer.
     */
    public Object getImage() {
        return imageRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getStatus() {
        return status;
    }

    public boolean isPremium() {
        return premium;
    }

    /**
     * A premium mix is purchased when the user subscribed or unlocked it with a video.
     */
    public boolean isPurchased(Context context) {
        MixManager manager = MixManager.getInstance(context);
        // A free mix is never purchased here, so isLocked checks premium on its own.
        return premium && (manager.hasSubscription() || manager.isMixUnlocked(id));
    }

    /**
     * Locked: premium and not purchased, or some of its sounds still have to be downloaded.
     */
    public boolean isLocked(Context context) {
        // A free mix with one sound not yet downloaded is still locked.
        return (premium && !isPurchased(context)) || needsDownload();
    }

    public boolean needsDownload() {
        // A mix with no sounds never needs a download.
        for (SoundItem item : soundList) {
            if (!item.isDownloaded()) {
                return true;
            }
        }
        return false;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Only the two values trade places, so the set of order values in the list stays the same.
     */
    public void swapOrder(MixSound other) {
        int tmp = order;
        order = other.order;
        other.order = tmp;
    }

    public List<SoundItem> getSoundList() {
        return soundList;
    }

    /**
     * The given list is kept as it is, not copied. Later changes to it show in this mix.
     */
    public void setSoundList(List<SoundItem> soundList) {
        this.soundList = soundList;
    }

    @Override
    public int compareTo(MixSound other) {
        // Only the order is compared, so two mixes with the same order compare equal even when
        // their ids differ.
        return Integer.compare(order, other.order);
    }

    @Override
    public String toString() {
        return "MixSound{id=" + id + ", index=" + index + ", name=" + name + ", sounds=" + soundList + "}";
    }
}
