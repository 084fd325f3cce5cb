/*
 * Vibrates the device for timeMillis milliseconds through the system Vibrator service. It does
 * nothing when activity is null or the service is unavailable.
 */
package melvilor.relaxandsleep.whitenoise.util;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

public class VibrationUtil {

    /**
     * @param timeMillis 震动的时间
     */
    public static void vibrate(Activity activity, long timeMillis) {
        if (activity == null) {
            return;
        }
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) vibrator.vibrate(timeMillis);
    }

}
