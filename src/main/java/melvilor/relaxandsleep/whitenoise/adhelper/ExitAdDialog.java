/*
 * Bottom-anchored dialog that shows a cached ad view above a close button and calls
 * OnCloseListener only when the user closes it with that button or the back key. Both paths set
 * clickedClose before dismissing, and onDismiss checks that flag, so a dismissal from anywhere
 * else closes the dialog without the callback.
 */
package melvilor.relaxandsleep.whitenoise.adhelper;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import melvilor.relaxandsleep.whitenoise.R;
import melvilor.relaxandsleep.whitenoise.adviews.AdViewCache;
import melvilor.relaxandsleep.whitenoise.analytics.Analytics;

public class ExitAdDialog extends androidx.appcompat.app.AlertDialog implements View.OnClickListener, DialogInterface.OnDismissListener, DialogInterface.OnKeyListener {


    ViewGroup adContainer;
    TextView closeButton;
    boolean clickedClose = false;
    ExitAdDialog.OnCloseListener closeListener;

    public ExitAdDialog(Context context, ExitAdDialog.OnCloseListener closeListener) {
        super(context);
        this.closeListener = closeListener;
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_exit_dialog, null);
        // bindViews must run before bindAd, which uses the close button and ad container that
        // bindViews finds.
        bindViews(view);
        bindAd(context);
        setView(view);
        setOnKeyListener(this);
        setOnDismissListener(this);
    }

    private void bindAd(Context context) {
        closeButton.setOnClickListener(this);
        AdViewCache.getInstance().showInto(context, adContainer);
    }

    private void bindViews(@NonNull View view) {
        closeButton = view.findViewById(R.id.btn_close);
        adContainer = view.findViewById(R.id.ad_container);
    }

    @Override
    public void onClick(View v) {

        try {
            // Logging is wrapped so that an analytics failure cannot stop the dialog from closing.
            Analytics.logEvent(getContext(),"广告","退出卡片点击Tap again");
        } catch (Exception e) {
            e.printStackTrace();
        }
        clickedClose = true;
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // After the first dismissal the dialog no longer notifies, even if it is shown again.
        setOnDismissListener(null);
        if (clickedClose) {
            if (closeListener != null) {
                closeListener.onClose();
            }
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }

        if (event.getAction() == KeyEvent.ACTION_UP) {
            clickedClose = true;
            dialog.dismiss();
        }

        // Every back event is consumed, so the default cancel never runs; the dialog dismisses
        // only on key up, after marking the close.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {

            Window window = getWindow();

            if (window != null) {
                // Full width and bottom gravity with a transparent window background, applied each
                // time the dialog starts.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setGravity(Gravity.BOTTOM | Gravity.CENTER);
                window.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.color.transparent));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public interface OnCloseListener {
        void onClose();
    }
}
