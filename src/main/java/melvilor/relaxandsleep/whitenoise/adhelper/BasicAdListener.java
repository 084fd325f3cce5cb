/*
 * Declares two no-argument callbacks, for an ad loading and an ad closing.
 */
package melvilor.relaxandsleep.whitenoise.adhelper;

public interface BasicAdListener {

    void onAdLoaded();
    void onAdClosed();
}
