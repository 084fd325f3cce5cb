// Stand-in for the ad mediation library's show callback: tells whether an ad was shown.
package com.obrobex.baseadlib.core.listener;

public interface ShowResultListener {
    void onShowResult(boolean success);
}
