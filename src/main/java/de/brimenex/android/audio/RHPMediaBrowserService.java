/*
 * Media browser service that plugs this app's parts into the base P4P service: the analytics time
 * tracker, the full player activity, the receiver for dismissed notifications and the application
 * id.
 */
package de.brimenex.android.audio;

import android.app.Activity;
import android.content.BroadcastReceiver;

import androidx.annotation.NonNull;

import com.obnomex.audio.content.P4PMediaBrowserService;
import com.obnomex.audio.content.tracking.AudioTimeTracker;
import com.obnomex.audio.media.BaseMediaBrowserService;

public class RHPMediaBrowserService extends P4PMediaBrowserService {
	@Override
	public AudioTimeTracker createTimeTracker(@NonNull BaseMediaBrowserService browserService)
	{
		// Returns a new tracker on each call, bound to the given service, so every event passes
		// through the GA hooks.
		return new RHPAudioTimeTracker(browserService);
	}

	@Override
	public Class<? extends Activity> getMainActivityClass()
	{
		return RHPFullPlayerActivity.class;
	}

	@Override
	public Class<? extends BroadcastReceiver> getNotificationDissmisedReceiver() {
		return RHPNotificationDismissedReceiver.class;
	}

	@Override
	protected String getApplicationId() {
		String applicationId =  "de.brimenex.android";
		return applicationId;
	}

	@Override
	protected boolean supportsDownload()
	{
		// Download support is turned off for this service.
		return false;
	}
}
