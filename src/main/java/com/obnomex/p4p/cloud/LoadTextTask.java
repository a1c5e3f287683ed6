package com.obnomex.p4p.cloud;

import com.obnomex.events.EV;
import com.obnomex.util.TextUtils;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Loads the text of a text bookmark from its file into the bookmark (weakly held) and then posts
 * {@link CloudBookmark#EV_CLOUD_BOOKMARK_CONTENT_UPDATED} with the bookmark, so whoever got no
 * text from {@link CloudBookmark#getText()} can ask again.
 */
public class LoadTextTask implements Runnable {

    protected final CloudBookmark mBookmark;
    protected final File mFile;

    public LoadTextTask(CloudBookmark bookmark, File file) {
        mBookmark = bookmark;
        mFile = file;
    }

    /**
     * @return the text of the file, or null when it cannot be read
     */
    protected String load() {
        // A missing file is no error. The result is null and run() posts no event.
        if (mFile == null || !mFile.exists())
            return null;
        try {
            String text = TextUtils.loadTextFile(mFile);
            // The bookmark holds the text only weakly. The garbage collector may drop it, and it
            // is loaded again on the next request.
            if (text != null)
                mBookmark.mTextRef = new WeakReference<String>(text);
            return text;
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public void run() {
        // The event is posted only once text was loaded, so listeners are not woken for nothing.
        if (load() != null)
            EV.post(CloudBookmark.EV_CLOUD_BOOKMARK_CONTENT_UPDATED, mBookmark);
    }
}
