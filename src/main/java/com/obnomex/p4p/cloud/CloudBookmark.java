/*
 * Holds one saved cloud entry that points at a page of a PDF document or at a cut or text stored
 * as a cloud file, and exposes its date fields for date ordering. The entry's type decides
 * everything else: it selects where getDataFile looks, whether content is shown as an image or as
 * text, and which loaders run. Text and images are read on the image manager's disk executor and
 * kept only through weak references, so they can vanish and be read again. toJSONObject serializes
 * the metadata, saveDataToPath writes pending content, and delete hands removal to
 * CloudBookmarksManager.
 */
package com.obnomex.p4p.cloud;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.dateorder.DateOrdered;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.images.Image;
import com.obnomex.util.images.ImageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONObject;

public class CloudBookmark implements DateOrdered {

    public static final String TYPE_BOOKMARK = "bookmark";
    public static final String TYPE_AV_BOOKMARK = "av_bookmark";
    public static final String TYPE_CUT_OUT = "cut_out";
    public static final String TYPE_TEXT_CUT = "text_cut";
    public static final String TYPE_TEXT_ARTICLE = "text_article";

    public static final String EV_CLOUD_BOOKMARK_CONTENT_UPDATED = "cloudBookmarkContentUpdated";



    /**
     * At most one of mCloudKV and mCloudFile is needed to give the entry an id; getId checks
     * mCloudKV first.
     */
    protected CloudKV mCloudKV;
    protected CloudFile mCloudFile;
    /**
     * Content waiting to be written by saveDataToPath; a Bitmap is cleared after a successful
     * write, while any other object is kept.
     */
    protected Object mFileData;
    protected String mType;
    protected String mPlatform;
    protected int mPdfDocumentId;
    protected String mArticleId;
    protected int mPdfGroupId;
    protected Date mPdfReleaseDate;
    /**
     * One-based page number; the page's zero-based index is this value minus one.
     */
    protected int mRawPageNo;
    protected boolean mRequirePdfToShow;
    protected long mTimestamp;

    /**
     * Weak references let the cached image and text be garbage-collected, so both can read as null
     * at any time even after a load.
     */
    protected WeakReference<Image> mImageRef;
    protected WeakReference<String> mTextRef;

    protected int mYear;
    protected int mMonth;

    protected int mDayOfMonth;
    protected int mDayOfWeek;

    protected PdfDocument mPdf;

    protected CloudBookmark() {
    }

    /**
     * Returns the key-value entry's key if there is one, otherwise the cloud file's name,
     * otherwise null.
     */
    public String getId() {
        if (mCloudKV != null) {
            return mCloudKV.key();
        } else if (mCloudFile != null) {
            return mCloudFile.getName();
        } else
            return null;
    }

    @Override
    public long getTime() {
        // Entries with no release date report time 0, so they order as the oldest.
        return (mPdfReleaseDate == null) ? 0 : mPdfReleaseDate.getTime();
    }

    @Override
    public int getYear() {
        return mYear;
    }

    @Override
    public int getMonth() {
        return mMonth;
    }

    @Override
    public int getOrderIdx() {
        return mRawPageNo;
    }

    /**
     * Orders newest timestamp first: with o at 100 and t1 at 200 the difference is 100, compare
     * returns 1, and o sorts after t1. The difference is reduced to its sign rather than cast to
     * int, so large gaps between long values cannot flip the result.
     */
    public static Comparator<CloudBookmark> getComparatorByLatestTimestamp() {
        return new Comparator() {
            @Override
            public int compare(Object o, Object t1) {
                final CloudBookmark t2 = (CloudBookmark) o;
                final long value = ((CloudBookmark) t1).mTimestamp - t2.mTimestamp;
                return value > 0 ? 1 : value < 0 ? -1 : 0;
            }
        };

    }

    public CloudKV getCloudKV() {
        return mCloudKV;
    }

    public void delete() {
        CloudBookmarksManager.get().removeBookmark(this);
    }

    public int getRawPageIdx() {
        // For example, page number 1 gives index 0.
        return mRawPageNo - 1;          // raw page no is index + 1
    }

    public int getRawPageNo() {
        return mRawPageNo;
    }

    public int getDayOfMonth() {
        return mDayOfMonth;
    }

    public int getDayOfWeek() {
        return mDayOfWeek;
    }

    public CloudFile getCloudFile() {
        return mCloudFile;
    }

    /**
     * Returns cached text at once; on a cache miss it queues a disk read and returns null for this
     * call.
     */
    public String getText() {
        final String ret;
        if (mTextRef != null && mTextRef.get() != null) {
            ret = mTextRef.get();
        } else {
            final File file = getDataFile();
            ImageManager.get().getLoadFromDiskExecutor().execute(new LoadTextTask(this, file));
            ret = null;
        }

        return ret;
    }

    public Image getImage() {
        if (mImageRef == null) {
            return null;
        } else {
            return mImageRef.get();
        }
    }

