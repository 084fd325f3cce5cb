/*
 * Holds one process-wide catalogue of sounds and of mixes grouped in category pages, built once
 * from the asset file and then overlaid with the stored user changes. load reads the sounds, then
 * the categories with their mixes, skipping deleted ones and swapping in edited sound lists, then
 * the custom mixes, and last the stored orders. Lookups by id or index walk all pages in that
 * order. Mutating calls change the in-memory lists first and then write the matching preference
 * key, so memory and storage agree only while every change goes through these methods. It also
 * opens the unlock dialogs and stores subscription, ad and reminder settings.
 */
package melvilor.relaxandsleep.whitenoise.notification;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.obrobex.zjad.AppAd;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import melvilor.relaxandsleep.whitenoise.R;
import melvilor.relaxandsleep.whitenoise.adhelper.AdManager;
import melvilor.relaxandsleep.whitenoise.adhelper.FullAdListener;
import melvilor.relaxandsleep.whitenoise.ads.AdConfig;
import melvilor.relaxandsleep.whitenoise.analytics.AnalyticsSource;
import melvilor.relaxandsleep.whitenoise.base.data.model.MixSound;
import melvilor.relaxandsleep.whitenoise.base.data.model.SoundItem;
import melvilor.relaxandsleep.whitenoise.bed.BedRemindModel;
import melvilor.relaxandsleep.whitenoise.dynamic.FireBaseDownloadActivity;
import melvilor.relaxandsleep.whitenoise.iap.PremiumActivity;
import melvilor.relaxandsleep.whitenoise.mix.play.PlayActivity;
import melvilor.relaxandsleep.whitenoise.model.IntTriple;
import melvilor.relaxandsleep.whitenoise.ui.MixPage;
import melvilor.relaxandsleep.whitenoise.util.ListCopier;
import melvilor.relaxandsleep.whitenoise.util.SharedPrefs;
import melvilor.relaxandsleep.whitenoise.utils.log.Logger;

/**
 * The sounds and mixes of assets/sound_data.json with the user's changes kept in SharedPrefs:
 * order, edited sound lists, deleted and custom mixes, unlocked mixes, the current mix, the
 * subscription and a few flags.
 */
public class MixManager {

    /**
     * Each key holds JSON text: orders and edited sounds are objects keyed by mix index; deleted,
     * unlocked and custom mixes are arrays.
     */
    private static final String KEY_MIX_ORDERS = "pref_key_mix_orders";
    private static final String KEY_MIX_SOUNDS = "pref_key_mix_sounds";
    private static final String KEY_DELETED_MIXES = "pref_key_deleted_mixes";
    private static final String KEY_CUSTOM_MIXES = "pref_key_custom_mixes";
    private static final String KEY_NEXT_CUSTOM_ID = "pref_key_next_custom_mix_id";
    private static final String KEY_UNLOCKED_MIXES = "pref_key_unlocked_mixes";
    private static final String KEY_CURRENT_MIX_INDEX = "pref_key_current_mix_index";
    private static final String KEY_SUBSCRIBE_TYPE = "pref_key_subscribe_type";
    private static final String KEY_PRICE_FETCHED = "pref_key_premium_price_fetched";
    private static final String KEY_SHOW_MIX_PLAYER = "pref_key_show_mix_player";
    private static final String KEY_EXIT_AD_MODE = "pref_key_exit_ad_mode";

    /**
     * Ids of custom mixes start here, above every id of the data file, and are never reused.
     */
    private static final int FIRST_CUSTOM_ID = 10000;

    /**
     * Created on the first getInstance call and kept for the whole process; later calls ignore
     * their context argument.
     */
    private static MixManager instance;
    /**
     * Static and mirrored in preferences, so the static getter answers without an instance once
     * the constructor or the setter has run.
     */
    private static boolean premiumPriceFetched;

    private final Context context;
    private final List<SoundItem> sounds = new ArrayList<>();
    private final List<MixPage> pages = new ArrayList<>();
    /**
     * The page that lists the user's own mixes (the category flagged custom).
     */
    private MixPage customPage;
    private int customImageRes;
    private AppAd adObject;

    public static MixManager getInstance(Context context) {
        if (instance == null) {
            instance = new MixManager(context);
        }
        return instance;
    }

