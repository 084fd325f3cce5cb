/*
 * Process-wide cache of sound items keyed by id, created lazily by getInstance. replaceItems
 * clears the map and refills it, so with duplicate ids the last item wins. getItems returns items
 * in ascending id order, because SparseArray keeps its keys sorted.
 */
package melvilor.relaxandsleep.whitenoise.notification;

import android.content.Context;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import melvilor.relaxandsleep.whitenoise.base.data.model.SoundItem;

public class ItemCache {
    private static ItemCache instance;
    private static SparseArray<SoundItem> items;

    private ItemCache(Context context) {
        items = new SparseArray<>();
    }

    public static ItemCache getInstance(Context context) {
        if (instance == null) {
            instance = new ItemCache(context);
        }
        return instance;
    }

    public List<SoundItem> getItems() {
        int size = items.size();
        // A new list is built on each call, so callers can change it without affecting the cache.
        List<SoundItem> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            list.add(items.valueAt(i));
        }
        return list;
    }

    public void replaceItems(List<SoundItem> itemList) {
        items.clear();
        for (SoundItem item : itemList) {
            items.put(item.getId(), item);
        }
    }
}
