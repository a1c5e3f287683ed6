/*
 * Callback reporting whether theme creation succeeded and whether the themes changed.
 */
package de.brimenex.android.xmlfeatures;

public interface CreateNewThemeMonitorListener {
	void createThemeFinished(boolean success, boolean themesChanged);
}
