/*
 * Holds one document's bookmarks in memory, identified by group, issue and release date, in three
 * views: a list of basic and screen-cut bookmarks, a per-type list map, and the set of bookmarked
 * page indexes. The put methods pass file writing to BookmarksManager and update the views only
 * when the manager returns a bookmark. Removals delete files through the manager and drop entries
 * from the views.
 */
package com.obnomex.p4p.bookmarks;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DocBookmarks {


    //-----------------------vars-----------------------------


    HashSet<Integer> bookmarkedPages;
    /**
     * Newest first when filled through addBookmark, but the put methods append at the end.
     */
    LinkedList<Bookmark> bookmarks;
    /**
     * Holds one list per type known when the constructor ran; getBookmarksByType returns null for
     * any other type.
     */
    Hashtable<Character, LinkedList<Bookmark>> bookmarksByType;
    BookmarksManager manager;

    /**
     * Used to build file names for new bookmarks, so releaseDate must be non-null before any put
     * method is called.
     */
    int groupId;
    int issueId;
    Date releaseDate;


    //-----------------------ctor-----------------------------


    public DocBookmarks(BookmarksManager mgr, int groupId, int issueId, Date releaseDate) {
        bookmarks = new LinkedList<Bookmark>();

        bookmarksByType = new Hashtable<Character, LinkedList<Bookmark>>();

        bookmarkedPages = new HashSet<Integer>();

        this.manager = mgr;
        this.groupId = groupId;
        this.issueId = issueId;
        this.releaseDate = releaseDate;

        char[] supportedTypes = BookmarksManager.getSupportedBookmarkTypes();

        for (int i = 0; i < supportedTypes.length; i++) {
            bookmarksByType.put(supportedTypes[i], new LinkedList<Bookmark>());
        }
    }


    //-----------------------methods--------------------------


    public void addBookmark(Bookmark bookmark) {

        // Screen cuts are listed but never mark their page as bookmarked.
        if (!bookmark.isScreenCut()) {
            bookmarkedPages.add(bookmark.getPageIdx());
        }

        bookmarks.add(0, bookmark);

        manager.save();
    }


    public Bookmark getBookmarkById(char type, int id) {
        List<Bookmark> bookmarksForType = getBookmarksByType(type);

        if (bookmarksForType == null) {
            return null;
        }

        // Searches only the per-type list, so bookmarks added through addBookmark or
        // putBookmark(Bitmap, int) are not found here.
        for (Bookmark b : bookmarksForType) {
            if (b.getId() == id) {
                return b;
            }
        }

        return null;
    }


    public List<Bookmark> getBookmarks() {
        return bookmarks;
    }


    public List<Bookmark> getBookmarksByType(char type) {
        return bookmarksByType.get(type);
    }


    public List<Bookmark> getBookmarksForPage(int pageIdx) {
        List<Bookmark> result = new ArrayList<Bookmark>();

        for (Bookmark b : bookmarks) {
            if (b.getPageIdx() == pageIdx) {
                result.add(b);
            }
        }

        // Returns null rather than an empty list when no bookmark is on the page.
        return result.isEmpty() ? null : result;
    }


    public int getGroupId() {
        return groupId;
    }


    public int getIssueId() {

        return issueId;
    }


    public Date getReleaseDate() {
        return releaseDate;
    }


    public boolean hasBookmark(char type, int id) {
        return getBookmarkById(type, id) != null;
    }


    public Bookmark putBookmark(Bitmap bmp, int pageIdx) {
        Bookmark result = manager.putBookmark(bmp, groupId, issueId, releaseDate.getTime(), pageIdx);

        // A null result means the manager failed to write the file, and the views stay unchanged.
        if (result != null) {
            bookmarkedPages.add(pageIdx);
            bookmarks.add(result);

            manager.save();
        }

        return result;
    }


    public Bookmark putScreenCutBookmark(Bitmap bmp, int pageIdx) {
        Bookmark result = manager.putScreenCut(bmp, groupId, issueId, releaseDate.getTime(), pageIdx);

        if (result != null) {
            bookmarks.add(result);

            manager.save();
        }

        return result;
    }


    public void putBookmark(Bookmark bookmark, int customId, int pageIdx) {
        manager.putCustomBookmark(bookmark, customId, groupId, issueId, releaseDate.getTime(), pageIdx);

        // Throws NullPointerException if the type was registered after this object was built; it
        // runs even when the file save failed.
        bookmarksByType.get(bookmark.getType()).add(bookmark);
    }


    public void removeBookmark(int pageIdx) {
        // The page mark is cleared, but screen cuts on that page keep their files and stay in the
        // list.
        bookmarkedPages.remove(pageIdx);

        Iterator<Bookmark> iter = bookmarks.iterator();

        Bookmark b;
        while (iter.hasNext()) {
            b = iter.next();

            if (b.getPageIdx() == pageIdx && !b.isScreenCut()) {
                manager.removeBookmark(b);
                iter.remove();
            }
        }

        manager.save();
    }


    public void removeBookmark(Bookmark bookmark) {

        // Deletes the file, then removes the bookmark from both the flat list and the per-type
        // list.
        removeFromManager(bookmark);

        bookmarks.remove(bookmark);

        (bookmarksByType.get(bookmark.getType())).remove(bookmark);
    }


    public void removeFromManager(Bookmark bookmark) {
        // Deletes only the file; this object's lists are unchanged.
        manager.removeBookmark(bookmark);
        manager.save();
    }


    public boolean hasBookmark(int pageIdx) {
        return bookmarkedPages.contains(pageIdx);
    }
}
