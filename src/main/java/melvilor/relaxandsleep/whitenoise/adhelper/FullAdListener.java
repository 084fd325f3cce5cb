/*
 * Callbacks AdManager invokes when full-screen ads load, reward and close.
 */
package melvilor.relaxandsleep.whitenoise.adhelper;

public interface FullAdListener {

    void onAdLoaded();

    void onRewarded();

    void onAdClosed();
}
