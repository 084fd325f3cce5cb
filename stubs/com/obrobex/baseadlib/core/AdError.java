// Stand-in for the ad mediation library's load error: carries the reason a request failed.
package com.obrobex.baseadlib.core;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
