package com.obnomex.audio.content.tracking;

import com.obnomex.analytics.P4PLifeTracker;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.audio.media.PlayableItem;
import com.obnomex.p4p.model.PdfDocument;

public class P4PLifeAudioTimeTracker extends AudioTimeTracker {

    public P4PLifeAudioTimeTracker(BaseMediaBrowserService mediaBrowserService) {
        super(mediaBrowserService);
    }

    /**
     * Returns the id of the item.
     * E.g. when tracking issues, the parent id would be the issue id.
     * Can be used by custom solution
     * @param item to get parentId from
     * @return the id of the parent from which playableItem was started or -1
     */
    @Override
    public int getParentId(PlayableItem item) {
        if (item != null) {
            Object parent = item.getParent();
            if (parent instanceof PdfDocument) {
                // Only PdfDocument parents yield an id; any other parent type gives -1.
                return ((PdfDocument)parent).getId();
            }
        }
        return -1;
    }

    @Override
    protected int getParentType(PlayableItem item) {
        if (item != null) {
            Object parent = item.getParent();
            if (parent instanceof PdfDocument) {
                PdfDocument doc = (PdfDocument)parent;
                // PDF maps to 0 and HTML to 1; a document that is neither, or a non-document
                // parent, gives -1.
                if (doc.isTypePdf()) {
                    return 0;
                } else if (doc.isTypeHtml()) {
                    return 1;
                }
            }
        }
        return -1;
    }

    @Override
    protected void onStartListening(PlayableItem item, long position, int reason) {
        if (item == null) {
            return;
        }
        // The tracker may be absent, in which case the event is dropped.
        if(P4PLifeTracker.get() != null) {
            P4PLifeTracker.get().trackEvent("start_tts", getItemId(item), getParentId(item), getParentType(item), getTitle(item), getRessort(item), isDownloaded(item), getDuration(item), position, reason);
        }
    }

    @Override
    protected void onStopListening(PlayableItem item, long time, int reason) {
        if (item == null) {
            return;
        }
        if (P4PLifeTracker.get() != null) {
            // time here is the accumulated listening time in millis, from stopPlayback or when
            // startPlayback switches items.
            P4PLifeTracker.get().trackEvent("stop_tts", getItemId(item), getParentId(item), getParentType(item), getTitle(item), getRessort(item), isDownloaded(item), getDuration(item), time, reason);
        }
    }
}