    /**
     * Does nothing for image-based types. Cached text is posted to the main thread, so the view is
     * updated on the UI thread whichever thread calls this. A reference whose text was collected
     * is dropped before reloading.
     */
    public void loadTextToView(TextView textView) {
        if (isTextBased()) {
            if (mTextRef != null) {
                final String text = mTextRef.get();
                if (text != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            textView.setText(text);
                        }
                    });
                    return;
                } else {
                    mTextRef = null;
                }
            }
            final File file = getDataFile();
            // The view's tag records which entry was last asked to fill it before the read is
            // queued.
            textView.setTag(this);
            ImageManager.get().getLoadFromDiskExecutor().execute(new LoadTextToViewTask(this, file, textView));
        }
    }

    /**
     * Only bookmark and cut_out types load an image. The result is kept weakly so that getImage
     * can return it while it is still in memory.
     */
    public void loadImageToView(ImageView imageView) {
        if (mType.equals(TYPE_BOOKMARK) || mType.equals(TYPE_CUT_OUT)) {
            final File file = getDataFile();
            mImageRef = new WeakReference<>(ImageManager.get().fromFile(file, imageView));
        }
    }

    /**
     * For bookmarks the file is the page thumbnail in the document's PDF cache, named by
     * zero-based index: raw page 5 gives "4.thumb". The method returns null for av_bookmark or any
     * other type, for a cut or text entry with no cloud file, for a bookmark with no PDF, or when
     * any error is thrown.
     */
    public File getDataFile() {
        try {
            if (mType.equals(TYPE_CUT_OUT) || mType.equals(TYPE_TEXT_CUT) || mType.equals(TYPE_TEXT_ARTICLE)) {
                if (mCloudFile != null) {
                    return mCloudFile.getFile();
                }
            } else if (mType.equals(TYPE_BOOKMARK)) {
                if (mPdf == null) {
                    return null;
                } else {
                    final ZipDir zipDir = App.get().getZipDirForDoc(mPdf);
                    return new File(zipDir.getPdfCacheDir(), Integer.toString(mRawPageNo - 1) + ".thumb");
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    public boolean isImageBased() {
        return mType.equals(TYPE_BOOKMARK) || mType.equals(TYPE_CUT_OUT);
    }

    public boolean isScreenCut() {
        return mType.equals(TYPE_CUT_OUT);
    }

    public boolean isTextBased() {
        return mType.equals(TYPE_TEXT_CUT) || mType.equals(TYPE_TEXT_ARTICLE);
    }

    public boolean isTextCut() {
        return mType.equals(TYPE_TEXT_CUT);
    }

    public int getPdfDocumentId() {
        return mPdfDocumentId;
    }

    public String getType() {
        return mType;
    }

    public int getPdfGroupId() {
        return mPdfGroupId;
    }

    public Date getPdfReleaseDate() {
        return mPdfReleaseDate;
    }

    public PdfDocument getPdfDocument() {
        return mPdf;
    }

    public boolean ismRequirePdfToShow() {
        return mRequirePdfToShow;
    }

    /**
     * With no PDF attached, the document counts as not downloaded.
     */
    public boolean isPdfDownloaded() {
        if (mPdf == null) {
            return false;
        } else {
            // zip dir status 3 marks a fully downloaded document
            return App.get().getZipDirForDoc(mPdf).getStatus() == ZipDir.STATUS_READY;
        }
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public String getArticleId() {
        return mArticleId;
    }

    public Object getFileData() {
        return mFileData;
    }

    public void setFileData(Object data) {
        mFileData = data;
    }

    /**
     * Returns false when there is nothing to save or when writing fails. A Bitmap is written as
     * PNG, where the quality argument has no effect because PNG is lossless; any other object is
     * written as its toString text in UTF-8.
     */
    public boolean saveDataToPath(String dataPath) {
        if (mFileData == null)
            return false;
        FileOutputStream os = null;
        try {
            final File file = new File(dataPath);
            os = new FileOutputStream(file);

            if (mFileData instanceof Bitmap) {
                Bitmap bitmap = (Bitmap) mFileData;
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                mFileData = null;
                return true;
            } else {
                final OutputStreamWriter osw = new OutputStreamWriter(os, "utf-8");
                osw.write(mFileData.toString());
                osw.flush();
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            try {
                os.close();
            } catch (Throwable e) {

            }
        }
        return false;
    }

    /**
     * Records the release date as epoch milliseconds, and nests the key-value entry and the cloud
     * file only when they are present. If any put fails, the method returns an empty object
     * instead of partial data.
     */
    public JSONObject toJSONObject() {
        try {
            JSONObject ret = new JSONObject();
            ret.put("cbType", mType);
            ret.put("cbPdfId", mPdfDocumentId);
            ret.put("cbArticleId", mArticleId);
            ret.put("cbPdfGroupId", mPdfGroupId);
            ret.put("cbRawPageNo", mRawPageNo);
            ret.put("cbRequirePdf", mRequirePdfToShow);
            ret.put("cbTimestamp", mTimestamp);
            // Written only when a release date is set.
            if (mPdfReleaseDate != null) {
                ret.put("cbReleaseDate", mPdfReleaseDate.getTime());
            }
            ret.put("cbPlatform", mPlatform);
            if (mCloudKV != null) {
                ret.put("cbCloudKV", mCloudKV.toJSONObject());
            }
            if (mCloudFile != null) {
                ret.put("cbCloudFile", mCloudFile.toJSONObject());
            }
            return ret;
        } catch (Throwable e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

}
