package de.brimenex.android.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Dialogs of the app, shown as fragments so they survive while the activity is paused.
 */
public class Dialogs {

    private Dialogs() {
    }

    /**
     * An alert with a title, a message and up to three buttons. Every button reports to the one
     * listener given (DialogInterface.BUTTON_POSITIVE, _NEUTRAL or _NEGATIVE); a button without a
     * name is not shown.
     */
    public static class GenericAlertDialog extends DialogFragment {

        private static final String ARG_TITLE = "title";
        private static final String ARG_MESSAGE = "message";
        private static final String ARG_POSITIVE = "positive";
        private static final String ARG_NEUTRAL = "neutral";
        private static final String ARG_NEGATIVE = "negative";

        private DialogInterface.OnClickListener listener;

        public GenericAlertDialog() {
            setArguments(new Bundle());
        }

        public static GenericAlertDialog getInstance(DialogInterface.OnClickListener listener) {
            GenericAlertDialog dialog = new GenericAlertDialog();
            dialog.listener = listener;
            // kept over a recreation of the activity, such as a rotation, and its listener with it
            dialog.setRetainInstance(true);
            return dialog;
        }

        public void setTitle(String title) {
            getArguments().putString(ARG_TITLE, title);
        }

        public void setMessage(String message) {
            getArguments().putString(ARG_MESSAGE, message);
        }

        public void setPositiveBtnName(String name) {
            getArguments().putString(ARG_POSITIVE, name);
        }

        public void setNeutralBtnName(String name) {
            getArguments().putString(ARG_NEUTRAL, name);
        }

        public void setNegativeBtnName(String name) {
            getArguments().putString(ARG_NEGATIVE, name);
        }

        public void setIsCancelable(boolean cancelable) {
            setCancelable(cancelable);
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            if (args.getString(ARG_TITLE) != null) {
                builder.setTitle(args.getString(ARG_TITLE));
            }
            if (args.getString(ARG_MESSAGE) != null) {
                builder.setMessage(args.getString(ARG_MESSAGE));
            }
            if (args.getString(ARG_POSITIVE) != null) {
                builder.setPositiveButton(args.getString(ARG_POSITIVE), listener);
            }
            if (args.getString(ARG_NEUTRAL) != null) {
                builder.setNeutralButton(args.getString(ARG_NEUTRAL), listener);
            }
            if (args.getString(ARG_NEGATIVE) != null) {
                builder.setNegativeButton(args.getString(ARG_NEGATIVE), listener);
            }
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(isCancelable());
            return dialog;
        }
    }
}
