// Stand-in for the ad mediation library's source parameters: the extras (layout, sizes, position
// key ...) handed to its network adapter. The stand-in loads from no network, so the unit id is
// not kept.
package com.obrobex.baseadlib.model;

import android.os.Bundle;

public class AdParams {
    private final Bundle extras = new Bundle();

    public AdParams(String id) {
    }

    public Bundle getExtras() {
        return extras;
    }
}
