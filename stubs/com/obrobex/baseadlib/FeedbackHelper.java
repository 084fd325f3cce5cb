// Stand-in for the ad mediation library's feedback helper: opens the mail app on a message to the
// given address (ACTION_SENDTO mailto:), with the given text as body. The accent colour themes the
// library's own screen, which the stand-in does not have, so it is unused.
package com.obrobex.baseadlib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class FeedbackHelper {

    public static void sendFeedback(Context context, String message, int accentColor, String email) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_TEXT, message);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("FeedbackHelper", "no mail app: " + e);
        }
    }
}
