/*
 * Reorders and filters a list of ad sources using a JSON array of short token strings, with one
 * parse method for each ad format. Each parse method maps every token to a unit-id key constant
 * and a level, then looks it up with findMatchingSource in the list it was given. The matches are
 * collected in token order, and the caller's list is then cleared and refilled with them. The same
 * list object is returned. If the input is null, empty or fails partway, the list is left exactly
 * as it was. For example, ["f-b-h","a-b-m"] over [Admob banner "m", Fan banner "n", Vk banner "n"]
 * becomes [Fan banner, Admob banner], and the Vk source is dropped.
 */
package com.obrobex.config;

import android.text.TextUtils;

import com.obrobex.admob.AdmobUnitIds;
import com.obrobex.baseadlib.model.AdSource;

import java.util.ArrayList;

import org.json.JSONArray;

public class AdConfigParser {
    /**
     * Builds the banner order from value. Each token picks a key and a level, and only tokens
     * listed in this chain have any effect.
     */
    public static ArrayList<AdSource> parseBannerSources(String value, ArrayList<AdSource> list) {
        // A null or "" value skips all work, so the caller gets back its list unchanged.
        if (value != null && !value.equals("")) {
            try {
                // A malformed array throws inside the try, which sends control to the catch before
                // the list is touched.
                JSONArray jSONArray = new JSONArray(value);
                // Matches are gathered in a separate list because every lookup below still reads
                // the original list, so list can only be cleared after the loop has finished.
                ArrayList arrayList = new ArrayList();
                for (int index = 0; index < jSONArray.length(); index++) {
                    AdSource source = null;
                    String str = jSONArray.getString(index);
                    // Tokens are compared exactly and are case-sensitive, and a token matching
                    // none of these branches leaves source null and is skipped. In this method the
                    // "a-n-*" tokens resolve to the NATIVE_BANNER key, while parseNativeSources
                    // maps the same tokens to NATIVE.
                    if (str.equals("a-b-h")) {
                        source = findMatchingSource(AdmobUnitIds.BANNER, "h", list);
                    } else if (str.equals("a-b-m")) {
                        source = findMatchingSource(AdmobUnitIds.BANNER, "m", list);
                    } else if (str.equals("a-b-r")) {
                        source = findMatchingSource(AdmobUnitIds.BANNER, "r", list);
                    } else if (str.equals("a-n-h")) {
                        source = findMatchingSource(AdmobUnitIds.NATIVE_BANNER, "h", list);
                    } else if (str.equals("a-n-m")) {
                        source = findMatchingSource(AdmobUnitIds.NATIVE_BANNER, "m", list);
                    } else if (str.equals("a-n-r")) {
                        source = findMatchingSource(AdmobUnitIds.NATIVE_BANNER, "r", list);
                    } else if (str.equals("f-b-h")) {
                        source = findMatchingSource(com.obrobex.fan.FanUnitIds.BANNER, "h", list);
                    } else if (str.equals("f-b-r")) {
                        source = findMatchingSource(com.obrobex.fan.FanUnitIds.BANNER, "r", list);
                    } else if (str.equals("f-n-h")) {
                        source = findMatchingSource(com.obrobex.fan.FanUnitIds.NATIVE_BANNER, "h", list);
                    } else if (str.equals("f-n-r")) {
                        source = findMatchingSource(com.obrobex.fan.FanUnitIds.NATIVE_BANNER, "r", list);
                    } else if (str.equals("vk")) {
                        // "vk" and "s" pass level "n". In findMatchingSource that matches only a
                        // source whose level is exactly "n", because "n" equals "n" and no other
                        // non-empty level equals it.
                        source = findMatchingSource(com.obrobex.vk.VkUnitIds.BANNER, "n", list);
                    } else if (str.equals("s")) {
                        source = findMatchingSource(com.obrobex.zjad.ZjadUnitIds.BANNER, "n", list);
                    }
                    // A token with no matching source adds nothing. A token that appears twice
                    // adds the same source object twice.
                    if (source != null) {
                        arrayList.add(source);
                    }
                }
                // This changes the caller's list in place, so any other holder of this list sees
                // the new order. Sources not named by any token are removed.
                list.clear();
                list.addAll(arrayList);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Works the same way as parseBannerSources for interstitial keys. It accepts no "s" token, so
     * such an entry is skipped.
     */
    public static ArrayList<AdSource> parseInterstitialSources(String value, ArrayList<AdSource> list) {
        if (value != null && !value.equals("")) {
            try {
                JSONArray jSONArray = new JSONArray(value);
                ArrayList arrayList = new ArrayList();
                for (int i = 0; i < jSONArray.length(); i++) {
                    AdSource source = null;
                    String str = jSONArray.getString(i);
                    if (str.equals("a-i-h")) {
                        source = findMatchingSource(AdmobUnitIds.INTERSTITIAL, "h", list);
                    } else if (str.equals("a-i-m")) {
                        source = findMatchingSource(AdmobUnitIds.INTERSTITIAL, "m", list);
                    } else if (str.equals("a-i-r")) {
                        source = findMatchingSource(AdmobUnitIds.INTERSTITIAL, "r", list);
                    } else if (str.equals("f-i-h")) {
                        source = findMatchingSource(com.obrobex.fan.FanUnitIds.INTERSTITIAL, "h", list);
                    } else if (str.equals("f-i-r")) {
                        source = findMatchingSource(com.obrobex.fan.FanUnitIds.INTERSTITIAL, "r", list);
                    } else if (str.equals("vk")) {
                        source = findMatchingSource(com.obrobex.vk.VkUnitIds.INTERSTITIAL, "n", list);
                    }
                    if (source != null) {
                        arrayList.add(source);
                    }
                }
                list.clear();
                list.addAll(arrayList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Works the same way as parseBannerSources, but here the "a-n-*" tokens resolve to the NATIVE
     * key instead of NATIVE_BANNER.
     */
    public static ArrayList<AdSource> parseNativeSources(String value, ArrayList<AdSource> list) {
        if (value != null && !value.equals("")) {
            try {
                JSONArray jSONArray = new JSONArray(value);
                ArrayList arrayList = new ArrayList();
                for (int i = 0; i < jSONArray.length(); i++) {
                    AdSource source = null;
                    String str = jSONArray.getString(i);
                    if (str.equals("a-n-h")) {
                        source = findMatchingSource(AdmobUnitIds.NATIVE, "h", list);
                    } else if (str.equals("a-n-m")) {
                        source = findMatchingSource(AdmobUnitIds.NATIVE, "m", list);
                    } else if (str.equals("a-n-r")) {
                        source = findMatchingSource(AdmobUnitIds.NATIVE, "r", list);
                    } else if (str.equals("f-n-h")) {
                        source = findMatchingSource(com.obrobex.fan.FanUnitIds.NATIVE, "h", list);
                    } else if (str.equals("f-n-r")) {
                        source = findMatchingSource(com.obrobex.fan.FanUnitIds.NATIVE, "r", list);
                    } else if (str.equals("vk")) {
                        source = findMatchingSource(com.obrobex.vk.VkUnitIds.NATIVE, "n", list);
                    } else if (str.equals("s")) {
                        source = findMatchingSource(com.obrobex.zjad.ZjadUnitIds.NATIVE, "n", list);
                    }
                    if (source != null) {
                        arrayList.add(source);
                    }
                }
                list.clear();
                list.addAll(arrayList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Works the same way as parseBannerSources for video keys. As in the interstitial method, an
     * "s" token is ignored.
     */
    public static ArrayList<AdSource> parseVideoSources(String value, ArrayList<AdSource> list) {
        if (value != null && !value.equals("")) {
            try {
                JSONArray jSONArray = new JSONArray(value);
                ArrayList arrayList = new ArrayList();
                for (int i = 0; i < jSONArray.length(); i++) {
                    AdSource source = null;
                    String str = jSONArray.getString(i);
                    if (str.equals("a-v-h")) {
                        source = findMatchingSource(AdmobUnitIds.VIDEO, "h", list);
                    } else if (str.equals("a-v-m")) {
                        source = findMatchingSource(AdmobUnitIds.VIDEO, "m", list);
                    } else if (str.equals("a-v-r")) {
                        source = findMatchingSource(AdmobUnitIds.VIDEO, "r", list);
                    } else if (str.equals("f-v-h")) {
                        source = findMatchingSource(com.obrobex.fan.FanUnitIds.VIDEO, "h", list);
                    } else if (str.equals("f-v-r")) {
                        source = findMatchingSource(com.obrobex.fan.FanUnitIds.VIDEO, "r", list);
                    } else if (str.equals("vk")) {
                        source = findMatchingSource(com.obrobex.vk.VkUnitIds.VIDEO, "n", list);
                    }
                    if (source != null) {
                        arrayList.add(source);
                    }
                }
                list.clear();
                list.addAll(arrayList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Returns the first source whose key equals sourceId, or null if none matches. An empty level
     * matches only a source with an empty level. A non-empty level matches an equal level or the
     * level "n". Neither list nor any key may be null.
     */
    public static AdSource findMatchingSource(String sourceId, String level, ArrayList<AdSource> list) {
        // The list is scanned in order and the first match is returned. For example, with [K level
        // "n", K level "h"] and level "h", the "n" entry is returned and the exact "h" entry is
        // never reached.
        for (AdSource source : list) {
            if (source.getKey().equals(sourceId)) {
                // TextUtils.isEmpty treats null as empty, so a null level or a null source level
                // behaves the same as "".
                if (TextUtils.isEmpty(level) && TextUtils.isEmpty(source.getLevel())) {
                    return source;
                }
                // 层级为 "n" 的来源匹配任意非空的层级
                if (!TextUtils.isEmpty(level) && !TextUtils.isEmpty(source.getLevel()) && (level.equals(source.getLevel()) || "n".equals(source.getLevel()))) {
                    return source;
                }
            }
        }
        return null;
    }
}
