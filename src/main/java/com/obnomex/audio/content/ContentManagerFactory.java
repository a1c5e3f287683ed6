/*
 * Abstract factory whose subclasses build the ContentManager and ContentDownloadManager for a
 * Context.
 */
package com.obnomex.audio.content;

import android.content.Context;

public abstract class ContentManagerFactory {
    public abstract ContentManager createContentManagerInstance(Context ctx);
    public abstract ContentDownloadManager createContentDownloadManagerInstance (Context ctx);
}
