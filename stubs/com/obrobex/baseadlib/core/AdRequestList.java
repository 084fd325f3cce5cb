// Stand-in for the ad mediation library's request list: the ordered ad sources of one request
// plus the listener that gets its results.
package com.obrobex.baseadlib.core;

import com.obrobex.baseadlib.core.listener.AdListener;
import com.obrobex.baseadlib.model.AdSource;

import java.util.ArrayList;

public class AdRequestList extends ArrayList<AdSource> {
    private AdListener listener;

    public AdRequestList() {
    }

    public AdRequestList(AdListener listener) {
        this.listener = listener;
    }

    /** A null listener detaches the caller: results still pending are then dropped. */
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public AdListener getListener() {
        return listener;
    }
}
