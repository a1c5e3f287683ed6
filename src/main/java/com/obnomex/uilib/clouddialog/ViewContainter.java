/*
 * Base for a screen shown by NavigationViewContainer: a subclass supplies its main view and may
 * override the lifecycle and back-button hooks, which by default do nothing or return false. The
 * container sets the back-reference when the controller is pushed and clears it when it is popped,
 * and the visibility hooks act only while that reference is set.
 */
package com.obnomex.uilib.clouddialog;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

public abstract class ViewContainter {
	private NavigationViewContainer navigationController;
	private Context context;

	public ViewContainter(Context context) {
		this.context = context;
	}

	protected Context getContext() {
		return context;
	}

	public NavigationViewContainer getNavigationController() {
		return navigationController;
	}

	public void setNavigationController(NavigationViewContainer controller) {
		navigationController = controller;
	}

	public static interface ViewContainerWithAds {
		public void destroyAds();
	}

	public void viewDidAppear() {
	}

	/**
	 * Hides the view only while attached, so a popped controller's view is left unchanged.
	 */
	public void viewDidDisappear() {
		if (navigationController != null) {
			getMainView().setVisibility(View.GONE);
		}
	}

	public void viewWillAppear() {
		if (navigationController != null) {
			getMainView().setVisibility(View.VISIBLE);
		}
	}

	public void viewWillDisappear() {
	}

	public void reloadContent() {

	}

	/**
	 * Check if controller supports back button
	 */
	public boolean supportBackButtonPress() {
		// With false, the container pops this controller on back instead of calling
		// onBackButtonPressed.
		return false;
	}

	/**
	 * Execute back button press. Only called when supportBackButtonPress()
	 * returns true
	 */
	public boolean onBackButtonPressed() {
		return false;
	}

	/**
	 * Return true only if getMainView now returns a different view; the container then puts it in
	 * place of the old child.
	 */
	public boolean onConfigurationChanged(Configuration newConfig) {
		return false;
	}

	public void onDestroy() {

	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {

	}

	public void onSaveInstanceState(Bundle outState) {

	}

	/**
	 * Must return the same view until a configuration change reports a new one, because the
	 * container finds and removes children by identity.
	 */
	public abstract View getMainView();

}
