/*
 * Removes downloaded documents older than the configured number of days when auto-delete is
 * enabled in App. Subclasses choose the documents in getDocsToRemove. doInBackground revokes local
 * access for the whole list, then deletes each document's bookmarks, archive entry and zip
 * directory. onPostExecute posts evOldIssuesAutoDeleteTaskDone with the list, or with null when
 * nothing was deleted.
 */
package com.obnomex.p4p;

import android.util.Log;

import com.obnomex.events.EV;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.model.ArchiveModel;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.download.zip.ZipDir;

import java.util.Date;
import java.util.List;

/**
 * To be overridden in subclass as needed, for
 * old issues removal
 */
public abstract class OldIssuesAutoDeleteTask
        extends P4PAsyncTask<Void, Void, List<PdfDocument>> {

    private static final String TAG = OldIssuesAutoDeleteTask.class
            .getSimpleName();

    @Override
    protected List<PdfDocument> doInBackground(Void... params) {
        // When disabled, returns null, which onPostExecute reports as nothing deleted.
        if (!App.get().oldIssuesAutoDeleteEnabled())
            return null;
        //
        List<PdfDocument> docsToRemove = null;
        try {
            docsToRemove =
                    getDocsToRemove(new Date(), App.get()
                            .getOldIssuesAutoDeleteDays());
        } catch (Throwable t){
            // A failing query leaves docsToRemove null, so the task ends without deleting
            // anything.
            Log.e(TAG, "getDocsToRemoveException", t);
        }
        //
        if (docsToRemove == null || docsToRemove.isEmpty())
            return docsToRemove;
        //else
        try {
            ArchiveModel amodel = App.get().archive();
            // Access is revoked for every document before any of them is removed.
            App.get().abo().revokeLocalDocAccess(docsToRemove);
            for (int i = 0; i < docsToRemove.size(); i++) {
                PdfDocument pdf = docsToRemove.get(i);
                // The zip directory is looked up before the document is removed from the archive.
                ZipDir zipDir = App.get().getZipDirForDoc(pdf);
                //remove bookmarks
                deleteBookmarks(pdf);
                //remove from db
                amodel.removeDocument(pdf);
                //remove files:
                zipDir.delete();
            }
            //
        } catch (Throwable t){
            // One exception stops the loop, so earlier documents stay deleted while later ones
            // remain; the full list is still returned.
            Log.e(TAG, "removingOldIssuesException", t);
        }
        return docsToRemove;
    }

    @Override
    protected void onPostExecute(List<PdfDocument> result) {
        if (result == null || result.isEmpty()) {
            Log.i(TAG, "No old issues deleted(" + result + ")");
            // Listeners get null here both for an empty result and when auto-delete is off.
            EV.post("evOldIssuesAutoDeleteTaskDone", null);
            return;
        }
        //else
        Log.i(TAG, result.size() + " old issues deleted");
        EV.post("evOldIssuesAutoDeleteTaskDone", result);
    }

    /**
     * Override: query in archive
     *
     * @param relativeToDate date to start looking from (usually current date...)
     * @param ageInDays      acceptable age of document
     */
    protected abstract List<PdfDocument> getDocsToRemove(Date relativeToDate,
                                                         int ageInDays);

    /**
     * Each bookmark manager is cleared only if its singleton exists.
     */
    protected void deleteBookmarks(PdfDocument pdf){
        if(CloudBookmarksManager.get()!=null) CloudBookmarksManager.get().removeAllForPdf(pdf.getId());
        if(BookmarksManager.get()!=null) BookmarksManager.get().removeBookmarksForDoc(pdf.getId());
    }

}
