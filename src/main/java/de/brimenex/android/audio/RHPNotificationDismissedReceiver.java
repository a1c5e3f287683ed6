/*
 * Receiver for a dismissed player notification that points the base handler at this app's media
 * browser service and application id, the same values the full player activity uses.
 */
package de.brimenex.android.audio;

import com.obnomex.audio.NotificationDismissedReceiver;
import com.obnomex.audio.media.BaseMediaBrowserService;

public class RHPNotificationDismissedReceiver extends NotificationDismissedReceiver {
	@Override
	protected Class<? extends BaseMediaBrowserService> getBrowserServiceClass() {
		return RHPMediaBrowserService.class;
	}

	@Override
	protected String getApplicationId() {
		return "de.brimenex.android";
	}
}
