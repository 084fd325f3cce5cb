// Stand-in for the ad mediation library's ad source: one network/format key and its price level tag
// ("h", "m", "r" or "n"). The stand-in loads from no network, so the parameters are not kept.
package com.obrobex.baseadlib.model;

public class AdSource {
    private final String key;
    private final String level;

    public AdSource(String key, String level, AdParams params) {
        this.key = key;
        this.level = level;
    }

    public String getKey() {
        return key;
    }

    public String getLevel() {
        return level;
    }
}
