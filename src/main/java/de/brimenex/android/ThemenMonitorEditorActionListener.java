/*
 * Editor action handler that treats the keyboard's Done action, or the IME_NULL id sent for an
 * Enter key, as a press of the new-theme dialog's confirm button.
 */
package de.brimenex.android;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class ThemenMonitorEditorActionListener implements TextView.OnEditorActionListener {

	final ThemenMonitorNewThemeDialogFragment fragment;

	ThemenMonitorEditorActionListener(ThemenMonitorNewThemeDialogFragment _fragment ) {
		fragment = _fragment;
	}
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL)
		{
			fragment.onThemenMonitorNewThemeDialogFragmentLoginConfirmButtonClicked();
		}
		// Returns true for every action, so the event counts as handled even when the confirm
		// callback was not called.
		return true;
	}
}
