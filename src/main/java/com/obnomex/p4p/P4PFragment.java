package com.obnomex.p4p;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.obnomex.p4p.model.PdfDocument;

/**
 * Base of the app's screens shown inside a {@link P4PActivity}. The issue update pop-up of the
 * activity can be routed to a fragment: its choice then comes back to
 * {@link #issueUpdatePopupOnUpdate} or {@link #issueUpdatePopupOnOpen} of this fragment.
 */
public class P4PFragment extends Fragment {

    public P4PActivity getP4PActivity() {
        Activity a = getActivity();
        // Null while detached or when hosted by another activity. The methods below then do
        // nothing.
        return a instanceof P4PActivity ? (P4PActivity) a : null;
    }

    /**
     * Offers to update an already downloaded issue (or downloads it again when its files are not
     * complete).
     *
     * @return true if the pop-up is shown
     */
    protected boolean issueUpdatePopupShow(PdfDocument doc, Object optData) {
        P4PActivity activity = getP4PActivity();
        // Without a P4PActivity there is nowhere to show the pop-up, so it is reported as not
        // shown.
        if (activity == null)
            return false;
        return activity.issueUpdatePopupShow(this, doc, optData);
    }

    /**
     * The user chose to update the issue.
     */
    protected void issueUpdatePopupOnUpdate(PdfDocument doc, Object optData) {
        P4PActivity activity = getP4PActivity();
        if (activity != null)
            activity.issueUpdatePopupOnUpdate(doc, optData);
    }

    /**
     * The user chose to open the issue as it is.
     */
    protected void issueUpdatePopupOnOpen(PdfDocument doc, Object optData) {
        P4PActivity activity = getP4PActivity();
        if (activity != null)
            activity.issueUpdatePopupOnOpen(doc, optData);
    }

    public void hideKeyboard(View focusView) {
        // Any failure (no context, a null view, no input service) is ignored, so a call never
        // throws.
        try {
            InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusView.getApplicationWindowToken(), 0);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Runs r on the UI thread of the activity; does nothing while the fragment is not attached.
     */
    public void runOnUiThread(Runnable r) {
        Activity a = getActivity();
        if (a != null)
            a.runOnUiThread(r);
    }
}