    private MixManager(Context context) {
        // The application context is kept rather than the caller's, because the singleton outlives
        // whichever activity first created it.
        this.context = context.getApplicationContext();
        premiumPriceFetched = prefs().getBoolean(KEY_PRICE_FETCHED, false);
        // Every later call sees what load produced; a failure is only logged, leaving whatever was
        // read before it.
        load();
    }

    private SharedPrefs prefs() {
        return SharedPrefs.getInstance(context);
    }

    private void load() {
        try {
            JSONObject data = new JSONObject(readAsset("sound_data.json"));
            JSONArray soundArray = data.getJSONArray("sounds");
            for (int i = 0; i < soundArray.length(); i++) {
                JSONObject json = soundArray.getJSONObject(i);
                SoundItem item = new SoundItem(json.getInt("id"), json.getString("name"),
                        drawable(json.getString("icon")), json.getInt("type"),
                        json.optBoolean("premium"), json.getString("file"), json.optString("module"));
                // Downloaded means the file exists under filesDir/sounds; refreshSoundData repeats
                // this check later.
                item.setDownloaded(getSoundFile(context, item).exists());
                sounds.add(item);
            }

            // Deleted ids are read before the categories so removed built-in mixes never enter the
            // pages.
            Set<Integer> deleted = readIntSet(KEY_DELETED_MIXES);
            JSONObject edited = new JSONObject(prefs().getString(KEY_MIX_SOUNDS, "{}"));
            JSONArray categories = data.getJSONArray("categories");
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.getJSONObject(i);
                MixPage page = new MixPage(category.getInt("id"), category.getString("name"), new ArrayList<>());
                pages.add(page);
                if (category.optBoolean("custom")) {
                    // If several categories are flagged custom, the last one becomes customPage.
                    customPage = page;
                    customImageRes = drawable(category.getString("image"));
                }
                JSONArray mixes = category.getJSONArray("mixes");
                for (int j = 0; j < mixes.length(); j++) {
                    JSONObject json = mixes.getJSONObject(j);
                    int id = json.getInt("id");
                    if (deleted.contains(id)) {
                        continue;
                    }
                    // Built-in mixes use their data id as both id and index, so lookups by either
                    // find the same mix.
                    MixSound mix = new MixSound(id, id, json.getString("name"), drawable(json.getString("image")),
                            drawable(json.getString("icon")), json.getInt("status"), json.optBoolean("premium"));
                    // The default order is the position in the data file, e.g. the third mix gets
                    // order 2, until a stored order replaces it.
                    mix.setOrder(j);
                    String key = String.valueOf(mix.getIndex());
                    // A sound list saved through saveMix, keyed by index, takes the place of the
                    // file's list.
                    mix.setSoundList(parseSounds(edited.has(key) ? edited.getJSONArray(key) : json.getJSONArray("sounds")));
                    page.sounds.add(mix);
                }
            }

            // Custom mixes are read after the categories because they are appended to customPage,
            // which the category loop sets.
            JSONArray customs = new JSONArray(prefs().getString(KEY_CUSTOM_MIXES, "[]"));
            for (int i = 0; i < customs.length(); i++) {
                JSONObject json = customs.getJSONObject(i);
                List<SoundItem> list = parseSounds(json.getJSONArray("sounds"));
                MixSound mix = newCustomMix(json.getInt("id"), json.getString("name"), list);
                mix.setOrder(i);
                customPage.sounds.add(mix);
            }

            // Orders are applied last so they cover built-in and custom mixes alike; a mix with no
            // stored order keeps its default.
            JSONObject orders = new JSONObject(prefs().getString(KEY_MIX_ORDERS, "{}"));
            for (MixSound mix : allMixes()) {
                mix.setOrder(orders.optInt(String.valueOf(mix.getIndex()), mix.getOrder()));
            }
        } catch (Exception e) {
            Logger.error("sound data: " + e);
        }
    }

    private String readAsset(String name) throws Exception {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // InputStream.read returns -1 at the end of the asset, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    private int drawable(String name) {
        // getIdentifier returns 0 when no drawable of that name exists.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * A mix's sounds from [{"id", "volume"}]: copies of the catalogue sounds at those volumes.
     */
    private List<SoundItem> parseSounds(JSONArray array) throws JSONException {
        List<SoundItem> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            // Ids unknown to the catalogue are skipped, so a stored list can come back shorter
            // than it was written.
            SoundItem sound = getSound(json.getInt("id"));
            if (sound != null) {
                // Each mix gets its own SoundItem object, so setting a mix volume does not touch
                // the catalogue item.
                SoundItem item = new SoundItem(sound);
                item.setVolume(json.getInt("volume"));
                item.setActive(true);
                list.add(item);
            }
        }
        return list;
    }

    private JSONArray soundsToJson(List<SoundItem> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (SoundItem item : list) {
            // Only id and volume are written; parseSounds rebuilds everything else from the
            // catalogue.
            array.put(new JSONObject().put("id", item.getId()).put("volume", item.getVolume()));
        }
        return array;
    }

    private MixSound newCustomMix(int id, String name, List<SoundItem> list) {
        // The icon is the first sound's icon, or the custom page image for an empty list.
        int icon = list.isEmpty() ? customImageRes : list.get(0).getIconRes();
        // Custom mixes also share id and index, get status 1 and are never premium.
        MixSound mix = new MixSound(id, id, name, customImageRes, icon, 1, false);
        mix.setSoundList(list);
        return mix;
    }

    private List<MixSound> allMixes() {
        List<MixSound> list = new ArrayList<>();
        for (MixPage page : pages) {
            list.addAll(page.sounds);
        }
        return list;
    }

    private Set<Integer> readIntSet(String key) throws JSONException {
        Set<Integer> set = new HashSet<>();
        JSONArray array = new JSONArray(prefs().getString(key, "[]"));
        for (int i = 0; i < array.length(); i++) {
            set.add(array.getInt(i));
        }
        return set;
    }

    private void addToIntSet(String key, int value) {
        try {
            Set<Integer> set = readIntSet(key);
            set.add(value);
            prefs().setString(key, new JSONArray(set).toString());
        } catch (JSONException e) {
            Logger.error(key + ": " + e);
        }
    }

    /**
     * Each category with its mixes in their order, in new lists the pages may sort.
     */
    public List<MixPage> getCategories(Context context) {
        // New page objects and new mix lists are built so callers may sort them without changing
        // page.sounds; the mix objects themselves are shared.
        List<MixPage> list = new ArrayList<>();
        for (MixPage page : pages) {
            List<MixSound> mixes = new ArrayList<>(page.sounds);
            Collections.sort(mixes);
            list.add(new MixPage(page.id, page.name, mixes));
        }
        return list;
    }

    /**
     * Returns the first match in page order, or null.
     */
    public MixSound getMix(int id) {
        for (MixSound mix : allMixes()) {
            if (mix.getId() == id) {
                return mix;
            }
        }
        return null;
    }

    /**
     * Intents pass this index; returns null for -1 or any index no mix has.
     */
    public MixSound getMixByIndex(int index) {
        for (MixSound mix : allMixes()) {
            if (mix.getIndex() == index) {
                return mix;
            }
        }
        return null;
    }

    public SoundItem getSound(int id) {
        for (SoundItem sound : sounds) {
            if (sound.getId() == id) {
                return sound;
            }
        }
        return null;
    }

    /**
     * All sounds, for the edit grid.
     */
    public List<SoundItem> getSounds() {
        // This is the live catalogue list; callers change these items in place unless they copy
        // them first.
        return sounds;
    }

    public File getSoundFile(Context context, SoundItem item) {
        return new File(context.getFilesDir(), "sounds/" + item.getFile());
    }

    /**
     * Reads again which sound files are there, for the catalogue and the sounds of every mix.
     */
    public void refreshSoundData(Context context) {
        for (SoundItem sound : sounds) {
            // Mix sounds are separate objects, so each must be updated too or they would keep the
            // state set at load.
            sound.setDownloaded(getSoundFile(context, sound).exists());
        }
        for (MixSound mix : allMixes()) {
            for (SoundItem sound : mix.getSoundList()) {
                sound.setDownloaded(getSoundFile(context, sound).exists());
            }
        }
    }

    public MixSound getCurrentMix() {
        // Returns null when no index was stored (default -1) or when that mix was removed.
        return getMixByIndex(prefs().getInt(KEY_CURRENT_MIX_INDEX, -1));
    }

    public void setCurrentMixIndex(int index) {
        prefs().setInt(KEY_CURRENT_MIX_INDEX, index);
    }

    /**
     * Keeps the mix's sound list and volumes.
     */
    public void saveMix(Context context, MixSound mix) {
        // Custom mixes live only in the stored custom list, so any change rewrites that whole list
        // instead of the edited-sounds map.
        if (customPage.sounds.contains(mix)) {
            saveCustomMixes();
            return;
        }
        try {
            JSONObject edited = new JSONObject(prefs().getString(KEY_MIX_SOUNDS, "{}"));
            // Replaces any earlier entry for the same index, e.g. key "12" holds the latest sound
            // list of mix 12.
            edited.put(String.valueOf(mix.getIndex()), soundsToJson(mix.getSoundList()));
            prefs().setString(KEY_MIX_SOUNDS, edited.toString());
        } catch (JSONException e) {
            Logger.error("saveMix: " + e);
        }
    }

    /**
     * A new user mix (editable, status 1) with copies of the sounds, last on the custom page.
     */
    public MixSound addCustomMix(Context context, String name, List<SoundItem> sounds) {
        // The counter is saved before the mix, so an id is handed out once even if saving the mix
        // fails; the first custom mix gets 10000, the next 10001.
        int id = prefs().getInt(KEY_NEXT_CUSTOM_ID, FIRST_CUSTOM_ID);
        prefs().setInt(KEY_NEXT_CUSTOM_ID, id + 1);
        MixSound mix = newCustomMix(id, name, ListCopier.copyList(sounds));
        // Starting from -1 gives the first mix on an empty page order 0; with orders 0, 3 and 1
        // the new one gets 4.
        int order = -1;
        for (MixSound other : customPage.sounds) {
            order = Math.max(order, other.getOrder());
        }
        mix.setOrder(order + 1);
        customPage.sounds.add(mix);
        saveCustomMixes();
        // Orders are saved too, because load gives custom mixes their list position as order and
        // only stored orders keep a later reordering.
        saveMixOrders(context);
        return mix;
    }

    public void removeMix(Context context, MixSound mix) {
        // A custom mix just leaves the stored custom list; its id is not handed out again because
        // the counter only grows.
        if (customPage.sounds.remove(mix)) {
            saveCustomMixes();
            return;
        }
        for (MixPage page : pages) {
            page.sounds.remove(mix);
        }
        // A built-in mix is kept out by index on the next load; its stored order and edited sounds
        // stay in storage.
        addToIntSet(KEY_DELETED_MIXES, mix.getIndex());
    }

    /**
     * Keeps the order values of all mixes.
     */
    public void saveMixOrders(Context context) {
        try {
            // Built from scratch, so orders of removed mixes drop out on each save.
            JSONObject orders = new JSONObject();
            for (MixSound mix : allMixes()) {
                orders.put(String.valueOf(mix.getIndex()), mix.getOrder());
            }
            prefs().setString(KEY_MIX_ORDERS, orders.toString());
        } catch (JSONException e) {
            Logger.error("saveMixOrders: " + e);
        }
    }

    private void saveCustomMixes() {
        try {
            JSONArray array = new JSONArray();
            for (MixSound mix : customPage.sounds) {
                array.put(new JSONObject().put("id", mix.getId()).put("name", mix.getName())
                        .put("sounds", soundsToJson(mix.getSoundList())));
            }
            prefs().setString(KEY_CUSTOM_MIXES, array.toString());
        } catch (JSONException e) {
            Logger.error("saveCustomMixes: " + e);
        }
    }

    public boolean hasSubscription() {
        // Any stored type other than 0 counts as subscribed.
        return getSubscribeType() != 0;
    }

    public int getSubscribeType() {
        return prefs().getInt(KEY_SUBSCRIBE_TYPE, 0);
    }

    /**
     * 0 none, 101 monthly, 202 yearly.
     */
    public void setSubscribeType(Context context, int type) {
        prefs().setInt(KEY_SUBSCRIBE_TYPE, type);
    }

    public static boolean isPremiumPriceFetched() {
        return premiumPriceFetched;
    }

    public static void setPremiumPriceFetched(Context context, boolean fetched) {
        premiumPriceFetched = fetched;
        SharedPrefs.getInstance(context).setBoolean(KEY_PRICE_FETCHED, fetched);
    }

    public boolean isMixUnlocked(int id) {
        try {
            // Keyed by mix id, while the deleted set holds indexes; the two are equal for every
            // mix load builds.
            return readIntSet(KEY_UNLOCKED_MIXES).contains(id);
        } catch (JSONException e) {
            // Unreadable stored data counts as locked.
            return false;
        }
    }

    public void unlockMix(Context context, MixSound mix) {
        addToIntSet(KEY_UNLOCKED_MIXES, mix.getId());
    }

    /**
     * For a mix the user tapped: a mix free to play opens the player (or the download of its
     * sounds first); a locked premium mix asks to watch a video, which unlocks it, or to go
     * premium. For a locked premium sound: offers premium.
     */
    public void openUnlockDialog(Activity activity, Object mixOrSound) {
        if (mixOrSound instanceof MixSound) {
            MixSound mix = (MixSound) mixOrSound;
            // Mixes that are not premium, and premium ones isPurchased accepts, skip the dialog.
            if (!mix.isPremium() || mix.isPurchased(activity)) {
                playOrDownload(activity, mix);
                return;
            }
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.unlock_mix_title)
                    .setMessage(R.string.unlock_mix_message)
                    .setPositiveButton(R.string.unlock_watch_video, (dialog, which) -> {
                        AdManager ads = AdManager.getInstance();
                        // Only the earned reward unlocks; a shown ad closed early does not.
                        ads.setListener(new FullAdListener() {
                            @Override
                            public void onAdLoaded() {
                            }

                            @Override
                            public void onRewarded() {
                                // Cleared first so the shared AdManager does not pass later ads'
                                // events to this mix.
                                ads.clearListener();
                                unlockMix(activity, mix);
                                // Posted after the unlock is stored, so subscribers already see
                                // the mix as unlocked.
                                EventBus.getDefault().post(new IntTriple(100, 2, mix.getId()));
                                playOrDownload(activity, mix);
                            }

                            @Override
                            public void onAdClosed() {
                                ads.clearListener();
                            }
                        });
                        ads.showRewardAd(activity, success -> {
                            // A shown video is used up: load the next one for the next unlock.
                            ads.preload(activity);
                            // A failed show clears the listener here so it does not stay attached
                            // to the shared AdManager.
                            if (!success) {
                                ads.clearListener();
                            }
                        });
                    })
                    .setNeutralButton(R.string.unlock_go_premium, (dialog, which) -> PremiumActivity.launch(activity))
                    .setNegativeButton(R.string.unlock_cancel, null)
                    .show();
        } else {
            // A sound has no video unlock; only premium is offered.
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.unlock_sound_title)
                    .setMessage(R.string.unlock_sound_message)
                    .setPositiveButton(R.string.unlock_go_premium, (dialog, which) -> PremiumActivity.launch(activity))
                    .setNegativeButton(R.string.unlock_cancel, null)
                    .show();
        }
    }

    private void playOrDownload(Activity activity, MixSound mix) {
        if (mix.needsDownload()) {
            // The download screen opens the player when it is done.
            AnalyticsSource.setFrom(1);
            FireBaseDownloadActivity.launch(activity, mix);
        } else {
            PlayActivity.launch(activity, mix);
        }
    }

    /**
     * The server flag show_mix_player: the now-playing bar and a player that keeps playing when
     * closed.
     */
    public boolean isShowMixPlayer() {
        return prefs().getBoolean(KEY_SHOW_MIX_PLAYER, false);
    }

    public void setShowMixPlayer(boolean show) {
        prefs().setBoolean(KEY_SHOW_MIX_PLAYER, show);
    }

    /**
     * Exit ad: 1 full-screen, 2 card.
     */
    public void setExitAdMode(int mode) {
        prefs().setInt(KEY_EXIT_AD_MODE, mode);
    }

    public int getExitAdMode() {
        // Defaults to 1, the full-screen exit ad, until a mode is stored.
        return prefs().getInt(KEY_EXIT_AD_MODE, 1);
    }

    /**
     * Whether the feature-ad card shows: no subscription and an ad is picked (kept for
     * getAdObject).
     */
    public boolean loadAd(Context context) {
        // Subscribers get no feature ad, and any ad object picked before stays as it was.
        if (hasSubscription()) {
            return false;
        }
        // A null pick also clears any earlier ad object, so getAdObject then returns null.
        adObject = AdConfig.pickFeatureAd(context);
        return adObject != null;
    }

    public AppAd getAdObject() {
        return adObject;
    }

    public BedRemindModel getBedRemindModel() {
        // Defaults: reminder off, set for 22:00.
        return new BedRemindModel(prefs().getBoolean("share_pref_bed_remind_is_open", false),
                prefs().getInt("pref_key_bed_remind_hour", 22),
                prefs().getInt("pref_key_bed_remind_minute", 0));
    }
}
