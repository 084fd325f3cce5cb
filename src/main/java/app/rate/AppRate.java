package app.rate;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.dalrarix.lib.R;

import app.rate.config.RateConfig;
import app.rate.callback.RateCallback;

public class AppRate {
    RateConfig config = new RateConfig();
    /**
     * A static default that is copied into each config when AppRate is constructed. Changing it
     * later does not affect AppRate objects that already exist.
     */
    public static String storePackage = "com.android.vending";

    public AppRate(Context context, boolean showReview, boolean darkTheme) {
        config.rtlLanguage = isRtlLanguage(context);
        config.rtlSupported = isRtlSupported(context);
        config.showReview = showReview;
        config.darkTheme = darkTheme;
        // The store URL is always built from this app's own package name.
        config.storeUrl = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        config.storePackage = storePackage;
        config.tipText = context.getResources().getString(R.string.lib_rate_dialog_tip);
    }

    private boolean isRtlSupported(Context context) {
        return (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_SUPPORTS_RTL) == android.content.pm.ApplicationInfo.FLAG_SUPPORTS_RTL;
    }

    public void showRateDialog(Context activity, RateCallback rateCallback) {
        RateDialog dialog = new RateDialog();
        dialog.showDialog(activity, config, rateCallback);
    }

    /**
     * Compares only the language code against four RTL codes. Any failure, such as a null locale,
     * gives false.
     */
    private boolean isRtlLanguage(Context context) {
        try {
            String lang = context.getResources().getConfiguration().locale.getLanguage().toLowerCase();
            return lang.equals("ar") || lang.equals("iw") || lang.equals("fa") || lang.equals("ur");
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    /**
     * First tries the URL restricted to storePackage, when one is set. If that throws, it retries
     * with no package restriction and with FLAG_ACTIVITY_NEW_TASK, so the retry also works from a
     * non-Activity context. A failure on the retry is logged and ignored.
     */
    public static void openStore(Context activity, RateConfig config) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(config.storeUrl));
            if (!TextUtils.isEmpty(config.storePackage)) {
                intent.setPackage(config.storePackage);
            }
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(config.storeUrl));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }
}
