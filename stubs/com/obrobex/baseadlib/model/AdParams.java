// Stand-in for the ad mediation library's source parameters: the unit id of one ad source and the
// extras (layout, sizes, position key ...) handed to its network adapter.
package com.obrobex.baseadlib.model;

import android.os.Bundle;

public class AdParams {
    private final String id;
    private final Bundle extras = new Bundle();

    public AdParams(String id) {
        this.id = id;
    }

    public Bundle getExtras() {
        return extras;
    }
}
