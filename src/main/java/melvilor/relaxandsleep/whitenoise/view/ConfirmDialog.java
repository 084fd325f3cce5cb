/*
 * Asks a yes-or-no question in an AlertDialog whose texts are kept in the fragment's arguments. It
 * reports the tapped button to a listener held in a plain field. Callers use newInstance, then
 * showDialog, which fills the arguments before showing.
 */
package melvilor.relaxandsleep.whitenoise.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * A question with a confirm and a cancel button; the listener hears which one was tapped.
 */
public class ConfirmDialog extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_CONFIRM = "confirm";
    private static final String ARG_CANCEL = "cancel";

    public interface ConfirmListener {
        void onCancel();

        void onConfirm();
    }

    private ConfirmListener listener;

    /**
     * The listener may be null; then both buttons only dismiss.
     */
    public static ConfirmDialog newInstance(ConfirmListener listener) {
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.listener = listener;
        return dialog;
    }

    public void showDialog(FragmentManager manager, String title, String confirmText, String cancelText) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CONFIRM, confirmText);
        args.putString(ARG_CANCEL, cancelText);
        // Arguments must be set before show(). onCreateDialog reads them through requireArguments,
        // which throws if the dialog is shown without them.
        setArguments(args);
        // The fragment tag is fixed, so every confirm dialog in one manager carries the same tag.
        show(manager, "ConfirmDialog");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // The listener is not kept when the screen is recreated; the buttons then only close.
        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getString(ARG_TITLE))
                .setPositiveButton(args.getString(ARG_CONFIRM), (dialog, which) -> {
                    // AlertDialog buttons dismiss the dialog after their callback runs, so neither
                    // listener method has to close it.
                    if (listener != null) {
                        listener.onConfirm();
                    }
                })
                .setNegativeButton(args.getString(ARG_CANCEL), (dialog, which) -> {
                    if (listener != null) {
                        listener.onCancel();
                    }
                })
                .create();
    }
}
