package com.obnomex.html;

import com.obnomex.p4p.bookmarks.Bookmark;
import com.obnomex.p4p.bookmarks.BookmarksManager;

import java.io.File;

/**
 * Base of the custom bookmark type the HTML reader registers with the BookmarksManager
 * (HtmlReader.Initializer.setHtmlBookmarkClass). Its files start with the type char ','.
 * A concrete class needs a public (File, BookmarksManager) constructor, which the manager calls
 * by reflection when it loads the bookmark files.
 */
public abstract class HtmlBookmark extends Bookmark {

    /**
     * Type char at the start of this type's bookmark files; changing it changes which saved files
     * are read as this type.
     */
    public static final char HTML_BOOKMARK_TYPE = ',';

    public HtmlBookmark(File file, BookmarksManager manager) {
        super(file, manager);
    }

    @Override
    public char getType() {
        return HTML_BOOKMARK_TYPE;
    }

    @Override
    public String getFileName() {
        // Bare file name, without the directory.
        return mFile.getName();
    }
}
