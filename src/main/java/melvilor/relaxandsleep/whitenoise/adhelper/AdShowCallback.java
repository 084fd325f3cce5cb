/*
 * Receives whether an attempt to show an ad succeeded.
 */
package melvilor.relaxandsleep.whitenoise.adhelper;

public interface AdShowCallback {
    void onShowResult(boolean success);
}
