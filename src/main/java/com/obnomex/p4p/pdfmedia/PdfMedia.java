/*
 * Parses a JSON document that maps 1-based page-number keys to arrays of media descriptors, and
 * turns them into typed media items for one issue, resolving local files against a media
 * directory. fromJSON builds the holder. getMediaForPage then picks the array for a 0-based page
 * and hands it to decodeMediaFromJson, which dispatches on media_type to one inner item class, and
 * the resulting list is cached per page. The item classes are inner (non-static), so they read the
 * enclosing mMediaDir and can only be created through a PdfMedia instance. Each item keeps its
 * layout box and can map it to page and screen rectangles, while subclasses add files, URLs,
 * navigation targets or article fields; the createPdfArticleJson overloads build standalone
 * articles outside the page map.
 */
package com.obnomex.p4p.pdfmedia;


import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object representation of PDF media for single issue/archive
 *
 */

public class PdfMedia {

    /**
     * Values of the media_type field that decodeMediaFromJson dispatches on; any other type string
     * is skipped without error. Matching there is exact and case-sensitive, while some subclass
     * constructors recheck their own type ignoring case.
     */
    public static final String PDF_URL_JSON_TYPE = "url";
    public static final String PDF_MARKETING_URL_JSON_TYPE = "marketing_url";
    public static final String PDF_PHOTO_JSON_TYPE = "photo";
    public static final String PDF_VIDEO_JSON_TYPE = "video";
    public static final String PDF_VIDEO_EMBEDDED_JSON_TYPE = "video_embedded";
    public static final String PDF_VIDEO_JSON_AUTOSTART_TYPE = "video_auto";
    public static final String PDF_VIDEO_EMBEDDED_JSON_AUTOSTART_TYPE = "video_embedded_auto";
    public static final String PDF_VIDEO_YOUTUBE_JSON_TYPE = "youtube_video";
    public static final String PDF_VIDEO_BRIGHTCOVE_TYPE = "brightcove";
    public static final String PDF_HTML5_JSON_TYPE = "html5";
    public static final String PDF_GALLERY_JSON_TYPE = "gallery";
    public static final String PDF_GALLERY_EMBEDDED_JSON_TYPE = "gallery_embedded";
    public static final String PDF_BLACK_BOX_JSON_TYPE = "black_box";
    public static final String PDF_ARTICLE_HTML_JSON_TYPE = "article_html";
    public static final String PDF_ARTICLE_JSON_JSON_TYPE = "article_json";
    public static final String PDF_PAGE_JSON_TYPE = "pdf_page";

    /**
     * Orders media items by the area of their rect, smallest first
     */
    public static Comparator<PdfMediaItem> PMI_RECT_AREA_COMPARATOR = new Comparator<PdfMedia.PdfMediaItem>() {

        @Override
        public int compare(PdfMediaItem lhs, PdfMediaItem rhs) {
            // Area comes from the raw JSON width and height in layout units, not from the scaled
            // on-page rect, so the ordering does not depend on the page size used later.
            int v_a = lhs.mWidth * lhs.mHeight;
            int v_b = rhs.mWidth * rhs.mHeight;
            return v_a - v_b;
        }

    };

    /**
     * Whole parsed document; each key is a page number as text, starting at "1", and its value is
     * that page's array of media objects.
     */
    protected JSONObject mMediaObj;
    /**
     * Base directory for relative media_source file names; item constructors join it with their
     * source to build File paths.
     */
    protected File mMediaDir;
    /**
     * Decoded item lists keyed by 0-based page index. Only non-null results are stored, so pages
     * that failed or had no media are decoded again on each request, and callers receive the same
     * list instance every time.
     */
    protected HashMap<Integer, List<PdfMediaItem>> mMediaCache = new HashMap<Integer, List<PdfMediaItem>>();

    /**
     * Package-private, so code outside the package gets instances only through fromJSON.
     */
    PdfMedia() {

    }

    /**
     * Returns null when contents are not a JSON object, so callers must check before use. mediaDir
     * is stored as given and is only used later, when items build their File paths.
     */
    public static PdfMedia fromJSON(String contents, File mediaDir) {
        PdfMedia pdfMedia = new PdfMedia();
        try {
            pdfMedia.mMediaObj = new JSONObject(contents);
            pdfMedia.mMediaDir = mediaDir;
            return pdfMedia;
        } catch (JSONException e) {
        }
        return null;
    }


