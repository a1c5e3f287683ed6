/*
 * A bound Android service whose binder stub turns each remote call into the same call on the
 * manager from CloudBookmarksManager.get(). Release dates arrive as epoch milliseconds and become
 * Date objects again; custom bookmarks arrive as JSON and are rebuilt through the factory. The
 * stub returns results directly and adds no events or error handling of its own.
 */
package com.obnomex.p4p.cloud;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.File;
import java.util.Date;

public class CloudBookmarksService extends Service {
    private final ICloudBookmarksServiceInterface.Stub serviceStub = new ICloudBookmarksServiceInterface.Stub() {
        @Override
        public String addCustomBookmark(String json) {
            // The factory rebuilds the bookmark from the caller's JSON; the file path is read
            // before addBookmark and returned so the caller can write the bookmark's payload to
            // that file.
            CloudBookmark bookmark = CloudBookmarksManager.getFactory().createCloudBookmarkFromJSON(json);

            File file = bookmark.getCloudFile().getFile();

            CloudBookmarksManager.get().addBookmark(bookmark);

            return file.getAbsolutePath();
        }

        @Override
        public int getLastReadRawPageIdx(int pdfDocumentId) {
            return CloudBookmarksManager.get().getLastReadRawPageIdx(pdfDocumentId);
        }

        @Override
        public boolean hasAvBookmark(int pdfGroupId, int pdfDocumentId, String articleId) throws RemoteException {
            return CloudBookmarksManager.get().hasAvBookmark(pdfGroupId, pdfDocumentId, articleId);
        }

        @Override
        public boolean hasBookmark(int pdfGroupId, int pdfDocumentId) {
            return CloudBookmarksManager.get().hasBookmark(pdfGroupId, pdfDocumentId);
        }

        @Override
        public void setAvBookmark(int pdfGroupId, int pdfDocumentId, String articleId) throws RemoteException {
            CloudBookmarksManager.get().setAvBookmark(pdfGroupId, pdfDocumentId, articleId);
        }

        @Override
        public void setBookmark(int pdfGroupId, int pdfDocumentId, long pdfReleaseDate, int rawPageNo) {
            // Rebuilds the Date from the epoch milliseconds sent by
            // CloudBookmarksManagerViaService.setBookmark.
            CloudBookmarksManager.get().setBookmark(pdfGroupId, pdfDocumentId, new Date(pdfReleaseDate), rawPageNo);
        }

        @Override
        public void setLastReadPage(int pdfDocumentId, int rawPageNo) {
            CloudBookmarksManager.get().setLastReadPage(pdfDocumentId, rawPageNo);
        }

        @Override
        public void synchronize() {
            CloudBookmarksManager.get().synchronize();
        }

        @Override
        public void unsetAvBookmark(int pdfGroupId, int pdfDocumentId, String articleId) throws RemoteException {
            CloudBookmarksManager.get().unsetAvBookmark(pdfGroupId, pdfDocumentId, articleId);
        }

        @Override
        public void unsetBookmark(int pdfGroupId, int pdfDocumentId) {
            CloudBookmarksManager.get().unsetBookmark(pdfGroupId, pdfDocumentId);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind receives the same stub instance.
        return serviceStub;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed while started.
        return START_STICKY;
    }
}
