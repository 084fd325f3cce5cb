/*
 * Builds a Play Store link from the running package's name and puts it into the share_app_text
 * string. It then offers that text to any app taking a text/plain ACTION_SEND, through a titled
 * system chooser.
 */
package melvilor.relaxandsleep.whitenoise.util.share;

import android.content.Context;
import android.content.Intent;

import melvilor.relaxandsleep.whitenoise.R;

/**
 * Shares the app's store page as text.
 */
public class ShareHelper {

    public static void shareApp(Context context) {
        String link = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_app_text, link));
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_app_title)));
    }
}
