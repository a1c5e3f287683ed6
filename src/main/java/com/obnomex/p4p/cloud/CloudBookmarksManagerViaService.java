/*
 * Runs bookmark operations through a binder interface to CloudBookmarksService instead of handling
 * them locally. The binder reference is set when the connection completes and cleared on
 * disconnect and on shutdown. Each method copies the field to a local first, tests it, and then
 * uses only the copy, so a disconnect between the test and the call cannot change what is called.
 * While no service is bound, queries return false or 0 and other calls do nothing; a
 * RemoteException is printed and treated the same way. Calls that add or remove a bookmark fire
 * the bookmarks-updated event once the remote call returns.
 */
package com.obnomex.p4p.cloud;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.obnomex.p4p.App;

import org.json.JSONObject;

import java.util.Date;

/**
 * Bookmarks manager that forwards its calls to the bound CloudBookmarksService.
 */
public class CloudBookmarksManagerViaService extends CloudBookmarksManager {
    /**
     * Null until onServiceConnected runs, and again after a disconnect or shutdown.
     */
    ICloudBookmarksServiceInterface service;
    /**
     * The factory passes this connection to bindService, and shutdown passes it to unbindService.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ICloudBookmarksServiceInterface.Stub.asInterface(binder);
            // Fires the updated event on connect, because until now every query has returned its
            // not-connected default.
            fireBookmarksUpdatedEvent();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };


    @Override
    public boolean addBookmark(CloudBookmark bookmark) {
        // The local copy keeps the null test and the remote call on the same reference.
        ICloudBookmarksServiceInterface service = this.service;
        if (service == null) return false;

        try {
            JSONObject jsonObject = bookmark.toJSONObject();

            // Only the bookmark's JSON crosses the binder; the service rebuilds the bookmark,
            // stores it and returns its file path, and the payload is then written to that path
            // here, so the result depends on that write.
            String filePath = service.addCustomBookmark(jsonObject.toString());

            return bookmark.saveDataToPath(filePath);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public int getLastReadRawPageIdx(int pdfDocumentId) {
        ICloudBookmarksServiceInterface service = this.service;
        // 0 is also what a RemoteException yields below, so a caller cannot tell a failure from
        // page index 0.
        if (service == null) return 0;

        try {
            return service.getLastReadRawPageIdx(pdfDocumentId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public boolean hasAvBookmark(int pdfGroupId, int pdfDocumentId, String articleId) {
        ICloudBookmarksServiceInterface service = this.service;
        if (service == null) return false;

        try {
            return service.hasAvBookmark(pdfGroupId, pdfDocumentId, articleId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;

    }

    @Override
    public boolean hasBookmark(int pdfGroupId, int pdfDocumentId) {
        ICloudBookmarksServiceInterface service = this.service;
        if (service == null) return false;

        try {
            return service.hasBookmark(pdfGroupId, pdfDocumentId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void setAvBookmark(int pdfGroupId, int pdfDocumentId, String articleId) {
        ICloudBookmarksServiceInterface service = this.service;
        if (service == null) return;

        try {
            service.setAvBookmark(pdfGroupId, pdfDocumentId, articleId);
            fireBookmarksUpdatedEvent();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setBookmark(int pdfGroupId, int pdfDocumentId, Date pdfReleaseDate, int rawPageNo) {
        ICloudBookmarksServiceInterface service = this.service;
        if (service == null) return;

        try {
            // The release date crosses the binder as epoch milliseconds, and the service turns it
            // back into a Date.
            service.setBookmark(pdfGroupId, pdfDocumentId, pdfReleaseDate.getTime(), rawPageNo);
            fireBookmarksUpdatedEvent();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setLastReadPage(int pdfDocumentId, int rawPageNo) {
        ICloudBookmarksServiceInterface service = this.service;
        if (service == null) return;

        try {
            service.setLastReadPage(pdfDocumentId, rawPageNo);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void shutdown() {
        // The service is asked to synchronize before the unbind; any Throwable from either step is
        // caught, and the field is cleared in every case so later calls do nothing.
        try {
            service.synchronize();
            App.get().unbindService(serviceConnection);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        service = null;

    }

    @Override
    public void synchronize() {
        ICloudBookmarksServiceInterface service = this.service;
        if (service == null) return;
        try {
            service.synchronize();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void unsetAvBookmark(int pdfGroupId, int pdfDocumentId, String articleId) {
        ICloudBookmarksServiceInterface service = this.service;
        if (service == null) return;

        try {
            service.unsetAvBookmark(pdfGroupId, pdfDocumentId, articleId);
            fireBookmarksUpdatedEvent();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void unsetBookmark(int pdfGroupId, int pdfDocumentId) {
        ICloudBookmarksServiceInterface service = this.service;
        if (service == null) return;
        try {
            service.unsetBookmark(pdfGroupId, pdfDocumentId);
            fireBookmarksUpdatedEvent();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


}
