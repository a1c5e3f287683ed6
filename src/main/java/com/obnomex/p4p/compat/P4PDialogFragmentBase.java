package com.obnomex.p4p.compat;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's dialog fragments.
 */
public class P4PDialogFragmentBase extends DialogFragment {
}
