/*
 * Shows a full-screen dialog of actions for one mix: edit, save as new, delete, or close. A caller
 * builds it with newInstance to attach an ActionListener, then calls showFor with the mix and a
 * FragmentManager. Each option button hands the stored mix to the matching listener method and
 * then dismisses. The cancel and confirm buttons only dismiss.
 */
package melvilor.relaxandsleep.whitenoise.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import melvilor.relaxandsleep.whitenoise.R;
import melvilor.relaxandsleep.whitenoise.base.data.model.MixSound;

public class ActionDialogFragment extends DialogFragment {

    /**
     * Set by showFor before showing. The option buttons read this field at click time, so a later
     * showFor on an open dialog changes which mix they act on.
     */
    private MixSound sound;
    /**
     * Assigned only in newInstance and not saved in arguments. An instance made through the empty
     * constructor keeps it null, and its option buttons then just dismiss.
     */
    private ActionListener listener;

    interface ActionListener {
        void onEditMix(MixSound sound);
        void onSaveAsNewMix(MixSound sound);
        void onDeleteMix(MixSound sound);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs in onResume, after the dialog and its window are built. Both dimensions become
        // MATCH_PARENT so the dialog covers the screen.
        if (getDialog().getWindow() != null) {
            WindowManager.LayoutParams attr = getDialog().getWindow().getAttributes();
            attr.width = WindowManager.LayoutParams.MATCH_PARENT;
            attr.height = WindowManager.LayoutParams.MATCH_PARENT;
            getDialog().getWindow().setAttributes(attr);
        }
    }

    public ActionDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, 2131755234);
    }

    public static ActionDialogFragment newInstance(ActionListener actionListener) {

        ActionDialogFragment dialog = new ActionDialogFragment();
        dialog.listener = actionListener;
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void showFor(MixSound sound, FragmentManager fragmentManager, String tag) {

        this.sound = sound;
        // Skips show when the fragment is already attached, so repeated calls only swap the target
        // mix instead of adding a second dialog.
        if (!isAdded()) {
            show(fragmentManager, tag);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2131492946, container);
        // A back press can dismiss the dialog without any listener call.
        setCancelable(true);
        View cancelButton = view.findViewById(R.id.fragment_dialog_action_cancel);

        View firstOptionButton = view.findViewById(R.id.fragment_dialog_action_first_option);
        View secondOptionButton = view.findViewById(R.id.fragment_dialog_action_second_option);
        View thirdOptionButton = view.findViewById(R.id.fragment_dialog_action_third_option);

        View confirmButton = view.findViewById(R.id.fragment_dialog_action_confirm);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        firstOptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onEditMix(sound);
                }
                dismiss();
            }
        });
        secondOptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSaveAsNewMix(sound);
                }
                dismiss();
            }
        });
        thirdOptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDeleteMix(sound);
                }
                dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        return view;
    }
}
