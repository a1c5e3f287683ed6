package com.obnomex.p4p.bookmarks;

import android.graphics.Bitmap;

import java.util.Date;

/**
 * The bookmarks of a document for which bookmarks are switched off: it keeps nothing, every
 * page is unmarked and adding a bookmark gives none.
 */
public class DocBookmarksDisabled extends DocBookmarks {

    public DocBookmarksDisabled() {
        super(null, -1, -1, new Date(0));
    }

    /**
     * The add, put and remove overrides are empty or return null, so nothing is ever stored.
     * Callers must accept that no bookmark is created.
     */
    @Override
    public void addBookmark(Bookmark bookmark) {
    }

    @Override
    public Bookmark putBookmark(Bitmap bmp, int pageIdx) {
        return null;
    }

    @Override
    public Bookmark putScreenCutBookmark(Bitmap bmp, int pageIdx) {
        return null;
    }

    @Override
    public void putBookmark(Bookmark bookmark, int customId, int pageIdx) {
    }

    @Override
    public void removeBookmark(int pageIdx) {
    }

    @Override
    public void removeBookmark(Bookmark bookmark) {
    }

    @Override
    public void removeFromManager(Bookmark bookmark) {
    }

    @Override
    public boolean hasBookmark(int pageIdx) {
        return false;
    }
}
