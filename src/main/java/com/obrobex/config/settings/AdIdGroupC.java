/*
 * Holds three id strings. Each is set through a setter that keeps the given id when
 * DebugMode.isDebugEnabled is true, and otherwise stores the single id from
 * getRewardedVideoTestId.
 */
package com.obrobex.config.settings;

import com.obrobex.config.testids.DebugMode;
import com.obrobex.config.testids.TestAdUnitIds;

public class AdIdGroupC {

    private String firstId;
    private String secondId;
    private String thirdId;

    /**
     * The constructor goes through the setters, so the debug check also governs the arguments
     * passed in here.
     */
    public AdIdGroupC(String first, String second, String third) {
        this.setFirstId(first);
        this.setSecondId(second);
        this.setThirdId(third);
    }

    public String getSecondId() {
        return secondId;
    }

    public String getThirdId() {
        return thirdId;
    }

    public String getFirstId() {
        return firstId;
    }

    public void setSecondId(String secondId) {
        // When disabled, every field gets the same fixed id from getRewardedVideoTestId.
        if (DebugMode.isDebugEnabled()) {
            this.secondId = secondId;
        } else {
            this.secondId = TestAdUnitIds.getRewardedVideoTestId();
        }
    }

    public void setThirdId(String thirdId) {
        if (DebugMode.isDebugEnabled()) {
            this.thirdId = thirdId;
        } else {
            this.thirdId = TestAdUnitIds.getRewardedVideoTestId();
        }
    }

    public void setFirstId(String firstId) {

        if (DebugMode.isDebugEnabled()) {
            this.firstId = firstId;
        } else {
            this.firstId = TestAdUnitIds.getRewardedVideoTestId();
        }
    }

}
