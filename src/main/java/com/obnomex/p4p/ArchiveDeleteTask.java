package com.obnomex.p4p;

import android.app.Dialog;
import android.util.Log;

import com.obnomex.events.EV;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.model.PdfDocument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Deletes downloaded documents in the background: their local access, their bookmarks, their
 * entries in the archive and their files. The given dialog is shown while the task runs.
 * Afterwards listeners are told that the task is done and that the document access changed.
 */
public class ArchiveDeleteTask extends P4PAsyncTask<Void, Void, Void> {

    private static final String TAG = ArchiveDeleteTask.class.getSimpleName();

    protected final List<PdfDocument> mTargetDocs;
    protected final Dialog mProgressDialog;

    public ArchiveDeleteTask(Collection<PdfDocument> docs, Dialog progressDialog) {
        // The list is copied, so later changes to the caller's collection do not affect the task;
        // null gives an empty run that still reports done.
        mTargetDocs = docs == null ? new ArrayList<PdfDocument>() : new ArrayList<PdfDocument>(docs);
        mProgressDialog = progressDialog;
    }

    @Override
    protected void onPreExecute() {
        try {
            // Shown only if not already showing; a failure to show is logged and the deletion
            // still runs.
            if (mProgressDialog != null && !mProgressDialog.isShowing())
                mProgressDialog.show();
        } catch (Throwable t) {
            Log.e(TAG, "onPreExecute", t);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Local access is revoked for all documents before any of their data is removed.
        App.get().abo().revokeLocalDocAccess(mTargetDocs);
        for (int i = 0; i < mTargetDocs.size(); i++) {
            PdfDocument pdf = mTargetDocs.get(i);
            // A failure for one document is logged, and the next one is still handled.
            try {
                if (CloudBookmarksManager.get() != null)
                    CloudBookmarksManager.get().removeAllForPdf(pdf.getId());
                if (BookmarksManager.get() != null)
                    BookmarksManager.get().removeBookmarksForDoc(pdf.getId());
                App.get().getZipDirForDoc(pdf).delete();
            } catch (Throwable t) {
                Log.e(TAG, "delete " + pdf.getId(), t);
            }
        }
        // Archive entries are removed for every document, even those whose bookmarks or files
        // failed to delete.
        App.get().archive().removeDocuments(mTargetDocs);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        finish();
    }

    @Override
    protected void onCancelled() {
        // A cancelled run also dismisses the dialog and notifies listeners, so listeners see the
        // end either way.
        finish();
    }

    private void finish() {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing())
                mProgressDialog.dismiss();
        } catch (Throwable ignore) {
        }
        // Posted with null data; receivers get only the event name.
        EV.post("evArchivDeleteTaskDone", null);
        App.get().fireDocAccessUpdated();
    }
}
