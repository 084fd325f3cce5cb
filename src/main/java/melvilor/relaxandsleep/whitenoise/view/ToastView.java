/*
 * Creates the Toast in make() and keeps it, so setGravity must be called before show() to affect
 * where it appears.
 */
package melvilor.relaxandsleep.whitenoise.view;

import android.content.Context;
import android.widget.Toast;

/**
 * A toast that can be placed before it is shown.
 */
public class ToastView {

    private final Toast toast;

    private ToastView(Toast toast) {
        this.toast = toast;
    }

    public static ToastView make(Context context, String text, int duration) {
        return new ToastView(Toast.makeText(context, text, duration));
    }

    public void setGravity(int gravity, int xOffset, int yOffset) {
        toast.setGravity(gravity, xOffset, yOffset);
    }

    public void show() {
        toast.show();
    }
}
