/*
 * Click handler for a login dialog owned by C1LoginFragment. It dismisses the dialog, then either
 * presses the fragment's boarding next button or dismisses the fragment itself. After that it
 * closes the drawer menu on smartphones, or otherwise the settings fragment.
 */
package de.brimenex.android.c1sdk;

import android.content.DialogInterface;

/**
 * Closes the dialog and either continues the boarding or closes the login UI.
 */
class C1LoginDialogListener implements DialogInterface.OnClickListener {

    final C1LoginFragment fragment;

    C1LoginDialogListener(C1LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            dialog.dismiss();
            if (fragment.mIsBoarding) {
                fragment.mBoardingNextBtn.performClick(); // advance to next boarding-page
            } else {
                fragment.dismiss();
                if (fragment.isSmartphone()) {
                    fragment.getMainActivity().closeDrawerMenu();
                } else {
                    // isAdded guards against dismissing a settings fragment that is not currently
                    // attached.
                    if (fragment.getMainActivity().getSettingsFragment().isAdded()) {
                        fragment.getMainActivity().getSettingsFragment().dismiss();
                    }
                }
            }
        } catch (Throwable err) {
            // Any failure is only printed, so the steps after it are skipped without telling the
            // user.
            err.printStackTrace();
        }
    }
}
