/*
 * Broadcast receiver that turns audio content sent by the media player into audio items for an
 * HTML issue. It is built from a callback and an HTML interface whose issue id goes to the base
 * receiver. On a content-received broadcast, it parses the JSON array extra, builds one item per
 * object using the interface's content resolver, and hands the list to the callback.
 */
package de.brimenex.android.audio;

import android.content.Context;
import android.content.Intent;

import com.obnomex.audio.content.P4PAudioContentReceiver;
import com.obnomex.audio.content.P4PAudioItem;

import de.brimenex.android.RHPHtmlInterface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class P4PHtmlAudioContentReceiver extends P4PAudioContentReceiver
{
	/**
	 * Held weakly so the receiver does not keep the HTML interface alive; once the interface is
	 * gone, later broadcasts are dropped.
	 */
	protected WeakReference<RHPHtmlInterface> mHtmlInterface;

	public P4PHtmlAudioContentReceiver(  P4PAudioContentReceived callback, RHPHtmlInterface htmlInterface )
	{
		super( callback, null, htmlInterface.getIssueId() );

		mHtmlInterface = new WeakReference<>( htmlInterface );

	}

	/**
	 * This is called when broadcast is received from the media player.
	 * @param context context
	 * @param intent intent from player
	 */

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Matching only the suffix accepts the action whatever package prefix it carries.
		if (intent.getAction().endsWith(".p4paudio.CONTENT_RECEIVED"))
		{
			String json = intent.getExtras().getString("p4paudio.content", null);


			if (json != null)
			{


				// Checked before parsing because every item needs the interface's content
				// resolver.
				if (mHtmlInterface == null || mHtmlInterface.get() == null  ) {
					return;
				}

				ArrayList<P4PAudioItem> res = new ArrayList<>();

				// Any Throwable from parsing, building items or the callback is caught and
				// ignored, so a bad payload just leads to no callback.
				try
				{
					JSONArray arr = new JSONArray( json );

					for ( int i = 0; i < arr.length(); i++ ) {
						// Entries that are not JSON objects are skipped instead of failing the
						// whole list.
						JSONObject obj = arr.optJSONObject(i);
						if ( obj != null ) {
							res.add( new P4PAudioItem( obj, mHtmlInterface.get().getAudioContentResolver() ) );
						}
					}

					if ( mCallback.get() != null )
						mCallback.get().onContentReceived( res );
				}
				catch ( Throwable ex )
				{

				}
			}
		}
	}

}
