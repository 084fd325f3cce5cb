package melvilor.relaxandsleep.whitenoise.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtils {

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel for positive sizes: 5 dp at
        // density 1.5 is 7.5 px, which becomes 8.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * dp to px by the screen's vertical dots per inch.
     */
    public static int dpToPxVertical(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // DENSITY_DEFAULT is 160, so at ydpi 320 10 dp becomes 20 px; this follows the real
        // vertical dpi, not the density bucket.
        return (int) (dp * metrics.ydpi / DisplayMetrics.DENSITY_DEFAULT + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * A percentage of the screen width: tallPercent in portrait, widePercent in landscape.
     */
    public static int getAdaptivePx(Context context, float tallPercent, float widePercent) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // A square screen counts as wide.
        float percent = metrics.widthPixels < metrics.heightPixels ? tallPercent : widePercent;
        // Example: width 1080 and percent 40 give 432 px.
        return (int) (metrics.widthPixels * percent / 100f);
    }
}
