/*
 * Returns a new list of the same size and order, where each element is a new SoundItem built with
 * the copy constructor, so the result shares no element references with the input. A null list
 * throws on size().
 */
package melvilor.relaxandsleep.whitenoise.util;

import melvilor.relaxandsleep.whitenoise.base.data.model.SoundItem;

import java.util.ArrayList;
import java.util.List;

public class ListCopier {

    public static List<SoundItem> copyList(List<SoundItem> list) {
        List<SoundItem> listCopy = new ArrayList<>(list.size());
        for (SoundItem soundItem : list) {
            listCopy.add(new SoundItem(soundItem));
        }
        return listCopy;
    }

}
