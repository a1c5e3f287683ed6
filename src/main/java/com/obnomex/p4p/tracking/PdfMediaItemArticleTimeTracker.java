/*
 * Supplies article metadata by list position to ArticleTimeTracker, reading from a list of PDF
 * media items. Every getter first resolves the item at that position. A null list or an item that
 * is not PdfArticleJson yields the default: "" for text, or mPdfId for the document id.
 */
package com.obnomex.p4p.tracking;

import androidx.annotation.Nullable;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.util.TextUtils;

import java.util.List;

public class PdfMediaItemArticleTimeTracker extends ArticleTimeTracker {
    protected List<PdfMedia.PdfMediaItem> mArticles;
    /**
     * Holds a fixed document id for all articles, or -1 to read each article's own id instead.
     */
    protected int mPdfId;

    /**
     * init with an article list. If articleDocId is set to -1, the document id obtained from each article json will be used.
     */
    public PdfMediaItemArticleTimeTracker(List<PdfMedia.PdfMediaItem> articles, int articleDocId) {
        mArticles = articles;
        mPdfId = articleDocId;
    }

    @Nullable
    private PdfMedia.PdfArticleJson getArticleJson(int articlePos) {
        if(mArticles != null){
            // articlePos must be a valid index into the list, because get throws on an
            // out-of-range position.
            PdfMedia.PdfMediaItem item = mArticles.get(articlePos);
            if(item instanceof PdfMedia.PdfArticleJson){
                return (PdfMedia.PdfArticleJson) item;
            }
        }
        return null;
    }

    @Override
    public int getArticleDocId(int articlePos) {
        PdfMedia.PdfArticleJson articleJson = getArticleJson(articlePos);
        int docId = mPdfId;
        // With mPdfId 42 every position reports 42. With -1 it uses the article's document id,
        // then the JSON "document_id", and stays -1 if both are absent or the item is not an
        // article.
        if(docId == -1 && articleJson != null){
            docId = articleJson.getDocumentId();
            if(docId == -1){
                docId = articleJson.getItemJsonObject().optInt("document_id", -1);
            }
        }
        return docId;
    }

    @Override
    public String getArticleId(int articlePos) {
        PdfMedia.PdfArticleJson articleJson = getArticleJson(articlePos);
        // Non-article items give "" instead of null.
        return articleJson != null? articleJson.getArticleStringId() : "";
    }

    @Override
    public String getArticleRessort(int articlePos) {
        PdfMedia.PdfArticleJson articleJson = getArticleJson(articlePos);
        if (articleJson != null) {
            // Content fields are checked only for null, so an empty "resortTracking" value is
            // still returned. Getter values must also be non-empty. The first match wins, and ""
            // is returned when nothing matches.
            if(articleJson.getContent("resortTracking") != null){
                return articleJson.getContent("resortTracking");
            }else if(articleJson.getResort() != null && !articleJson.getResort().isEmpty()) {
                return articleJson.getResort();
            }else if(articleJson.getContent("resort") != null){
                return articleJson.getContent("resort");
            }else if(articleJson.getContent("subheadline") != null){
                return articleJson.getContent("subheadline");
            }else if(articleJson.getContent("ressort") != null){
                return articleJson.getContent("ressort");
            }else if(articleJson.getRessort() != null && !articleJson.getRessort().isEmpty()){
                return articleJson.getRessort();
            }else if(articleJson.getMainRessort() != null && !articleJson.getMainRessort().isEmpty()){
                return articleJson.getMainRessort();
            }else if(articleJson.getContent("category") != null){
                return articleJson.getContent("category");
            }
        }
        return "";
    }

    @Override
    public String getArticleTitle(int articlePos) {
        PdfMedia.PdfArticleJson articleJson = getArticleJson(articlePos);
        if (articleJson != null) {
            // Titles use the same null-versus-empty rules as the ressort, and HTML is stripped in
            // every branch.
            if(articleJson.getContent("title") != null){
                return TextUtils.removeHtmlTags(articleJson.getContent("title"));
            }else if(articleJson.getTitle() != null && !articleJson.getTitle().isEmpty()) {
                return TextUtils.removeHtmlTags(articleJson.getTitle());
            }else if(articleJson.getFullTitle() != null && !articleJson.getFullTitle().isEmpty()){
                return TextUtils.removeHtmlTags(articleJson.getFullTitle());
            }
        }
        return "";
    }
}
