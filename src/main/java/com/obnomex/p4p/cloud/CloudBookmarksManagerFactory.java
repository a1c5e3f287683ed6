/*
 * Builds CloudBookmark objects from cloud key-value entries whose keys encode page or article
 * bookmarks, from cloud files whose metadata names a bookmark type, and from JSON. It also creates
 * new text-article and cut-out bookmarks with fresh metadata and a cloud file. The key- and
 * file-based builders look the PDF up first in the current places and then in the archive, take
 * its release date, and split that date into year, month and day fields through Calendar, falling
 * back to the epoch when no document is found. The bookmark builders catch every Throwable, print
 * it and return null, so callers must test for null. It also creates the two kinds of bookmark
 * manager, and sends unknown keys and file types to overridable hooks that return null here.
 */
package com.obnomex.p4p.cloud;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.Parse;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class CloudBookmarksManagerFactory {

    /**
     * Deleted entries and keys without the "av_" prefix give null; the entry's value is read as
     * the bookmark timestamp, with 0 when it cannot be read as a long.
     */
    public CloudBookmark createCloudAvBookmark(CloudKV cloudKV) {
        try {
            if (cloudKV.isDeleted()) return null;
            if (!cloudKV.key().startsWith("av_")) return null;

            CloudBookmark bookmark = new CloudBookmark();
            bookmark.mPlatform = "";
            bookmark.mCloudKV = cloudKV;
            bookmark.mTimestamp = cloudKV.valAsLong(0l);

            // key format: av_<groupId>_<pdfDocumentId>_<articleId>
            String[] parts = cloudKV.key().split("_", 4);
            // The split uses a limit of 4 so an article id that holds underscores stays whole,
            // e.g. "av_3_120_a_b" gives group 3, document 120 and article "a_b"; fewer than four
            // parts is a malformed key, which is deleted from the cloud store before null is
            // returned.
            if (parts.length != 4) {
                cloudKV.delete();
                return null;
            }
            // A non-numeric group or document id throws NumberFormatException, which the catch
            // below turns into null without deleting the key.
            int groupId = Integer.parseInt(parts[1]);
            int pdfDocumentId = Integer.parseInt(parts[2]);
            String articleId = parts[3];

            bookmark.mPdfGroupId = groupId;
            bookmark.mPdfDocumentId = pdfDocumentId;
            bookmark.mArticleId = articleId;
            // The key holds no page number, so the raw page is set to -1.
            bookmark.mRawPageNo = -1;
            bookmark.mType = "av_bookmark";
            bookmark.mRequirePdfToShow = true;

            // If neither the loaded places nor the archive know the document, mPdf stays unset and
            // the group id from the key is kept.
            PdfDocument doc = App.get().getState().getPdfPlaces().findDocumentById(pdfDocumentId);
            if (doc == null) doc = App.get().archive().getDocument(pdfDocumentId);

            if (doc != null) {
                bookmark.mPdf = doc;
                // A found document's own group id replaces the one parsed from the key.
                bookmark.mPdfGroupId = doc.getGroupId();
                bookmark.mPdfReleaseDate = doc.getReleaseDateFull();
            }

            // Without a release date the calendar is set to the epoch, so the date fields take the
            // epoch's values in the default time zone; Calendar.MONTH is zero-based, so January is
            // 0.
            Calendar cal = Calendar.getInstance();
            cal.setTime(
                    bookmark.mPdfReleaseDate != null ? bookmark.mPdfReleaseDate : new Date(0l)
            );

            bookmark.mYear = cal.get(Calendar.YEAR);
            bookmark.mMonth = cal.get(Calendar.MONTH);
            bookmark.mDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            bookmark.mDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

            return bookmark;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Dispatches on the key prefix: "bmp_" to page bookmarks, "av_" to article bookmarks, anything
     * else to the createCustomCloudBookmark hook.
     */
    public CloudBookmark createCloudBookmark(CloudKV cloudKV) {
        try {
            if (cloudKV.isDeleted()) return null;
            if (cloudKV.key().startsWith("bmp_")) return createCloudPageBookmark(cloudKV);
            if (cloudKV.key().startsWith("av_")) return createCloudAvBookmark(cloudKV);
            return createCustomCloudBookmark(cloudKV);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    public CloudBookmark createCloudBookmarkArticle(String content, int pdfDocumentId, int pdfGroupId, Date pdfReleaseDate, int rawPageNo, String articleId) {
        try {
            CloudBookmark bookmark = new CloudBookmark();

            // metadata
            bookmark.mType = "text_article";
            bookmark.mPdfGroupId = pdfGroupId;
            bookmark.mPdfDocumentId = pdfDocumentId;
            bookmark.mArticleId = articleId;
            bookmark.mPdfReleaseDate = pdfReleaseDate;
            // The caller's page index is shifted up by one before it is stored and sent, so index
            // 0 is written as Pageid "1".
            bookmark.mRawPageNo = rawPageNo + 1;
            bookmark.mPlatform = getPlatform();
            bookmark.mTimestamp = getTimestamp();

            // Keys such as "Issueid" and "Pageid" are the names createCloudBookmarkCustom reads
            // back with getMeta, and every number is stored as a string; the cloud file below
            // takes a name from genUniqueFileName and the current time.
            JSONObject customData = new JSONObject();

            customData.put("Type", bookmark.mType);
            customData.put("Groupid", Integer.toString(bookmark.mPdfGroupId));
            customData.put("Issueid", Integer.toString(bookmark.mPdfDocumentId));
            customData.put("Articleid", bookmark.mArticleId);
            customData.put("Pageid", Integer.toString(bookmark.mRawPageNo));
            customData.put("Platform", bookmark.mPlatform);
            customData.put("Timestamp", Long.toString(bookmark.mTimestamp));

            // cloudfile
            bookmark.mCloudFile = new CloudFile(
                    CloudManager.get(), genUniqueFileName(),
                    new Date(), customData
                    , false
            );

            // derived data
            if (App.get().getState() != null) {
                // Only the loaded places are searched here, not the archive; with no app state,
                // mPdf stays unset.
                bookmark.mPdf = App.get().getState().getPdfPlaces().findDocumentById(bookmark.mPdfDocumentId);
            }

            bookmark.setFileData(content);
            return bookmark;

        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Works like the article builder but has no article id, and the bitmap becomes the bookmark's
     * data.
     */
    public CloudBookmark createCloudBookmarkCutOut(Bitmap cutOutImage, int pdfDocumentId, int pdfGroupId, Date pdfReleaseDate, int rawPageNo) {
        try {
            CloudBookmark bookmark = new CloudBookmark();

            // metadata
            bookmark.mType = "cut_out";
            bookmark.mPdfGroupId = pdfGroupId;
            bookmark.mPdfDocumentId = pdfDocumentId;
            bookmark.mPdfReleaseDate = pdfReleaseDate;
            bookmark.mRawPageNo = rawPageNo + 1;
            bookmark.mPlatform = getPlatform();
            bookmark.mTimestamp = getTimestamp();

            JSONObject customData = new JSONObject();

            customData.put("Type", bookmark.mType);
            customData.put("Groupid", Integer.toString(bookmark.mPdfGroupId));
            customData.put("Issueid", Integer.toString(bookmark.mPdfDocumentId));
            customData.put("Pageid", Integer.toString(bookmark.mRawPageNo));
            customData.put("Platform", bookmark.mPlatform);
            customData.put("Timestamp", Long.toString(bookmark.mTimestamp));

            // cloudfile
            bookmark.mCloudFile = new CloudFile(
                    null, genUniqueFileName(),
                    new Date(), customData
                    , false
            );

            // derived data
            if (App.get().getState() != null) {
                bookmark.mPdf = App.get().getState().getPdfPlaces().findDocumentById(bookmark.mPdfDocumentId);
            }

            bookmark.setFileData(cutOutImage);
            return bookmark;

        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Malformed JSON throws while parsing and is caught, giving null.
     */
    public CloudBookmark createCloudBookmarkFromJSON(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            return createCloudBookmarkFromJSON(jsonObject);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The manager is registered for cloud-manager initialisation, sync and file-ready events
     * before it is returned.
     */
    public CloudBookmarksManager createCloudBookmarksManagerInstance(Context context) {
        CloudBookmarksManager manager = new CloudBookmarksManager();
        EV.register("evCloudManagerInitialized", manager);
        EV.register("evCloudManagerSync", manager);
        EV.register("evCloudManagerFileReady", manager);
        return manager;
    }

    /**
     * BIND_AUTO_CREATE starts the service if it is not running; the manager is returned before the
     * connection completes, so until onServiceConnected runs its calls find no service and return
     * their defaults.
     */
    public CloudBookmarksManager createCloudBookmarksManagerViaServiceInstance(Context context) {
        try {
            CloudBookmarksManagerViaService manager = new CloudBookmarksManagerViaService();
            context.bindService(new Intent(context, CloudBookmarksService.class), manager.serviceConnection, Context.BIND_AUTO_CREATE);
            return manager;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    public CloudBookmark createCloudPageBookmark(CloudKV cloudKV) {
        try {
            if (cloudKV.isDeleted()) return null;
            if (!cloudKV.key().startsWith("bmp_")) return null;

            CloudBookmark bookmark = new CloudBookmark();
            bookmark.mPlatform = "";
            bookmark.mCloudKV = cloudKV;
            bookmark.mTimestamp = cloudKV.valAsLong(0l);

            // key format: bmp_<pdfDocumentId>_<rawPageNo>
            String[] parts = cloudKV.key().split("_");
            // The split has no limit, so a key with extra underscores or missing parts fails this
            // test and is deleted before null is returned.
            if (parts.length != 3) {
                cloudKV.delete();
                return null;
            }
            int pdfDocumentId = Integer.parseInt(parts[1]);
            int rawPageNo = Integer.parseInt(parts[2]);

            bookmark.mPdfDocumentId = pdfDocumentId;
            bookmark.mRawPageNo = rawPageNo;
            bookmark.mType = "bookmark";
            bookmark.mRequirePdfToShow = true;

            // The group id comes only from a found document, since the key holds none; when no
            // document is found, mPdfGroupId is not assigned here.
            PdfDocument doc = App.get().getState().getPdfPlaces().findDocumentById(pdfDocumentId);
            if (doc == null) doc = App.get().archive().getDocument(pdfDocumentId);

            if (doc != null) {
                bookmark.mPdf = doc;
                bookmark.mPdfGroupId = doc.getGroupId();
                bookmark.mPdfReleaseDate = doc.getReleaseDateFull();
            }

            Calendar cal = Calendar.getInstance();
            cal.setTime(
                    bookmark.mPdfReleaseDate != null ? bookmark.mPdfReleaseDate : new Date(0l)
            );

            bookmark.mYear = cal.get(Calendar.YEAR);
            bookmark.mMonth = cal.get(Calendar.MONTH);
            bookmark.mDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            bookmark.mDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

            return bookmark;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * The name is the current time in milliseconds as a decimal string, so two calls within the
     * same millisecond return the same name.
     */
    public String genUniqueFileName() {
        return Long.toString(System.currentTimeMillis());
    }

    /**
     * Kindle is tested before BlackBerry; any other device reports "Android".
     */
    public String getPlatform() {
        if (App.get().AMAZON_KINDLE()) return "Kindle";
        if (App.get().BLACKBERRY()) return "BB";
        else return "Android";
    }

    public long getTimestamp() {
        return App.get().getUnixTimestamp();
    }

    /**
     * Every field except the article id, release date, cloud KV and cloud file is required; a
     * missing one throws and yields null.
     */
    public CloudBookmark createCloudBookmarkFromJSON(JSONObject jsonObject) {
        try {
            CloudBookmark bookmark = new CloudBookmark();

            // getString, getInt, getBoolean and getLong throw JSONException when a key is missing
            // or of the wrong type, which the catch below turns into null.
            bookmark.mType = jsonObject.getString("cbType");
            bookmark.mPdfDocumentId = jsonObject.getInt("cbPdfId");
            bookmark.mArticleId = jsonObject.optString("cbArticleId", null); // optional field
            bookmark.mPdfGroupId = jsonObject.getInt("cbPdfGroupId");
            bookmark.mRawPageNo = jsonObject.getInt("cbRawPageNo");
            bookmark.mRequirePdfToShow = jsonObject.getBoolean("cbRequirePdf");
            bookmark.mTimestamp = jsonObject.getLong("cbTimestamp");
            // The release date is stored as epoch milliseconds, and is left out when unset.
            bookmark.mPdfReleaseDate = jsonObject.has("cbReleaseDate") ? new Date(jsonObject.getLong("cbReleaseDate")) : null;
            bookmark.mPlatform = jsonObject.getString("cbPlatform");

            // optJSONObject yields null when the key is missing or is not an object, and that null
            // is what gets passed to fromJSON.
            bookmark.mCloudKV = CloudKV.fromJSON(
                    jsonObject.optJSONObject("cbCloudKV")
            );

            bookmark.mCloudFile = CloudFile.fromJSON(
                    jsonObject.optJSONObject("cbCloudFile")
            );

            // derived data
            if (App.get().getState() != null) {
                // Only the loaded places are searched here, not the archive.
                bookmark.mPdf = App.get().getState().getPdfPlaces().findDocumentById(bookmark.mPdfDocumentId);
            }

            return bookmark;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Deleted files give null; a file with no Type meta is treated as "bookmark", which is not one
     * of the three types handled here and so goes to the createCustomCloudBookmark hook.
     */
    public CloudBookmark createCloudBookmark(CloudFile cloudFile) {
        try {
            if (cloudFile.isDeleted()) return null;

            String type = cloudFile.getMeta("Type", "bookmark");

            if (type.equals("cut_out") || type.equals("text_cut")
                    || type.equals("text_article")
                    )
                return createCloudBookmarkCustom(cloudFile, type);
            else return createCustomCloudBookmark(cloudFile);

        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Has no try block of its own, so a failure in the document lookup propagates to
     * createCloudBookmark(CloudFile), which catches it and returns null. Missing Timestamp and
     * Issueid meta become 0 and -1.
     */
    private CloudBookmark createCloudBookmarkCustom(CloudFile cloudFile, String type) {
        CloudBookmark bookmark = new CloudBookmark();

        // required data
        bookmark.mType = type;
        bookmark.mCloudFile = cloudFile;
        bookmark.mTimestamp = Parse.longInteger(cloudFile.getMeta("Timestamp", null), 0l);
        bookmark.mPdfDocumentId = Parse.integer(cloudFile.getMeta("Issueid", null), -1);
        bookmark.mArticleId = cloudFile.getMeta("Articleid", null);

        // derived data
        PdfDocument doc = App.get().getState().getPdfPlaces().findDocumentById(bookmark.mPdfDocumentId);
        // The archive is consulted only when the loaded places do not have the document.
        if (doc == null) doc = App.get().archive().getDocument(bookmark.mPdfDocumentId);

        if (doc != null) {
            bookmark.mPdf = doc;
            bookmark.mPdfReleaseDate = doc.getReleaseDateFull();
        }

        // Uses the same epoch fallback as the key-based builders when no release date is known.
        Calendar cal = Calendar.getInstance();
        cal.setTime(
                bookmark.mPdfReleaseDate != null ? bookmark.mPdfReleaseDate : new Date(0l)
        );

        bookmark.mYear = cal.get(Calendar.YEAR);
        bookmark.mMonth = cal.get(Calendar.MONTH);
        bookmark.mDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        bookmark.mDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

        // other data
        bookmark.mRawPageNo = Parse.integer(cloudFile.getMeta("Pageid", null), 1);
        // Unlike page and article keys, the group id comes from the file metadata, not from the
        // document; a missing Groupid gives -1, a missing Pageid gives 1, a missing Requireissue
        // gives true, and a missing Platform gives this device's platform name.
        bookmark.mPdfGroupId = Parse.integer(cloudFile.getMeta("Groupid", "-1"), -1);
        bookmark.mRequirePdfToShow = Parse.bool(cloudFile.getMeta("Requireissue", "1"), true);
        bookmark.mPlatform = cloudFile.getMeta("Platform", getPlatform());

        return bookmark;
    }

    /**
     * Hook for subclasses to build a bookmark from an unknown cloud file type; returns null by default.
     */
    public CloudBookmark createCustomCloudBookmark(CloudFile cloudFile) {
        return null;
    }

    /**
     * Hook for subclasses to build a bookmark from an unknown cloud key; returns null by default.
     */
    public CloudBookmark createCustomCloudBookmark(CloudKV cloudKV) {
        return null;
    }

}
