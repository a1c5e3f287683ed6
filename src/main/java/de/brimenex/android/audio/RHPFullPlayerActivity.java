/*
 * Full-screen player activity that ties the shared player screen to this app's media browser
 * service and application id.
 */
package de.brimenex.android.audio;

import com.obnomex.audio.gui.FullPlayerActivity;
import com.obnomex.audio.media.BaseMediaBrowserService;

public class RHPFullPlayerActivity extends FullPlayerActivity {
	@Override
	protected Class<? extends BaseMediaBrowserService> getBrowserServiceClass() {
		return RHPMediaBrowserService.class;

	}

	@Override
	protected String getApplicationId() {
		return "de.brimenex.android";
	}

}
