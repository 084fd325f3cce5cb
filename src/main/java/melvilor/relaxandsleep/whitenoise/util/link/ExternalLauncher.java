package melvilor.relaxandsleep.whitenoise.util.link;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a link (web or store page) in the app that handles it.
 */
public class ExternalLauncher {

    public static void open(Context context, String link) {
        // If no app handles the link, startActivity throws ActivityNotFoundException.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }
}
