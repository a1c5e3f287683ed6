/*
 * Stores page bookmarks as files in one directory, writing the type character, group, issue,
 * release date and page index into each file name in base 36, so the lists can be rebuilt from the
 * names alone. Setup order matters: custom types are registered with addCustomBookmarkSupport,
 * then init creates the singleton and its directory, then loadData runs. loadData scans every file
 * into a flat list and a map of DocBookmarks keyed by issue id, while loadDocData rebuilds one
 * document's bookmarks by file-name prefix. Writes either save a PNG scaled down to a byte budget
 * or let a custom bookmark save itself, and createBookmark turns a file back into a bookmark by
 * its first character.
 */
package com.obnomex.p4p.bookmarks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.obnomex.p4p.AppState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class BookmarksManager {


    //---------------------static vars--------------------------


    protected static BookmarksManager singleton;

    /**
     * Maps a type character to a bookmark class; createBookmark builds these classes by
     * reflection, so each needs a public constructor taking (File, BookmarksManager).
     */
    protected static Hashtable<Character, Class<? extends Bookmark>> mCustomTypes = new Hashtable<Character, Class<? extends Bookmark>>();

    /**
     * Filled on the first getSupportedBookmarkTypes call and never rebuilt, so every custom type
     * must be registered before that call and before any DocBookmarks is constructed.
     */
    private static char[] supportedTypes = null;

    public static final char BASIC_BOOKMARK_TYPE = '.';


    //---------------------static methods-----------------------


    public static String genFileName(int groupId, int issueId, long releaseDate, int pageIdx) {
        // Each number is written in base 36, e.g. group 35, issue 36, release 0, page 5 gives
        // ".z_10_0_5".
        return String.format(BASIC_BOOKMARK_TYPE + "%1$s_%2$s_%3$s_%4$s",
                Integer.toString(groupId, Character.MAX_RADIX),
                Integer.toString(issueId, Character.MAX_RADIX),
                Long.toString(releaseDate, Character.MAX_RADIX),
                Integer.toString(pageIdx, Character.MAX_RADIX));
    }


    public static String genFileNamePreffixForDoc(int groupId, int issueId, long releaseDate) {
        // Same layout as genFileName with an empty page field, so the name ends in "_" and is a
        // prefix of every file of that document, e.g. ".z_10_0_"; the trailing underscore stops a
        // release field from matching a longer one that starts with the same digits.
        return String.format(BASIC_BOOKMARK_TYPE + "%1$s_%2$s_%3$s_%4$s",
                Integer.toString(groupId, Character.MAX_RADIX),
                Integer.toString(issueId, Character.MAX_RADIX),
                Long.toString(releaseDate, Character.MAX_RADIX),
                "");
    }


    public static String genScreenCutFileName(int groupId, int issueId, long releaseDate, int pageIdx) {
        // Milliseconds shifted right by 10 (units of 1024 ms) and cut to int; this becomes a fifth
        // name field, so repeated screen cuts of one page get different names.
        int timestamp = (int) ((System.currentTimeMillis() >> 10) & ~0L);

        return String.format(BASIC_BOOKMARK_TYPE + "%1$s_%2$s_%3$s_%4$s_%5$s",
                Integer.toString(groupId, Character.MAX_RADIX),
                Integer.toString(issueId, Character.MAX_RADIX),
                Long.toString(releaseDate, Character.MAX_RADIX),
                Integer.toString(pageIdx, Character.MAX_RADIX),
                Integer.toString(timestamp, Character.MAX_RADIX));
    }


    public static String genCustomFileName(char type, int id, int groupId, int issueId, long releaseDate, int pageIdx) {
        // The type character takes the place of the leading '.', and the custom id goes last, e.g.
        // type 'n', id 7, group 35, issue 36, release 0, page 5 gives "nz_10_0_5_7".
        return String.format("%1$s%2$s_%3$s_%4$s_%5$s_%6$s",
                type,
                Integer.toString(groupId, Character.MAX_RADIX),
                Integer.toString(issueId, Character.MAX_RADIX),
                Long.toString(releaseDate, Character.MAX_RADIX),
                Integer.toString(pageIdx, Character.MAX_RADIX),
                Integer.toString(id, Character.MAX_RADIX));
    }


    public static void addCustomBookmarkSupport(char type, Class<? extends Bookmark> bookmarkCls) {
        // createBookmark always maps '.' to BasicBookmark, so no custom class can take it.
        if (type == BASIC_BOOKMARK_TYPE)
            throw new IllegalArgumentException("'" + type + "' is restricted type, already supported!");

        // Registering the same character again replaces the earlier class.
        mCustomTypes.put(type, bookmarkCls);
    }


    public static char[] getSupportedBookmarkTypes() {
        if (supportedTypes == null) {
            // Slot 0 always holds the basic type; custom types follow in Hashtable enumeration
            // order, which need not match registration order.
            supportedTypes = new char[mCustomTypes.size() + 1];

            supportedTypes[0] = BASIC_BOOKMARK_TYPE;

            int i = 1;
            for (Enumeration<Character> e = mCustomTypes.keys(); e.hasMoreElements(); ) {
                supportedTypes[i++] = e.nextElement();
            }
        }

        return supportedTypes;
    }


    public static String[] getPossiblePreffixesForDocBookmarks(String anyDocumentBookmarkFileName) {
        // Swaps the first character of the given name for each supported type, e.g. with types '.'
        // and 'n', ".z_10_0_" yields ".z_10_0_" and "nz_10_0_"; the input must not be empty.
        String[] preffixes = new String[getSupportedBookmarkTypes().length];

        for (int i = 0; i < preffixes.length; i++) {
            preffixes[i] = getSupportedBookmarkTypes()[i] + anyDocumentBookmarkFileName.substring(1); //substr will always represent doc
        }

        return preffixes;
    }


    public static BookmarksManager get() {
        // Null until init has run.
        return singleton;
    }


    public static boolean init(Context ctx) {
        // 800 << 10 is 819200 and >> 2 makes 204800 bytes, which at 4 bytes per pixel allows about
        // 51200 pixels per saved bitmap.
        return init(ctx.getExternalFilesDir(null), ".bookmarks", ((800 << 10) >> 2)); //200Kb
    }


    public static boolean init(File root, String bookmarksDirStr, int maxMemPerBitmap) {
        // Each call replaces the singleton, so bookmarks loaded by an earlier instance are
        // dropped.
        singleton = new BookmarksManager();
        return singleton.initInternal(root, bookmarksDirStr, maxMemPerBitmap);
    }


    //--------------------------vars----------------------------


    protected File mDir;
    /**
     * Byte budget per stored bitmap, measured as width * height * 4.
     */
    protected int mMaxMemPerBitmap;

    /**
     * Both collections stay null until loadData runs.
     */
    protected Vector<Bookmark> mBookmarks;
    protected HashMap<Integer, DocBookmarks> mBookmarksByDoc;

    private LinkedList<Bookmark> recentBookmarks = new LinkedList<Bookmark>();


    //-------------------------methods--------------------------


    protected BookmarksManager() {
    }


    //--------------------------own----------------------------


    // keeps the 20 most recently used bookmarks, frees the bitmap of the oldest one
    synchronized void markRecentlyUsed(Bookmark b) {
        // A bookmark that is already present is moved to the head, so only a new entry can push
        // the size past 20 and evict the tail.
        boolean exists = recentBookmarks.remove(b);

        recentBookmarks.addFirst(b);

        if (!exists && recentBookmarks.size() > 20) {
            Bookmark b2 = recentBookmarks.removeLast();
            //the bitmap may still be drawn elsewhere, so drop the reference and let it be garbage collected
            b2.mBitmap = null;
        }
    }


    /**
     * Returns true when the directory already exists; otherwise returns the result of creating it
     * with its parents.
     */
    public boolean initInternal(File root, String bookmarksDirStr, int maxMemPerBitmap) {
        mMaxMemPerBitmap = maxMemPerBitmap;

        mDir = new File(root, bookmarksDirStr);

        if (!mDir.exists()) {
            return mDir.mkdirs();
        }

        return true;
    }


    public Bookmark putBookmark(Bitmap bmp, int groupId, int issueId, long releaseDate, int pageIdx) {
        String fileName = genFileName(groupId, issueId, releaseDate, pageIdx);

        return putBookmark(bmp, fileName);
    }


    public Bookmark putScreenCut(Bitmap bmp, int groupId, int issueId, long releaseDate, int pageIdx) {
        String fileName = genScreenCutFileName(groupId, issueId, releaseDate, pageIdx);

        Bookmark b = putBookmark(bmp, fileName);
        if (b == null)
            return null;

        b.mIsScreenCut = true;

        return b;
    }


    public Bookmark putBookmark(Bitmap bmp, String fileName) {
        FileOutputStream outStream = null;

        try {
            File f = new File(mDir, fileName);

            //no bitmap: only create an empty file
            if (bmp == null) {
                // An existing file keeps its content; a new one is left empty.
                if (!f.exists())
                    f.createNewFile();

                return new BasicBookmark(f, this);
            }


            outStream = new FileOutputStream(f);

            // Scales down while keeping the aspect ratio so that width * height comes near
            // mMaxMemPerBitmap / 4; e.g. 400x300 with the default 204800 bytes: ratio 0.75, width
            // sqrt(51200 / 0.75) ≈ 261.3, rounded to 261, height 261.3 * 0.75 ≈ 196, so 51156
            // pixels are stored.
            if (bmp.getWidth() * bmp.getHeight() * 4 > mMaxMemPerBitmap) {
                int oldW = bmp.getWidth();
                int oldH = bmp.getHeight();

                double targetArea = mMaxMemPerBitmap / 4.0;

                double ratio = (double) oldH / oldW;

                double wD = Math.sqrt((double) targetArea / ratio);
                Integer newWidth = (int) Math.round(wD);
                Integer newHeight = (int) Math.round(wD * ratio);

                Point newSize = new Point(newWidth, newHeight);

                bmp = Bitmap.createScaledBitmap(bmp, newSize.x, newSize.y, true);
            }

            bmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);

            return new BasicBookmark(f, this);
        } catch (Throwable th) {
            // Any failure returns null instead of throwing.
            return null;
        } finally {

            try {
                outStream.close();
            } catch (Throwable th) {
            }
        }
    }


    public void putCustomBookmark(Bookmark bookmark, int id, int groupId, int issueId, long releaseDate, int pageIdx) {

        // Types are checked before anything is written: basic bookmarks must go through
        // putBookmark, and custom types must be registered first.
        if (bookmark.getType() == BASIC_BOOKMARK_TYPE) {
            throw new IllegalArgumentException("'" + bookmark.getType() + "' is BasicBookmark which should be added by putBookmark( Bitmap... ) methods");
        }

        if (!mCustomTypes.containsKey(bookmark.getType())) {
            throw new IllegalStateException("'" + bookmark.getType() + "' was not added as custom Bookmark type in setupConfig!");
        }

        // The id is set before saving, so it stays set even if the save fails.
        bookmark.mId = id;

        File f = new File(mDir, genCustomFileName(bookmark.getType(), id, groupId, issueId, releaseDate, pageIdx));

        if (f.getName().charAt(0) != bookmark.getType())
            throw new IllegalArgumentException("Generated file name for custom bookmark must start with a 'type' char");


        try {
            // Save errors are printed and swallowed, so callers get no signal that the file was
            // not written.
            bookmark.saveToFile(f);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }


    public boolean removeBookmark(Bookmark bookmark) {
        try {
            // Deletes only the file; every in-memory list still holds the bookmark.
            return bookmark.mFile.delete();
        } catch (Throwable th) {
            return false;
        }
    }


    public boolean removeBookmarkFromList(Bookmark bookmark) {
        try {
            // Removes only from the flat list; any DocBookmarks still holds it and the file stays.
            return mBookmarks.remove(bookmark);
        } catch (Throwable th) {
            return false;
        }
    }


    //---------------------------------------------------------------
    //                  PUBLIC LOAD DATA
    //---------------------------------------------------------------


    public boolean loadData() {
        return loadData(null);
    }


    public boolean loadData(AppState appState) {
        try {
            // New collections replace the old ones, so a reload drops in-memory entries that have
            // no file.
            mBookmarks = new Vector<Bookmark>();

            mBookmarksByDoc = new HashMap<Integer, DocBookmarks>();

            // If the directory is missing, listFiles returns null, the sort throws and the method
            // returns false.
            File[] files = mDir.listFiles();

            // newest files first
            Arrays.sort(files, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return Long.valueOf(((File) o2).lastModified()).compareTo(((File) o1).lastModified());
                }
            });

            // Files that createBookmark rejects, such as those with an unregistered type
            // character, are skipped.
            for (int i = 0; i < files.length; i++) {
                Bookmark b = createBookmark(files[i]);

                if (b != null) {
                    mBookmarks.add(b);

                    // Documents are grouped by issue id alone; the group id and release date of
                    // the first bookmark seen for an issue are used for its DocBookmarks.
                    DocBookmarks docBookmarks = mBookmarksByDoc.get(((Bookmark) b).getIssueId());

                    if (docBookmarks == null) {
                        docBookmarks = new DocBookmarks(this, ((Bookmark) b).getGroupId(), ((Bookmark) b).getIssueId(),
                                ((Bookmark) b).getReleaseDate());

                        mBookmarksByDoc.put(((Bookmark) b).getIssueId(), docBookmarks);
                    }

                    // addBookmark inserts at the head, so after this newest-first pass each
                    // document's list runs oldest first; custom bookmarks land in that list but
                    // not in bookmarksByType.
                    docBookmarks.addBookmark(b);
                }
            }

            return true;
        } catch (Throwable th) {
            return false;
        }
    }


    public DocBookmarks loadDocData(String anyDocumentBookmarkFileName) {
        try {
            // Skips the type character and splits the rest on "_": fields 0 to 2 are group, issue
            // and release date in base 36, e.g. ".z_10_0_5" gives group 35, issue 36, release 0.
            String firstInfoStr = (anyDocumentBookmarkFileName.substring(1)).split("_" )[0];
            int groupId = Integer.parseInt(firstInfoStr, Character.MAX_RADIX);

            String secondInfoStr = (anyDocumentBookmarkFileName.substring(1)).split("_" )[1];
            int issueId = Integer.parseInt(secondInfoStr, Character.MAX_RADIX);

            String thirdInfoStr = (anyDocumentBookmarkFileName.substring(1)).split("_" )[2];
            Date releaseDate = new Date(Long.parseLong(thirdInfoStr, Character.MAX_RADIX));


            DocBookmarks docBookmarks = new DocBookmarks(this, groupId, issueId, releaseDate);

            // One prefix per supported type selects every file of this document, whatever its
            // type.
            final String[] preffixes = getPossiblePreffixesForDocBookmarks(
                    genFileNamePreffixForDoc(groupId, issueId, releaseDate.getTime()));

            File[] files = mDir.listFiles(new FilenameFilter() {

                public boolean accept(File dir, String filename) {

                    for (int i = 0; i < preffixes.length; i++) {
                        if (filename.startsWith(preffixes[i])) {
                            return true;
                        }
                    }

                    return false;
                }
            });

            // A null file array or a missing type list throws here, and the whole call returns
            // null.
            for (int i = 0; i < files.length; i++) {
                Bookmark b = createBookmark(files[i]);

                if (b != null) {

                    // Basic bookmarks go to the flat list and to the page set (screen cuts only to
                    // the list); custom ones go only to their type's list.
                    if (b.getType() == BASIC_BOOKMARK_TYPE) {
                        docBookmarks.bookmarks.add(b);

                        if (!b.isScreenCut()) {
                            docBookmarks.bookmarkedPages.add(b.getPageIdx());
                        }
                    } else {
                        (docBookmarks.bookmarksByType.get(b.getType())).add(b);
                    }
                }
            }

            return docBookmarks;
        } catch (Throwable th) {
            return null;
        }
    }


    protected Bookmark createBookmark(File f) {
        try {
            // The first character of the name picks the class; an unregistered character gives a
            // null class, the constructor lookup throws, and null is returned.
            char type = f.getName().charAt(0);

            if (type != BASIC_BOOKMARK_TYPE) {
                Class<? extends Bookmark> bCls = mCustomTypes.get(type);
                Constructor< ? extends Bookmark> bCtor = bCls.getConstructor(File.class, BookmarksManager.class);
                return bCtor.newInstance(f, this);
            }

            return new BasicBookmark(f, this);
        } catch (Throwable th) {
            return null;
        }
    }


    //---------------------------------------------------------------
    //                          PUBLIC METHODS
    //---------------------------------------------------------------


    public void save() {
    }


    /**
     * Returns the live Vector, so changes made by callers affect the manager; null before
     * loadData.
     */
    public List<Bookmark> getAllBookmarks() {
        return mBookmarks;
    }


    public Map<Integer, DocBookmarks> getAllBookmarksByDocId() {
        return mBookmarksByDoc;
    }


    public DocBookmarks getBookmarksByDocId(int docId) {
        return mBookmarksByDoc.get(docId);
    }


    /**
     * docId is the issue id used as the map key; files are deleted for bookmarks in the document's
     * flat list, not for entries held only in its type lists.
     */
    public boolean removeBookmarksForDoc(int docId) {
        DocBookmarks docBookmarks = mBookmarksByDoc.get(docId);

        if (docBookmarks == null)
            return false;

        for (Bookmark b : docBookmarks.getBookmarks()) {

            mBookmarks.remove(b);

            removeBookmark(b);
        }

        mBookmarksByDoc.remove(docId);

        return true;
    }
}
