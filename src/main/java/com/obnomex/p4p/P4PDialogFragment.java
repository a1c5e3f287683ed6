package com.obnomex.p4p;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obnomex.p4p.compat.P4PDialogFragmentBase;

public class P4PDialogFragment extends P4PDialogFragmentBase {

    private View.OnClickListener dismissListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    /**
     * Configure button click listener
     */
    public void addDismissBtn(View diagView, int btnRes) {
        // A missing button or null view is ignored silently.
        try {
            diagView.findViewById(btnRes).setOnClickListener(dismissListener);
        } catch (Throwable t) {
        }
    }

    public boolean canHandleUIEvent() {
        // False while paused or during removal, so UI events arriving then can be ignored.
        return isResumed() && !isRemoving();
    }


    public P4PActivity getP4PActivity() {
        return (P4PActivity) getActivity();
    }

    public void hideKeyboard(View focusView) {
        // Fails silently when the fragment is detached or the view has no window.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // hide kbords
            imm.hideSoftInputFromWindow(focusView.getApplicationWindowToken(), 0);
        } catch (Throwable t) {
        }
    }

    public void runOnUiThread(Runnable r) {
        // Throws when the fragment is not attached, because getActivity is then null.
        getActivity().runOnUiThread(r);
    }

    /**
     * @return true if a: found and b: visibility changed, false c: not found
     */
    public final boolean viewGONE(View parentView, int id) {
        // Returns false for a missing id rather than throwing; true even when the view already had
        // this visibility.
        View v = parentView.findViewById(id);
        if (v != null) {
            v.setVisibility(View.GONE);
            return true;
        } else
            return false;
    }

    /**
     * @return true if a: found and b: visibility changed, false c: not found
     */
    public final boolean viewINVISIBLE(View parentView, int id) {
        View v = parentView.findViewById(id);
        if (v != null) {
            v.setVisibility(View.INVISIBLE);
            return true;
        } else
            return false;
    }

    /**
     * @return true if a: found and b: visibility changed, false c: not found
     */
    public final boolean viewVISIBLE(View parentView, int id) {
        View v = parentView.findViewById(id);
        if (v != null) {
            v.setVisibility(View.VISIBLE);
            return true;
        } else
            return false;
    }

}
