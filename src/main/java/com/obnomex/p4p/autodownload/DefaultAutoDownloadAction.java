/*
 * Turns configured document ids and group ids into the list of documents one auto-download run
 * should fetch. runAction looks each id up in the app state's PDF places: a document id adds that
 * document, and a group id adds only that group's latest document. Ids that find nothing are
 * skipped, and both notification builders return null.
 */
package com.obnomex.p4p.autodownload;

import androidx.core.app.NotificationCompat;

import com.obnomex.p4p.AppState;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;

import java.util.ArrayList;

public class DefaultAutoDownloadAction extends AutoDownloadService.Action {

    private int[] documentIds;
    private int[] groupIds;

    public DefaultAutoDownloadAction(int[] documentIds, int[] groupIds) {
        super("DefaultAutoDownloadAction", true);
        this.documentIds = documentIds;
        this.groupIds = groupIds;
    }

    @Override
    public PdfDocument[] runAction(AppState state) {
        ArrayList<PdfDocument> arrDocs = new ArrayList<>();

        if (documentIds != null) {
            for (int i=0; i<documentIds.length; i++) {
                PdfDocument doc = state.getPdfPlaces().findDocumentById(documentIds[i]);
                if (doc != null) { arrDocs.add(doc); }
            } // for
        } // if

        if (groupIds != null) {
            for (int i=0; i<groupIds.length; i++) {
                PdfGroup pdfGroup = state.getPdfPlaces().findGroupById(groupIds[i]);
                if (pdfGroup != null) {
                    PdfDocument placeDoc = pdfGroup.getLatestDoc();
                    if (placeDoc != null) {
                        arrDocs.add(placeDoc);
                    }
                }
            }
        } // if

        // Documents found by id come first, then one per group, with no duplicate check: with
        // documentIds {5} and groupIds {2}, where group 2's latest document is 5, the result holds
        // document 5 twice.
        return arrDocs.toArray(new PdfDocument[arrDocs.size()]);
    }

    @Override
    public NotificationCompat.Builder prepareAutoDownloadProgressNotification() {
        return null;
    }

    @Override
    public NotificationCompat.Builder prepareAutoDownloadFinishedNotification(boolean success) {
        return null;
    }

} // class
