/*
 * Runnable that scrolls the login fragment's boarding scroll view so the forgot-password button is
 * brought on screen, jumping there at once because of the true flag.
 */
package de.brimenex.android;

import android.graphics.Rect;

class LoginScrollToForgotListener implements Runnable {

	final LoginFragment fragment;

	LoginScrollToForgotListener( LoginFragment _loginFragment) {
		fragment = _loginFragment;
	}
	@Override
	public void run() {
		Rect rect = new Rect(fragment.mForgotPasswordBtn.getLeft(), fragment.mForgotPasswordBtn.getTop(), fragment.mForgotPasswordBtn.getRight(), fragment.mForgotPasswordBtn.getBottom());
		fragment.mBoardingScrollView.requestChildRectangleOnScreen(fragment.mForgotPasswordBtn, rect, true);
	}
}
