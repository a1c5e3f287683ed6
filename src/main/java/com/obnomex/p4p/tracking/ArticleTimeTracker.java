package com.obnomex.p4p.tracking;

import com.obnomex.analytics.P4PLifeTracker;

/**
 * Measures how long an article is read. The reader calls {@link #startReading(int, int)} when an
 * article comes on screen and {@link #finishReading()} when it leaves; {@link #stopReading()} then
 * reports the reading ("open_article": article id, document id, ressort, title, start time in
 * seconds, reading time in milliseconds). Subclasses tell where the article data comes from.
 */
public abstract class ArticleTimeTracker {

    public static final String EVENT_OPEN_ARTICLE = "open_article";

    /** Position of the article being read, -1 when none. */
    protected int mTrackedArticleIdx = -1;
    /** When the reading started (milliseconds). */
    protected long mTrackedArticleStartReadTime = 0;
    /** Page number of the article being read, -1 when unknown. */
    protected int mTrackedPageNo = -1;

    public abstract int getArticleDocId(int articlePos);

    public abstract String getArticleId(int articlePos);

    public abstract String getArticleRessort(int articlePos);

    public abstract String getArticleTitle(int articlePos);

    public boolean isReading() {
        return mTrackedArticleIdx >= 0;
    }

    public int getPageNo() {
        return mTrackedPageNo;
    }

    /**
     * The article at articlePos (on page pageNo) is now read; the reading of the previous one ends.
     */
    public void startReading(int articlePos, int pageNo) {
        // The previous article is reported first, so its time ends where this one starts.
        finishReading();
        mTrackedArticleIdx = articlePos;
        mTrackedPageNo = pageNo;
        mTrackedArticleStartReadTime = System.currentTimeMillis();
    }

    /**
     * Ends the current reading, if any, and reports it.
     */
    public void finishReading() {
        // Without a current article nothing is reported, so repeated calls report a reading once.
        if (!isReading())
            return;
        try {
            stopReading();
        } finally {
            mTrackedArticleIdx = -1;
            mTrackedPageNo = -1;
            mTrackedArticleStartReadTime = 0;
        }
    }

    /**
     * Reports the reading of the current article (called by {@link #finishReading()} while an
     * article is read).
     */
    public void stopReading() {
        // Without a tracker nothing is sent; finishReading still resets the state.
        P4PLifeTracker tracker = P4PLifeTracker.get();
        if (tracker == null)
            return;
        String ressort = getArticleRessort(mTrackedArticleIdx);
        tracker.trackEvent(EVENT_OPEN_ARTICLE
                , getArticleId(mTrackedArticleIdx)
                , getArticleDocId(mTrackedArticleIdx)
                , ressort != null ? ressort.toUpperCase() : ""
                , getArticleTitle(mTrackedArticleIdx)
                , mTrackedArticleStartReadTime / 1000
                , String.valueOf(System.currentTimeMillis() - mTrackedArticleStartReadTime)
                , 0);
    }
}
