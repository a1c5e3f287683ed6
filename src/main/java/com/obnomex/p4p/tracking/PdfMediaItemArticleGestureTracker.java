/*
 * Reports a gesture on a PDF article to P4PLifeTracker. trackGesture accepts only PdfArticleJson
 * items and gathers the article id, document id, ressort and title through the overridable getters
 * below, each of which tries several sources in turn. It then upper-cases the ressort, strips HTML
 * from the title and sends one event stamped in whole seconds, returning whether an event was
 * sent.
 */
package com.obnomex.p4p.tracking;

import com.obnomex.analytics.P4PLifeTracker;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.TextUtils;

public class PdfMediaItemArticleGestureTracker extends PdfMediaGestureTracker {

    public PdfMediaItemArticleGestureTracker(PdfReaderActivity readerActivity) {
        super(readerActivity);
    }

    @Override
    public int getArticleDocId(PdfMedia.PdfMediaItem item){
        // A positive issue id from the open reader wins over the article's own document id, but
        // only while the activity is still available.
        if(mActivity.get() != null && mActivity.get().getPdfIssueId() > 0){
            return mActivity.get().getPdfIssueId();
        }else if(item instanceof PdfMedia.PdfArticleJson){
            int docId = ((PdfMedia.PdfArticleJson)item).getDocumentId();
            // A document id of zero or below is reported as -1, so a docId of 0 gives -1.
            return docId > 0? docId : -1;
        }
        return -1;
    }

    @Override
    public String getArticleId(PdfMedia.PdfArticleJson articleJson){
        String articleId = articleJson.getArticleStringId();
        // An empty id counts as missing, just like null, and falls back to the "articleId" content
        // field.
        if(articleId == null || articleId.length() <= 0){
            articleId = articleJson.getContent("articleId");
        }
        return articleId;
    }

    @Override
    public String getArticleRessort(PdfMedia.PdfArticleJson articleJson) {
        // Takes the first non-null, non-empty value from eight sources in this fixed order. If
        // every source misses, the result can still be null or empty.
        String articleRessort = articleJson.getContent("resortTracking");
        if(articleRessort == null || articleRessort.length() <= 0){
            articleRessort = articleJson.getResort();
        }
        if(articleRessort == null || articleRessort.length() <= 0){
            articleRessort = articleJson.getContent("resort");
        }
        if(articleRessort == null || articleRessort.length() <= 0){
            articleRessort = articleJson.getContent("subheadline");
        }
        if(articleRessort == null || articleRessort.length() <= 0){
            articleRessort = articleJson.getContent("ressort");
        }
        if(articleRessort == null || articleRessort.length() <= 0){
            articleRessort = articleJson.getRessort();
        }
        if(articleRessort == null || articleRessort.length() <= 0){
            articleRessort = articleJson.getMainRessort();
        }
        if(articleRessort == null || articleRessort.length() <= 0){
            articleRessort = articleJson.getContent("category");
        }
        return articleRessort;
    }

    @Override
    public String getArticleTitle(PdfMedia.PdfArticleJson articleJson) {
        // Tries the "title" field, then getTitle, then getFullTitle, treating empty strings as
        // missing, and returns null if all three miss.
        String articleTitle = articleJson.getContent("title");
        if(articleTitle == null || articleTitle.length() <= 0){
            articleTitle = articleJson.getTitle();
        }
        if(articleTitle == null || articleTitle.length() <= 0){
            articleTitle = articleJson.getFullTitle();
        }
        return articleTitle;
    }

    @Override
    public int issueType(PdfMedia.PdfMediaItem item) {
        // Here issueType and isLocal both return 0, and those values fill the last two arguments
        // of the tracking call.
        return 0;
    }

    @Override
    public int isLocal(PdfMedia.PdfArticleJson articleJson) {
        return 0;
    }

    @Override
    public boolean trackGesture(PdfMedia.PdfMediaItem element, String eventName) {
        if(element instanceof PdfMedia.PdfArticleJson){
            PdfMedia.PdfArticleJson articleJson = (PdfMedia.PdfArticleJson)element;

            String articleId = getArticleId(articleJson);
            // Only a null id stops tracking, and the false result tells the caller no event was
            // sent.
            if(articleId == null) return false;

            int articleDocId = getArticleDocId(element);
            String ressort = getArticleRessort(articleJson);
            // A null ressort becomes "" so the upper-casing below cannot throw, while a null title
            // is passed on as null.
            ressort = (ressort == null)? "" : ressort;
            String articleTitle = getArticleTitle(articleJson);

            ressort = ressort.toUpperCase();
            articleTitle = articleTitle != null? TextUtils.removeHtmlTags(articleTitle) : articleTitle;

            // The event name gets "_article" appended, so "tap" becomes "tap_article". The
            // timestamp uses integer division, so 12345 ms gives 12.
            P4PLifeTracker.get().trackEvent(
                    eventName + "_article"
                    , articleId
                    , articleDocId
                    , ressort
                    , articleTitle
                    , System.currentTimeMillis() / 1000  //timestamp
                    , 0
                    , issueType(articleJson)
                    , isLocal(articleJson)
            );
            return true;
        }
        // Items that are not article JSON are never tracked.
        return false;
    }
}