    /**
     * Parses a standalone article from JSON text. The object still needs width, height, x, y, page
     * and media_type "article_json"; otherwise the JSONException is printed and null is returned.
     * idx becomes the article id, while the item index and raw page index are both 0.
     */
    public PdfArticleJson createPdfArticleJson(String json, int idx) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            return new PdfArticleJson(jsonObject, idx);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds one typed item per recognised entry, in array order. i is the entry's position in the
     * array, counting skipped entries, so item indexes can have gaps. Any throwable from any
     * entry, such as a missing width or a missing source that a subclass turns into a File,
     * discards the whole page and yields null rather than a partial list.
     */
    public List<PdfMediaItem> decodeMediaFromJson(JSONArray array, int pageIdx) {
        try {
            // The initial capacity of 5 only presizes the list; it grows as needed.
            ArrayList<PdfMedia.PdfMediaItem> pages = new ArrayList<PdfMedia.PdfMediaItem>(
                    5);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // An entry without media_type throws here, which fails the whole page.
                String type = obj.getString("media_type");
                if (type.equals(PDF_ARTICLE_HTML_JSON_TYPE)) {
                    pages.add(new PdfArticleHtml(obj, i, pageIdx));
                } else if (type.equals(PDF_VIDEO_EMBEDDED_JSON_TYPE)
                        || type.equals(PDF_VIDEO_JSON_TYPE)
                        || type.equals(PDF_VIDEO_YOUTUBE_JSON_TYPE)) {
                    pages.add(new PdfVideo(obj, i, pageIdx));
                } else if(type.equals(PDF_VIDEO_EMBEDDED_JSON_AUTOSTART_TYPE)
                || type.equals(PDF_VIDEO_JSON_AUTOSTART_TYPE)) {
                    // The _auto variants build the same PdfVideo with autostart set to true, which
                    // callers read back through shouldAutoStart.
                    pages.add(new PdfVideo(obj,i, pageIdx, true));
                } else if (type.equals(PDF_HTML5_JSON_TYPE)) {
                    pages.add(new PdfHtml5(obj, i, pageIdx));
                } else if (type.equals(PDF_URL_JSON_TYPE)
                        || type.equals(PDF_MARKETING_URL_JSON_TYPE)) {
                    // Plain and marketing URLs share PdfViewable; the original string stays in
                    // mType if a caller needs to tell them apart.
                    pages.add(new PdfViewable(obj, i, pageIdx));
                } else if (type.equals(PDF_PAGE_JSON_TYPE)) {
                    pages.add(new PdfPage(obj, i, pageIdx));
                } else if (type.equals(PDF_ARTICLE_JSON_JSON_TYPE)) {
                    pages.add(new PdfArticleJson(obj, i, pageIdx));
                } else if (type.equals(PDF_BLACK_BOX_JSON_TYPE)) {
                    pages.add(new PdfBlackBox(obj, i, pageIdx));
                } else if (type.equals(PDF_PHOTO_JSON_TYPE)) {
                    pages.add(new PdfPhoto(obj, i, pageIdx));
                } else if (type.equals(PDF_GALLERY_JSON_TYPE)) {
                    pages.add(new PdfGallery(obj, i, pageIdx));
                } else if (type.equals(PDF_GALLERY_EMBEDDED_JSON_TYPE)) {
                    pages.add(new PdfGalleryEmbedded(obj, i, pageIdx));
                } else if(type.equals(PDF_VIDEO_BRIGHTCOVE_TYPE)) {
                    pages.add(new PdfVideoBrightcove(obj,i,pageIdx));
                }
            }
            // Unrecognised types fall through every branch, so an array holding only unknown types
            // gives an empty list, not null.
            return pages;
        } catch (Throwable e) {
        }
        return null;
    }

    public File getMediaDir() {
        return mMediaDir;
    }

    /**
     * pageIdx is 0-based while the document keys are 1-based, so page 0 reads key "1". A cached
     * list is returned directly; a missing key or an empty array gives null, and neither of these
     * results is cached.
     */
    public List<PdfMediaItem> getMediaForPage(int pageIdx) {
        List<PdfMedia.PdfMediaItem> pages = mMediaCache.get(pageIdx);
        if (pages != null)
            return pages;

        try {
            JSONArray array = mMediaObj
                    .getJSONArray(Integer.toString(pageIdx+1));
            if (array.length() == 0)
                return null;
            pages = decodeMediaFromJson(array, pageIdx);
            if(pages != null) {
                mMediaCache.put(pageIdx, pages);
            }

            return pages;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Raw JSON for a 0-based page, using the same key rule as getMediaForPage, but never null: a
     * missing or non-array key yields a new empty array. Nothing is decoded or cached here.
     */
    public JSONArray getPageMediaJSON(int pageIdx){
        JSONArray array;
        try {
            array = mMediaObj.getJSONArray(Integer.toString(pageIdx+1));
        } catch (JSONException e) {
            array = new JSONArray();
        }
        return array;
    }

    /**
     * The result is the highest numeric key, not the number of keys, so a document with only keys
     * "1" and "5" reports 5.
     */
    public int getPagesCount() {
        Iterator<String> iter = mMediaObj.keys();
        int maxPageNo = -1;
        while (iter.hasNext()) {
            String k = iter.next();
            try {
                // Each numeric key is already a 1-based page number. For example, keys "1" to "12"
                // give 12. Non-numeric keys are skipped, and an object with no numeric keys gives
                // -1.
                int pageNo = Integer.parseInt(k);
                if (pageNo > maxPageNo)
                    maxPageNo = pageNo;
            } catch (Throwable e) {
            }
        }
        return maxPageNo;
    }

    /**
     * Common fields parsed from one media object. Coordinates and size are in the layout space
     * that getOnPageRect scales from, and subclasses add type-specific data in their constructors
     * after this one has run.
     */
    public class PdfMediaItem {

        protected String mType;
        protected int mIdx = 0;
        protected int mWidth;
        protected int mHeight;
        protected int mX;
        protected int mY;
        /**
         * Read from the item's own "page" field, so it can differ from mRawPageIdx, which is the
         * 0-based index of the page array the item was decoded from.
         */
        protected int mPageNo;
        protected int mRawPageIdx;
        /**
         * Filled only when media_source is a JSON array; it stays null for a plain string source.
         */
        protected String[] mMediaMultiSrc;
        protected String mMediaSrc;
        protected JSONObject mProperties;
        /**
         * Both rects are reused by every call to the rect methods, so a returned object changes on
         * the next call; callers must copy it to keep a value.
         */
        protected RectF mOnPageRect = new RectF();
        protected RectF mOnScreenRect = new RectF();
        protected JSONObject mJsonObject;

        /**
         * Throws JSONException when media_type, width, height, x, y or page is missing or cannot
         * be converted, which decodeMediaFromJson turns into a null page list.
         */
        public PdfMediaItem(JSONObject json, int idx, int rawPageIdx) throws JSONException {
            mJsonObject = json;
            mType = json.getString("media_type");
            mWidth = json.getInt("width");
            mHeight = json.getInt("height");
            mX = json.getInt("x");
            mY = json.getInt("y");
            mPageNo = json.getInt("page");
            mIdx = idx;
            mRawPageIdx = rawPageIdx;
            if (json.has("media_source")) {
                try {
                    // For a string source this throws and the error is swallowed, leaving
                    // mMediaMultiSrc null.
                    JSONArray multiSrc = json.getJSONArray("media_source");
                    mMediaMultiSrc = new String[multiSrc.length()];
                    for (int i = 0; i < multiSrc.length(); i++) {
                        mMediaMultiSrc[i] = multiSrc.getString(i);
                    }
                } catch (Throwable e) {
                }
                // getString returns any value as text, so an array source is also kept here, as
                // its JSON text; PdfArticleHtml parses that text again.
                mMediaSrc = json.getString("media_source");
            }
            if (json.has("properties")) {
                // A properties value that is not an object throws here and fails the item.
                mProperties = json.getJSONObject("properties");
            }
        }

        /**
         * @return media height on page
         */
        public int getHeight() {
            return mHeight;
        }

        /**
         * Item index
         */
        public int getIdx() {
            return mIdx;
        }

        public JSONObject getItemJsonObject() {
            return mJsonObject;
        }


        /**
         * @return rect last calculated in getOnPageRect(..)
         */
        public RectF getLastOnPageRect() {
            return mOnPageRect;
        }

        /**
         * @return rect last calculated in getOnScreenRect(..)
         */
        public RectF getLastOnScreenRect() {
            return mOnScreenRect;
        }

        public String getMediaUrl() {
            return mMediaSrc;
        }

        /**
         * Get bounds of single media element, on page itself (not screen)
         *
         * @param width  original pdf page width
         * @param height original pdf page height
         * @return bounds rect
         */
        public RectF getOnPageRect(float width, float height) {
            float fScale = Math.min(1024.0f / height, 768.0f / width); // media coordinates refer to a 1024x768 layout
            // scale equals max(height / 1024, width / 768), the page units per layout unit. For a
            // 595 x 842 page, 1024 / 842 = 1.216 is smaller than 768 / 595 = 1.291, so scale = 842
            // / 1024 = 0.822, and an item at x 100, y 200, size 300 x 150 maps to left 82.2, top
            // 164.5, right 328.9, bottom 287.8.
            float scale = 1.0f / fScale;
            // Overwrites the shared mOnPageRect, the same object that getLastOnPageRect returns.
            mOnPageRect.set(mX * scale, mY * scale, mX * scale + mWidth * scale, mY * scale + mHeight * scale);
            return mOnPageRect;
        }

        /**
         * Get bounds of single media element, on current viewport
         *
         * @param pageRect  single media on page rect, use getOnPageRect(width, height)
         * @param scaleRect current screen scale rect (in page scale pixels)
         * @return bounds rect
         */
        public RectF getOnScreenRect(RectF pageRect, Rect scaleRect) {
            // No scaling happens here, only a shift that makes the viewport's top-left corner the
            // origin. For example, a page rect with left 82 and a scaleRect with left 50 gives
            // left 32, and a negative result means the item starts off screen.
            mOnScreenRect.set(pageRect);
            mOnScreenRect.offset(-scaleRect.left, -scaleRect.top);
            return mOnScreenRect;
        }

        public int getPageNo() {
            return mPageNo;
        }

        /**
         * Raw page index
         */
        public int getRawPageIdx() {
            return mRawPageIdx;
        }

        public String getType() {
            return mType;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getX() {
            return mX;
        }

        public int getY() {
            return mY;
        }

    }

    /**
     * <b>media_type</b>: "photo" <br />
     * <b>media_source</b>: photo filename <br />
     * <br />
     * <b>Use:</b> PdfPhoto object formatted photo with specified file name
     */
    public class PdfPhoto extends PdfMediaItem {
        protected File mPhotoFile;

        protected PdfPhoto(JSONObject json, int idx, int rawPageIdx) throws JSONException {
            super(json, idx, rawPageIdx);
            mPhotoFile = new File(PdfMedia.this.mMediaDir, mMediaSrc);
        }

        /**
         * Get file pointing to photo
         */
        public File getPhotoFile() {
            return mPhotoFile;
        }

    }

    /**
     * <b>media_type</b>: "gallery" <br />
     * <b>media_source</b>: photo filename array in gallery order <br />
     */
    public class PdfGallery extends PdfMediaItem {
        protected File[] mPhotoFiles;
        protected String[] mTitles;
        protected String[] mDescriptions;

        public PdfGallery(JSONObject json, int idx, int rawPageIdx) throws JSONException {
            super(json, idx, rawPageIdx);

            if (mMediaMultiSrc != null) {
                mPhotoFiles = new File[mMediaMultiSrc.length];
                mTitles = new String[mMediaMultiSrc.length];
                mDescriptions = new String[mMediaMultiSrc.length];
                for (int i = 0; i < mMediaMultiSrc.length; i++) {
                    mPhotoFiles[i] = new File(PdfMedia.this.mMediaDir, mMediaMultiSrc[i]);
                    if (mProperties != null) {
                        JSONObject fileProperties = mProperties
                                .optJSONObject(mMediaMultiSrc[i]);
                        if (fileProperties != null) {
                            mTitles[i] = fileProperties.optString("title", null);
                            mDescriptions[i] = fileProperties.optString("description",
                                    null);
                        }
                    }
                }
            } else if (mMediaSrc != null) {
                mPhotoFiles = new File[1];
                mTitles = new String[1];
                mDescriptions = new String[1];
                mPhotoFiles[0] = new File(PdfMedia.this.mMediaDir, mMediaSrc);
                if (mProperties != null) {
                    JSONObject fileProperties = mProperties.optJSONObject(mMediaSrc);
                    if (fileProperties != null) {
                        mTitles[0] = fileProperties.optString("title", null);
                        mDescriptions[0] = fileProperties.optString("description", null);
                    }
                }
            }

        }

        public String[] getDescriptions() {
            return mDescriptions;
        }

        public File[] getPhotoFiles() {
            return mPhotoFiles;
        }

        public String[] getTitles() {
            return mTitles;
        }

    }

    /**
     * <b>media_type</b>: "gallery_embedded" <br />
     * <b>media_source</b>: photo filename array in gallery order <br />
     */
    public class PdfGalleryEmbedded extends PdfGallery {

        public PdfGalleryEmbedded(JSONObject json, int idx, int rawPageIdx) throws JSONException {
            super(json, idx, rawPageIdx);
        }

    }

    /**
     * <b>media_type</b>: "black_box" <br />
     * <b>media_source</b>: none<br />
     */
    public class PdfBlackBox extends PdfMediaItem {
        protected PdfBlackBox(JSONObject json, int idx, int rawPageIdx) throws JSONException {
            super(json, idx, rawPageIdx);
        }
    }

    /**
     * <b>media_type</b>: "url" or "marketing_url"<br />
     * <b>media_source</b>: URL string<br />
     * <br />
     * <b>Use:</b> PdfViewable let user open URL in browser
     */
    public class PdfViewable extends PdfMediaItem {
        protected PdfViewable(JSONObject json, int idx, int rawPageIdx) throws JSONException {
            super(json, idx, rawPageIdx);
        }

        /**
         * Open view action
         *
         * @return true on successful launch, false otherwise
         */
        public boolean view(Context context) {
            // App supplies the current date. When it is null, or the item has no JSON object, the
            // validity window is not checked at all.
            Date today = App.get().getTime();

            if (today != null && mJsonObject != null) {
                // Both bounds are optional; a missing, empty or unparsable value counts as no
                // bound on that side.
                String urlValidFromStr = mJsonObject.optString("urlValidFrom", null);
                String urlValidToStr = mJsonObject.optString("urlValidTo", null);

                Date urlValidFrom = null;
                if (urlValidFromStr != null && urlValidFromStr.length() > 0) {
                    try {
                        urlValidFrom = C.get.GENERAL_DATE_FORMAT.parse(urlValidFromStr);
                    } catch (Throwable e) {
                    }
                }

                Date urlValidTo = null;
                if (urlValidToStr != null && urlValidToStr.length() > 0) {
                    try {
                        urlValidTo = C.get.GENERAL_DATE_FORMAT.parse(urlValidToStr);
                    } catch (Throwable e) {
                    }
                }

                // Outside the window the URL is not opened and false is returned, the same result
                // as a failed launch.
                if (urlValidFrom != null && today.before(urlValidFrom))
                    return false;
                if (urlValidTo != null && today.after(urlValidTo))
                    return false;
            }

            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(mMediaSrc));
                context.startActivity(i);
                return true;
            } catch (Throwable e) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("http://" + mMediaSrc));
                    context.startActivity(i);
                    return true;
                } catch (Throwable e2) {
                }
            }
            // Reached only when both launches threw.
            return false;
        }
    }

    /**
     * <b>media_type</b>: "pdf_page"<br />
     * <b>goToPage</b>: target page number (1-based)<br />
     */
    public class PdfPage extends PdfMediaItem {

        /**
         * 0-based target page index, converted in the constructor.
         */
        private int gotoPageIdx;

        protected PdfPage(JSONObject json, int idx, int rawPageIdx) throws JSONException {
            super(json, idx, rawPageIdx);

            gotoPageIdx = 0;

            if (json.has("goToPage")) {
                gotoPageIdx = json.getInt("goToPage");
            }

            // goToPage is 1-based, so 5 becomes 4. An absent value or 0 stays 0, the same result
            // as goToPage 1, and a negative value is kept unchanged.
            if (gotoPageIdx > 0)
                gotoPageIdx--;
        }

        public int getGotoPageLogicalIdx() {
            return gotoPageIdx;
        }


    }

    /**
     * <b>media_type</b>: "html5" <br />
     * <b>media_source</b>: archive name, unpacked into a directory with '.' replaced by '_'<br />
     * <br />
     * <b>Use:</b> PdfHtml5 opens html5 containing layer
     */
    public class PdfHtml5 extends PdfMediaItem {
        protected File mIndexFile;

        protected PdfHtml5(JSONObject json, int idx, int rawPageIdx) throws JSONException {
            super(json, idx, rawPageIdx);
            // Example: the source promo.zip gives the directory promo_zip under the media dir,
            // with index.html inside; every dot is replaced, so my.app.zip gives my_app_zip. A
            // missing media_source leaves mMediaSrc null, so this line throws and
            // decodeMediaFromJson drops the page.
            File dir = new File(PdfMedia.this.mMediaDir, mMediaSrc.replace('.', '_'));
            mIndexFile = new File(dir, "index.html");
        }

        /**
         * Get file pointing to index.html file
         */
        public File getIndexHtmlFile() {
            return mIndexFile;
        }
    }

    public class PdfVideoBrightcove extends PdfMediaItem {

        private String videoUrl;


        protected PdfVideoBrightcove(JSONObject json, int idx, int rawPageIdx) throws JSONException {
            super(json, idx, rawPageIdx);
            // Copies the raw media_source at construction; no local file is resolved for this
            // type, so the string is its only video reference.
            videoUrl = getMediaUrl();
        }

        public String getVideoUrl() {

            return videoUrl;
        }
    }

    /**
     * <b>media_type</b>: video or video_embedded <br />
     * <b>media_source</b>: video filename<br />
     * <br />
     * <b>Use:</b> PdfVideo plays from MP4 placed in PDF zip
     */
    public class PdfVideo extends PdfMediaItem {
        protected File mVideoFile;
        private boolean autoStart;

        protected PdfVideo(JSONObject json, int idx, int rawPageIdx) throws JSONException {
            this(json, idx, rawPageIdx, false);
        }


        protected PdfVideo(JSONObject json, int idx, int rawPageIdx, boolean autostart) throws JSONException {
            super(json, idx, rawPageIdx);
            // Also resolved for YouTube items, whose source is a remote address; launchVideo does
            // not use the file for that type.
            mVideoFile = new File(PdfMedia.this.mMediaDir, mMediaSrc);
            this.autoStart = autostart;

        }

        /**
         * Get file pointing to video
         */
        public File getVideoFile() {
            return mVideoFile;
        }

        /**
         * Use this to essentially play video
         *
         * @param context2 title
         * @return true on success, false on error
         */
        public boolean launchVideo(Context context, CharSequence context2) {
            try {
                Uri path = null;
                if (mType.equalsIgnoreCase(PDF_VIDEO_YOUTUBE_JSON_TYPE)) {
                    path = Uri.parse(mMediaSrc);
                } else if (mVideoFile.exists()) {
                    path = Uri.parse("file://" + mVideoFile.getAbsolutePath());
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(path, "video/*");
                context.startActivity(Intent.createChooser(intent, context2));
                return true;
            } catch (Throwable e) {
                return false;
            }
        }

        public boolean shouldAutoStart() {
            return this.autoStart;
        }
    }

    /**
     * <b>media_type</b>: article_html <br />
     * <b>media_source</b>: JSON array of big, medium and small html file names <br />
     * <br />
     * Layer with HTML-ed article contents
     */
    public class PdfArticleHtml extends PdfMediaItem {
        protected File mFileBig, mFileMedium, mFileSmall;
        protected String mFileUriBig, mFileUriMedium, mFileUriSmall;

        protected PdfArticleHtml(JSONObject json, int idx, int rawPageIdx) throws JSONException {
            super(json, idx, rawPageIdx);
            // Rejects any other media type with a JSONException, ignoring case, after the base
            // fields have already been parsed.
            if (!mType.equalsIgnoreCase(PDF_ARTICLE_HTML_JSON_TYPE)) {
                throw new JSONException("Bad media type!");
            }

            // mMediaSrc holds the array's JSON text, so a plain string source fails to parse and
            // throws. A name containing big goes to big, otherwise one containing small goes to
            // small, and anything else goes to medium. A later name in the same group overwrites
            // an earlier one, and a group with no entry stays null.
            JSONArray arr = new JSONArray(this.mMediaSrc);
            for (int i = 0; i < arr.length(); i++) {
                String file = arr.getString(i);
                if (file.contains("big")) {
                    mFileBig = new File(PdfMedia.this.mMediaDir, file);
                    mFileUriBig = "file://" + mFileBig.getAbsolutePath();
                } else if (file.contains("small")) {
                    mFileSmall = new File(PdfMedia.this.mMediaDir, file);
                    mFileUriSmall = "file://" + mFileSmall.getAbsolutePath();
                } else {
                    mFileMedium = new File(PdfMedia.this.mMediaDir, file);
                    mFileUriMedium = "file://" + mFileMedium.getAbsolutePath();
                }
            }
        }

        public File getFileBig() {
            return mFileBig;
        }

        public File getFileMedium() {
            return mFileMedium;
        }

        public File getFileSmall() {
            return mFileSmall;
        }

        public String getFileUriBig() {
            return mFileUriBig;
        }

        public String getFileUriMedium() {
            return mFileUriMedium;
        }

        public String getFileUriSmall() {
            return mFileUriSmall;
        }

        /**
         * Returns good reference media (medium size)
         */
        @Override
        public String getMediaUrl() {
            // Null when the array had no name outside the big and small groups.
            return mFileUriMedium;
        }

    }

    /**
     * <b>media_type</b>: article_json <br />
     * <br />
     * Layer with article contents given as plain JSON attributes (not HTML-ed) <br />
     * <br />
     * <b>Use:</b> PdfArticleJson shows simple non-html article
     */

    public class PdfArticleJson extends PdfMediaItem implements PdfArticleJsonHtmlLoader.PdfArticleJsonHtmlContentProvider {

        public static final String ARTICLE_ID = "articleId";
        public static final String ARTICLE_RM_ID = "rmId";
        public static final String ARTICLE_RESSORT_ID = "rubrik";
        public static final String ARTICLE_TITLE_ID = "hauptzeile";
        public static final String ARTICLE_SUBTITLE_ID = "unterzeile";
        public static final String ARTICLE_FULL_TITLE_ID = "kurztitel";
        public static final String ARTICLE_TEASER_ID = "teaser";
        public static final String ARTICLE_AUTHOR_ID = "autorzeile";
        public static final String DOCUMENT_ID = "documentId";
        public static final String ARTICLE_DACHZEILE_ID = "dachzeile";
        public static final String ARTICLE_VORSPANN_ID = "vorspann";
        public static final String ARTICLE_MAIN_RESSORT_ID = "buch";
        public static final String RESORT_ID = "resort";
        public static final String CONTENT_OBJ_ID = "content";
        public static final String ARTICLE_TEXT_ID = "text";

        private int articleIdNum;
        private String articleStringId;
        private int rmId;
        private int documentId;
        private String ressort;
        private String title;
        private String subtitle;
        private String fullTitle;
        private String dachzeile;
        private String vorspann;
        private String author;
        private String text;
        private String mainRessort;
        private String resort;
        private String teaser;
        private JSONObject contentObj;

        /**
         * Throws JSONException unless media_type is article_json, ignoring case. Most text fields
         * are null when absent, but resort defaults to an empty string and the numeric ids default
         * to -1.
         */
        protected PdfArticleJson(JSONObject json, int idx, int rawPageIdx) throws JSONException {
            super(json, idx, rawPageIdx);

            if (!mType.equalsIgnoreCase(PDF_ARTICLE_JSON_JSON_TYPE))
                throw new JSONException("Bad media type!");


            articleIdNum = json.optInt(ARTICLE_ID, -1);
            // With no articleId this is the empty string, which getArticleStringId treats the same
            // as null.
            articleStringId = json.optString(ARTICLE_ID);
            documentId = json.optInt(DOCUMENT_ID, -1);
            title = json.optString(ARTICLE_TITLE_ID, null);
            subtitle = json.optString(ARTICLE_SUBTITLE_ID, null);
            this.teaser = json.optString(ARTICLE_TEASER_ID, null);
            fullTitle = json.optString(ARTICLE_FULL_TITLE_ID, null);
            author = json.optString(ARTICLE_AUTHOR_ID, null);
            dachzeile = json.optString(ARTICLE_DACHZEILE_ID, null);
            vorspann = json.optString(ARTICLE_VORSPANN_ID, null);
            ressort = json.optString(ARTICLE_RESSORT_ID, null);
            mainRessort =json.optString(ARTICLE_MAIN_RESSORT_ID, null);
            text = json.optString(ARTICLE_TEXT_ID, null);
            contentObj = json.optJSONObject(CONTENT_OBJ_ID);
            resort = json.optString(RESORT_ID, "");

            rmId = json.optInt(ARTICLE_RM_ID, -1);

            // Example: item 3 on raw page 5 gives (3 << 16) | 5 = 196608 + 5 = 196613. Only the
            // low 16 bits of the page index are kept.
            if(articleIdNum == -1) {
                // no id given: combine item index and raw page index
                articleIdNum = (mIdx << 16) |  (0xffff & rawPageIdx);
            }
        }

        /**
         * Used for standalone articles: item and page indexes are 0, and the given id replaces any
         * articleId from the JSON, or the fallback 0 computed when it was absent.
         */
        protected PdfArticleJson(JSONObject json, int articleId) throws JSONException {
            this(json, 0, 0);
            articleIdNum = articleId;
        }

        /**
         * Only the string id is replaced; articleIdNum keeps the JSON value or, when that was
         * absent, the fallback 0.
         */
        protected PdfArticleJson(JSONObject json, String articleId) throws JSONException {
            this(json, 0, 0);
            articleStringId = articleId;
        }

        public int getArticleId() {
            return articleIdNum;
        }

        public int getArticleRmId() {
            return rmId;
        }

        /**
         * Falls back to the numeric id as text, so an item without articleId reports its computed
         * fallback number, such as "196613".
         */
        public String getArticleStringId(){
            if(articleStringId == null || articleStringId.isEmpty()){
                return Integer.toString(articleIdNum);
            }
            return articleStringId;
        }

        public String getAuthor() {
            return author;
        }

        /**
         * Prefers rmId when the JSON supplied one; otherwise returns the numeric article id, which
         * may be the computed fallback.
         */
        public int getBestArticleId() {
            if(rmId != -1)
                return rmId;
            else return articleIdNum;
        }

        /**
         * Content by key from the content object
         */
        @Override
        public String getContent(String key){
            // Reads a single value from the content object. The key is trimmed first, so " text "
            // finds "text". A missing object or a missing key gives null.
            if(contentObj == null) return null;
            if(key != null) key = key.trim();
            return contentObj.optString(key, null);
        }

        public String getDachzeile() {
            return dachzeile;
        }

        /**
         * Document id
         */
        public int getDocumentId(){
            return documentId;
        }

        public String getFullTitle() {
            return fullTitle;
        }
        public String getMainRessort(){
            return  mainRessort;
        }
        public String getResort(){
            return  resort;
        }

        public String getRessort() {
            return ressort;
        }

        public String getSubtitle() {
            return subtitle;
        }
        
        public String getTeaser() {
            return teaser;
        }
        
        public String getText(){
            return  text;
        }
        
        public String getTitle() {
            return title;
        }

        public String getVorspann() {
            return vorspann;
        }

        /**
         * Returns the content object held by the item, or null when the JSON had none.
         */
        public JSONObject getContent() {
            return contentObj;
        }


        @Override
        public Object getUniqueKey() {
            // The item itself serves as the key, so two items parsed from the same JSON remain
            // distinct keys.
            return this;
        }
    }

    /**
     * idx is used as the article id, not as an item index. Errors are printed and null is
     * returned.
     */
    public PdfArticleJson createPdfArticleJson(JSONObject json, int idx) {
        try {
            return new PdfArticleJson(json, idx);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Parses the text and overrides only the string id. Invalid JSON text, or an object that fails
     * the item checks, gives null.
     */
    public PdfArticleJson createPdfArticleJson(String contents, String articleId) {
        try {
            JSONObject json = new JSONObject(contents);
            return new PdfArticleJson(json, articleId);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Same as the text overload but takes an already parsed object, so only the item checks can
     * fail and return null.
     */
    public PdfArticleJson createPdfArticleJson(JSONObject json, String articleId){
        try{
            return new PdfArticleJson(json, articleId);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return null;
    }


}
