package com.obnomex.p4p.tmgs;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfPlaces;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One article hit of a search, topic monitor or bookmarks response: an entry of the "docs" array.
 * The issue is looked up in the current catalogue by its document id.
 */
public class TMGSArticle {

    public static final String K_GSID = "id";
    public static final String K_ARTICLE_ID = "article_id";
    public static final String K_DOCUMENT_ID = "document_id";
    public static final String K_DATE = "date";
    public static final String K_BOOKMARK_ID = "bookmark_id";

    protected String mGsId;
    /**
     * Never null, because TMGSItem builds its row id from the hash of this id.
     */
    protected String mArticleId = "";
    protected String mBookmarkId;
    protected int mIssueId = -1;
    protected Date mDate;

    /**
     * Article with only a date, used for dummy result sets.
     */
    public TMGSArticle(Date date) {
        mDate = date;
    }

    /**
     * Reads one object of the "docs" array. Unknown keys are skipped; a date that does not match
     * the given format leaves the date unset.
     */
    public TMGSArticle(JsonReader json, SimpleDateFormat sdf) throws IOException {
        json.beginObject();
        while (json.hasNext()) {
            String name = json.nextName();
            // A JSON null leaves the field at its default, so mArticleId stays "" and mIssueId
            // stays -1.
            if (json.peek() == JsonToken.NULL) {
                json.nextNull();
                continue;
            }
            if (name.equals(K_GSID)) {
                mGsId = json.nextString();
            } else if (name.equals(K_ARTICLE_ID)) {
                // Gson's nextString also accepts a number, so ids may arrive as JSON numbers or
                // strings.
                mArticleId = json.nextString();
            } else if (name.equals(K_DOCUMENT_ID)) {
                try {
                    // Surrounding blanks are trimmed. Text that does not parse gives -1, which
                    // getIssue treats as no issue.
                    mIssueId = Integer.parseInt(json.nextString().trim());
                } catch (NumberFormatException e) {
                    mIssueId = -1;
                }
            } else if (name.equals(K_DATE)) {
                String date = json.nextString();
                try {
                    // SimpleDateFormat is not thread-safe, so a format shared by readers on
                    // several threads gives wrong dates.
                    mDate = sdf.parse(date);
                } catch (Throwable t) {
                    mDate = null;
                }
            } else if (name.equals(K_BOOKMARK_ID)) {
                mBookmarkId = json.nextString();
            } else {
                // skipValue also skips nested objects and arrays, so unknown structured keys do
                // not break the loop.
                json.skipValue();
            }
        }
        json.endObject();
    }

    public String getArticleId() {
        return mArticleId;
    }

    public String getBookmarkId() {
        return mBookmarkId;
    }

    public Date getDate() {
        return mDate;
    }

    public String getGsId() {
        return mGsId;
    }

    /**
     * The issue of this article in the current catalogue, or null when the catalogue is not loaded
     * or does not hold it.
     */
    public PdfDocument getIssue() {
        if (mIssueId < 0) {
            return null;
        }
        try {
            // Any failure while reading the app state gives null instead of an exception.
            PdfPlaces places = App.get().getState().getPdfPlaces();
            return places == null ? null : places.findDocumentById(mIssueId);
        } catch (Throwable t) {
            return null;
        }
    }

    public int getIssueId() {
        return mIssueId;
    }
}
