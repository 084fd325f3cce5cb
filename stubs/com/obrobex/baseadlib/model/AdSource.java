// Stand-in for the ad mediation library's ad source: one network/format key, its price level tag
// ("h", "m", "r" or "n") and its parameters.
package com.obrobex.baseadlib.model;

public class AdSource {
    private final String key;
    private final String level;
    private final AdParams params;

    public AdSource(String key, String level, AdParams params) {
        this.key = key;
        this.level = level;
        this.params = params;
    }

    public String getKey() {
        return key;
    }

    public String getLevel() {
        return level;
    }
}
