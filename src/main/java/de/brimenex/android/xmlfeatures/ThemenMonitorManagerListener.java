package de.brimenex.android.xmlfeatures;

/**
 * Receives the changes of the topic monitor (Themenagent). Calls can come from a worker thread.
 * ThemenMonitorManager holds its listeners weakly, so a listener must be referenced elsewhere.
 */
public interface ThemenMonitorManagerListener {

	/**
	 * The list of themes was reloaded, or a theme was created or removed.
	 */
	void themeListUpdated();

	/**
	 * The articles of the theme are being loaded.
	 */
	void themeUpdateStarted(Theme theme);

	/**
	 * The articles of the theme changed or finished loading.
	 */
	void themeUpdated(Theme theme);
}
