package com.obnomex.p4p.cloud;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;

/**
 * Loads the text of a text bookmark from its file and shows it in a text view, unless the view
 * has been given to another bookmark in the meantime (its tag is no longer the bookmark).
 */
public class LoadTextToViewTask extends LoadTextTask {

    protected final TextView mTextView;

    public LoadTextToViewTask(CloudBookmark bookmark, File file, TextView textView) {
        super(bookmark, file);
        mTextView = textView;
    }

    @Override
    public void run() {
        final String text = load();
        // Nothing to show. The content event of LoadTextTask.run() is not posted here either.
        if (text == null || mTextView == null)
            return;
        // Views may only be changed on the main thread, so the text is handed to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The tag is compared by identity. A view now tagged with another bookmark keeps
                // the text it shows.
                if (mTextView.getTag() == mBookmark)
                    mTextView.setText(text);
            }
        });
    }
}
