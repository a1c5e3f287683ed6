/*
 * Adds no members of its own; the audio dialogs here extend it to share P4PDialogFragment.
 */
package com.obnomex.audio.gui;

import com.obnomex.p4p.P4PDialogFragment;

public class P4PAudioBaseDialogFragment extends P4PDialogFragment {
}
