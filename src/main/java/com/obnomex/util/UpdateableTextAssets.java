package com.obnomex.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Properties;

/**
 * Text assets that the server can update: each asset has a name (e.g. "impressum.html"), a text,
 * the server's modification date of that text and optionally the language it is in. Updated texts
 * are kept in the app's files; an asset that was never updated (or was reset) falls back to the
 * file of the same name in the app's assets, if there is one.
 */
public class UpdateableTextAssets {

    private static final String DIR_NAME = "updateableTextAssets";
    private static final String META_SUFFIX = ".meta";
    private static final String KEY_MODIFIED = "modified";
    private static final String KEY_LANGUAGE = "language";

    private final Context mContext;
    private final File mDir;

    public UpdateableTextAssets(Context context) {
        // Holds the application context where there is one, so this object does not keep a
        // shorter-lived context alive.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mDir = new File(mContext.getFilesDir(), DIR_NAME);
    }

    /**
     * @return whether the stored text of the asset is older than modified (or missing)
     */
    public boolean needsUpdate(String name, Date modified) {
        return needsUpdate(name, modified, null);
    }

    /**
     * @return whether the stored text of the asset is missing, older than modified, or in another
     * language than the given one (a null language matches any)
     */
    public synchronized boolean needsUpdate(String name, Date modified, String language) {
        Properties meta = readMeta(name);
        // The text counts as outdated unless both its text file and its date file are present.
        if (meta == null || !textFile(name).isFile())
            return true;
        long stored;
        try {
            // An unreadable date counts as 0, so any non-null modified date then asks for an
            // update.
            stored = Long.parseLong(meta.getProperty(KEY_MODIFIED, "0"));
        } catch (NumberFormatException e) {
            stored = 0;
        }
        if (modified != null && modified.getTime() > stored)
            return true;
        // A stored text without a language compares as "", so any non-empty requested language
        // then asks for an update.
        if (language != null && !language.equals(meta.getProperty(KEY_LANGUAGE, "")))
            return true;
        return false;
    }

    public void update(String name, String text, Date modified) {
        update(name, text, modified, null);
    }

    /**
     * Stores a new text of the asset with the server's modification date (and language).
     */
    public synchronized void update(String name, String text, Date modified, String language) {
        if (name == null || text == null)
            return;
        if (!mDir.exists())
            mDir.mkdirs();
        // The date is stored only after the text was saved, and a failed save leaves the earlier
        // date file as it was.
        if (!TextUtils.saveTextToFile(textFile(name), text))
            return;
        Properties meta = new Properties();
        // A missing date is stored as 0, so the next non-null date asks for an update again.
        meta.setProperty(KEY_MODIFIED, Long.toString(modified == null ? 0 : modified.getTime()));
        if (language != null)
            meta.setProperty(KEY_LANGUAGE, language);
        try {
            FileOutputStream out = new FileOutputStream(metaFile(name));
            try {
                meta.store(out, null);
            } finally {
                out.close();
            }
        } catch (Throwable t) {
            // without its date the text counts as outdated and is fetched again
            metaFile(name).delete();
        }
    }

    /**
     * @return the updated text of the asset, else the text of the app's asset file of that name,
     * else null
     */
    public synchronized String getText(String name) {
        if (name == null)
            return null;
        File f = textFile(name);
        if (f.isFile()) {
            String text = TextUtils.loadTextFile(f);
            // An updated file that cannot be read falls back to the app's own asset.
            if (text != null)
                return text;
        }
        return TextUtils.loadTextAsset(mContext, name);
    }

    /**
     * Drops the updated text of the asset, so the app's own asset file is used again.
     */
    public synchronized void resetAsset(String name) {
        if (name == null)
            return;
        textFile(name).delete();
        metaFile(name).delete();
    }

    private File textFile(String name) {
        return new File(mDir, safeName(name));
    }

    private File metaFile(String name) {
        return new File(mDir, safeName(name) + META_SUFFIX);
    }

    private static String safeName(String name) {
        // Path separators become "_" so names stay inside the directory. This means "a/b" and
        // "a_b" share one file.
        return name.replace('/', '_').replace('\\', '_');
    }

    private Properties readMeta(String name) {
        File f = metaFile(name);
        if (!f.isFile())
            return null;
        try {
            FileInputStream in = new FileInputStream(f);
            try {
                Properties p = new Properties();
                p.load(in);
                return p;
            } finally {
                in.close();
            }
        } catch (Throwable t) {
            return null;
        }
    }
}
