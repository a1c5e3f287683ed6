/*
 * Audio time tracker that adds analytics events on top of the base tracker. Each playback hook
 * calls the superclass and then sends a GA event whose parameters buildEventParams assembles from
 * the item, its queue position and, for items from a PDF document, the paper details. The queued
 * media ids are copied from the player when an item is added to the playlist and when listening
 * starts; an empty copy at start marks the start of a playlist.
 */
package de.brimenex.android.audio;

import com.google.android.exoplayer2.MediaItem;
import com.obnomex.audio.content.tracking.P4PLifeAudioTimeTracker;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.audio.media.PlayableItem;
import com.obnomex.p4p.model.PdfDocument;

import de.brimenex.android.GA;
import de.brimenex.android.tracking.GA_CONSTS;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

public class RHPAudioTimeTracker extends P4PLifeAudioTimeTracker {


	/**
	 * Snapshot of the player's queued media ids in queue order; the insertion order gives each id
	 * its position, and a repeated id is kept once.
	 */
	private LinkedHashSet<String> queuedMediaIds = new LinkedHashSet<>();

	public RHPAudioTimeTracker(BaseMediaBrowserService service) {
		super(service);
	}

	/**
	 * Builds the string parameters for one event and only reads queuedMediaIds, never changing it.
	 */
	private Map<String,String> buildEventParams(PlayableItem item){

		HashMap<String,String> ret = new HashMap<String,String>();

		//Set audio content parameters
		ret.put("contentGroup",getTitle(item));
		ret.put("contentId",getItemId(item)!=null?getItemId(item):"");
		ret.put("contentType","audio");
		ret.put("tts_article_duration",String.valueOf(getDuration(item)));
		ret.put("tts_article_time",String.valueOf(getPosition(item)));

		//Find the item's 1-based position in the queue
		int taskNumber  = 0;
		if(queuedMediaIds.contains(item.getGuid())) {

			Iterator<String> iterator = queuedMediaIds.iterator();
			taskNumber = 1;
			while (iterator.hasNext())	{

				String mediaId = iterator.next();
				if(mediaId.equals(item.getGuid()))
					break;
				else
					taskNumber++;
			}
		} else
			taskNumber = 1;

		ret.put("tts_article_number", String.valueOf(taskNumber));



		if(item.getReleaseDate()!=null)
			ret.put("publishDate",GA_CONSTS.SDF.format(item.getReleaseDate()));

		//Set PdfDocument dependent parameters
		if(item.getParent() instanceof PdfDocument) {
			PdfDocument pdfDocument = (PdfDocument) item.getParent();
			ret.put("paper_version",pdfDocument.isTypePdf()?"pdf":"html");
			ret.put("paper_edition",pdfDocument.getGroup().getName());
			ret.put("paper_name",pdfDocument.getName());
		}

		return ret;
	}

	@Override
	public void addToPlaylist(PlayableItem item)
	{
		// The snapshot is only added to here, not cleared, so ids from an earlier queue stay until
		// the next listening start refreshes it.
		if (BaseMediaBrowserService.getPlayer()!=null && BaseMediaBrowserService.getPlayer().getQueuedItems()!=null)
		{
			for(MediaItem mi:BaseMediaBrowserService.getPlayer().getQueuedItems()) {
				queuedMediaIds.add(mi.mediaId);
			}
		}

		super.addToPlaylist(item);
		// The event is sent only for items already played into; an item added at position 0 sends
		// nothing.
		if (item != null && getPosition(item) > 0)
		{
			GA.trackEvent("tts_add_to playlist",buildEventParams(item));

		}

	}

	@Override
	public void endPlaylist()
	{
		// Sends the end event without any parameters.
		GA.trackEvent("tts_playlist_end",null);
	}

	@Override
	protected void onStartListening(PlayableItem item, long duration, int reason)
	{
		if (item == null)
			return;

		super.onStartListening(item, duration, reason);
		GA.trackEvent("tts_start",buildEventParams(item));

		// Checked before the refresh below: an empty snapshot, as on the first start, marks a
		// playlist start, so both events go out.
		if(queuedMediaIds.size()==0){
			GA.trackEvent("tts_playlist_start",buildEventParams(item));
		}
		// Refilled from the current queue so queue numbers in later events match it.
		queuedMediaIds.clear();
		for(MediaItem mi:BaseMediaBrowserService.getPlayer().getQueuedItems()) {
			queuedMediaIds.add(mi.mediaId);
		}
	}

	@Override
	protected void onStopListening(PlayableItem item, long duration, int reason)
	{
		if (item == null)
			return;
		super.onStopListening(item, duration, reason);

		// Reason 0 sends tts_end, and 1 or 2 send tts_stopped; any other reason sends nothing.
		if(reason==0)
			GA.trackEvent("tts_end",buildEventParams(item));

		else if(reason==1 || reason==2)
			GA.trackEvent("tts_stopped",buildEventParams(item));
	}

	@Override
	public void pausePlayback(PlayableItem item)
	{
		super.pausePlayback(item);
		// Like resume, this only reports items with a position above zero.
		if (item!=null && getPosition(item)>0)
			GA.trackEvent("tts_paused",buildEventParams(item));
	}

	@Override
	public void resumePlayback(PlayableItem item)
	{
		super.resumePlayback(item);
		if (item!=null && getPosition(item)>0)
			GA.trackEvent("tts_resumed",buildEventParams(item));
	}

	@Override
	public void stopPlayback(PlayableItem item, long duration, int reason)
	{
		// Adds no event of its own; stop events are sent from onStopListening.
		super.stopPlayback(item, duration, reason);
	}
}
