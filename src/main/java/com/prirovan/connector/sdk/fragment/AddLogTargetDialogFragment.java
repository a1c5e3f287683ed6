/*
 * A dialog where the user picks a log type, a level and an enabled flag, and the choice is handed
 * to a registered listener as a new C1LogTarget. onCreateView inflates the layout, binds the
 * views, wires both buttons and makes the dialog non-cancelable, in that order. The spinner texts
 * are turned into enum constants by name. The listener has to be set before the add button is
 * pressed, or the choice is dropped while the dialog still closes.
 */
package com.prirovan.connector.sdk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.prirovan.connector.sdk.R;
import com.prirovan.connector.sdk.model.C1LogTarget;

public class AddLogTargetDialogFragment extends DialogFragment {

    private Switch enabledSwitch;
    private Spinner typeSpinner;
    private Spinner levelSpinner;
    private Button abortButton;
    private Button addButton;

    private OnAddC1LogTargetListener addCallback;

    private void bindViews(View view) {
        enabledSwitch = (Switch) view.findViewById(R.id.add_log_target_switch);
        typeSpinner = (Spinner) view.findViewById(R.id.add_log_target_type_spinner);
        levelSpinner = (Spinner) view.findViewById(R.id.add_log_target_level_spinner);
        abortButton = (Button) view.findViewById(R.id.add_log_target_abort);
        addButton = (Button) view.findViewById(R.id.add_log_target_add);
    }

    private void init() {

        // Uses getDialog, so this relies on DialogFragment having built the dialog before
        // onCreateView runs.
        getDialog().setTitle(R.string.add_log_target_title);

        abortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener the dialog still closes and the chosen values are discarded.
                if (addCallback != null) {
                    C1LogTarget.C1LogType type = C1LogTarget.C1LogType
                            .valueOf(typeSpinner.getSelectedItem().toString());
                    C1LogTarget.C1LogLevel level = C1LogTarget.C1LogLevel
                            .valueOf(levelSpinner.getSelectedItem().toString());
                    addCallback.addC1LogTarget(new C1LogTarget(level, type,
                            enabledSwitch.isChecked()));
                }
                dismiss();
            }
        });
    }

    public void initDialogBehaviour() {
        // Back presses and taps outside cannot close the dialog, so only the abort and add buttons
        // end it.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate because it must be in place before the dialog is created.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.sdk_dialogFragment);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_fragment_add_log_target, container, false);

        bindViews(view);
        init();
        initDialogBehaviour();

        return view;
    }
    
    public void setOnAddC1LogTargetListener(OnAddC1LogTargetListener listener) {
        this.addCallback = listener;
    }

    public interface OnAddC1LogTargetListener {
        void addC1LogTarget(C1LogTarget target);
    }
}
