package com.obnomex.p4p.tracking;

import com.obnomex.analytics.P4PLifeTracker;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.PdfReaderActivity;

import java.lang.ref.WeakReference;

/**
 * Reports the use of the rich media of a PDF page: {@link #trackRichMedia} when a media item is
 * opened ("open_richmedia": type, document id, page number, shown in the app or outside, time in
 * seconds), {@link #trackGesture} for gestures on media items. Subclasses tell how articles are
 * described.
 */
public abstract class PdfMediaGestureTracker {

    public static final String EVENT_OPEN_RICH_MEDIA = "open_richmedia";

    /**
     * Weak so the tracker does not keep a closed reader activity alive; get() may then return
     * null.
     */
    protected final WeakReference<PdfReaderActivity> mActivity;

    public PdfMediaGestureTracker(PdfReaderActivity readerActivity) {
        mActivity = new WeakReference<PdfReaderActivity>(readerActivity);
    }

    public abstract int getArticleDocId(PdfMedia.PdfMediaItem item);

    public abstract String getArticleId(PdfMedia.PdfArticleJson articleJson);

    public abstract String getArticleRessort(PdfMedia.PdfArticleJson articleJson);

    public abstract String getArticleTitle(PdfMedia.PdfArticleJson articleJson);

    /**
     * @return the kind of issue the item belongs to, for the events
     */
    public abstract int issueType(PdfMedia.PdfMediaItem item);

    /**
     * @return 1 if the article is shown from data on the device, 0 otherwise
     */
    public abstract int isLocal(PdfMedia.PdfArticleJson articleJson);

    /**
     * Reports a gesture on a media item.
     *
     * @return true if the gesture was reported (and needs no further handling)
     */
    public abstract boolean trackGesture(PdfMedia.PdfMediaItem item, String gesture);

    /**
     * Reports that a media item was opened.
     *
     * @param inApp true if the item is shown in the app, false if it went to another app
     */
    public void trackRichMedia(PdfMedia.PdfMediaItem item, boolean inApp) {
        P4PLifeTracker tracker = P4PLifeTracker.get();
        // Nothing is reported without a tracker or an item.
        if (tracker == null || item == null)
            return;
        // Errors from the subclass getters or the tracker are caught, so reporting never breaks
        // opening the media.
        try {
            tracker.trackEvent(EVENT_OPEN_RICH_MEDIA
                    , item.getType()
                    , getArticleDocId(item)
                    , item.getPageNo()
                    , inApp ? 1 : 0
                    , System.currentTimeMillis() / 1000
                    , issueType(item));
        } catch (Throwable ignore) {
        }
    }
}
