/*
 * Single callback that hands back a boolean result.
 */
package melvilor.relaxandsleep.whitenoise.adhelper;

public interface OnResultCallback {

        void onResult(boolean result);

}
