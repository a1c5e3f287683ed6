package com.obnomex.p4p.cloud;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of {@link CloudBookmarksService}: lets the reader process use the cloud
 * bookmarks of the main process. Transaction codes and parcel field order must match on both
 * sides.
 */
public interface ICloudBookmarksServiceInterface extends IInterface
{
    String addCustomBookmark(String json) throws RemoteException;

    int getLastReadRawPageIdx(int pdfDocumentId) throws RemoteException;

    boolean hasAvBookmark(int pdfGroupId, int pdfDocumentId, String articleId) throws RemoteException;

    boolean hasBookmark(int pdfGroupId, int pdfDocumentId) throws RemoteException;

    void setAvBookmark(int pdfGroupId, int pdfDocumentId, String articleId) throws RemoteException;

    void setBookmark(int pdfGroupId, int pdfDocumentId, long pdfReleaseDate, int rawPageNo) throws RemoteException;

    void setLastReadPage(int pdfDocumentId, int rawPageNo) throws RemoteException;

    void synchronize() throws RemoteException;

    void unsetAvBookmark(int pdfGroupId, int pdfDocumentId, String articleId) throws RemoteException;

    void unsetBookmark(int pdfGroupId, int pdfDocumentId) throws RemoteException;

    abstract class Stub extends Binder implements ICloudBookmarksServiceInterface
    {
        /**
         * Written as the interface token by every Proxy call and checked by enforceInterface in
         * onTransact. Both processes must use the same string, or every call is refused.
         */
        private static final String DESCRIPTOR = "com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface";

        public Stub()
        {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in the same process
            // returns it and calls skip the parcels.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object in the same process, and a proxy that marshals calls otherwise.
         */
        public static ICloudBookmarksServiceInterface asInterface(IBinder binder)
        {
            if (binder == null)
                return null;
            // Returns non-null only when the binder lives in this process.
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof ICloudBookmarksServiceInterface)
            {
                return ((ICloudBookmarksServiceInterface) iface);
            }
            // Across processes each call is marshalled. It throws RemoteException (for example
            // DeadObjectException) when the other process is gone.
            return new Proxy(binder);
        }

        @Override public IBinder asBinder()
        {
            return this;
        }

        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                // System query for the interface name; it needs no interface token.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_addCustomBookmark:
                {
                    // Throws SecurityException when the token is not DESCRIPTOR. A parcel meant
                    // for another interface is then refused before any field is read.
                    data.enforceInterface(DESCRIPTOR);
                    String json = data.readString();
                    String result = this.addCustomBookmark(json);
                    // The no-exception header goes before the result because Proxy reads it first
                    // with readException. Swapping the order breaks the reply.
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getLastReadRawPageIdx:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int pdfDocumentId = data.readInt();
                    int result = this.getLastReadRawPageIdx(pdfDocumentId);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_hasAvBookmark:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int pdfGroupId = data.readInt();
                    int pdfDocumentId = data.readInt();
                    String articleId = data.readString();
                    boolean result = this.hasAvBookmark(pdfGroupId, pdfDocumentId, articleId);
                    reply.writeNoException();
                    // Booleans travel as an int, 1 or 0. Proxy reads any non-zero value as true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_hasBookmark:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int pdfGroupId = data.readInt();
                    int pdfDocumentId = data.readInt();
                    boolean result = this.hasBookmark(pdfGroupId, pdfDocumentId);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setAvBookmark:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int pdfGroupId = data.readInt();
                    int pdfDocumentId = data.readInt();
                    String articleId = data.readString();
                    this.setAvBookmark(pdfGroupId, pdfDocumentId, articleId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setBookmark:
                {
                    // Fields are read in the order Proxy.setBookmark writes them: group, document,
                    // release date (a long of 8 bytes), then page. Changing the order on one side
                    // only mixes up the values.
                    data.enforceInterface(DESCRIPTOR);
                    int pdfGroupId = data.readInt();
                    int pdfDocumentId = data.readInt();
                    long pdfReleaseDate = data.readLong();
                    int rawPageNo = data.readInt();
                    this.setBookmark(pdfGroupId, pdfDocumentId, pdfReleaseDate, rawPageNo);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setLastReadPage:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int pdfDocumentId = data.readInt();
                    int rawPageNo = data.readInt();
                    this.setLastReadPage(pdfDocumentId, rawPageNo);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_synchronize:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.synchronize();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unsetAvBookmark:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int pdfGroupId = data.readInt();
                    int pdfDocumentId = data.readInt();
                    String articleId = data.readString();
                    this.unsetAvBookmark(pdfGroupId, pdfDocumentId, articleId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unsetBookmark:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int pdfGroupId = data.readInt();
                    int pdfDocumentId = data.readInt();
                    this.unsetBookmark(pdfGroupId, pdfDocumentId);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not listed here go to Binder. It answers the codes of the system and returns
            // false for the others.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICloudBookmarksServiceInterface
        {
            private final IBinder remote;

            Proxy(IBinder remote)
            {
                this.remote = remote;
            }

            @Override public IBinder asBinder()
            {
                return remote;
            }

            @Override public String addCustomBookmark(String json) throws RemoteException
            {
                // Parcels come from a pool. Both are recycled in finally, also when transact or
                // readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(json);
                    // Flags 0 make the call synchronous: the calling thread blocks until the other
                    // process has replied.
                    remote.transact(TRANSACTION_addCustomBookmark, data, reply, 0);
                    // Rethrows an exception the service wrote in place of writeNoException, before
                    // any result is read.
                    reply.readException();
                    result = reply.readString();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override public int getLastReadRawPageIdx(int pdfDocumentId) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(pdfDocumentId);
                    remote.transact(TRANSACTION_getLastReadRawPageIdx, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override public boolean hasAvBookmark(int pdfGroupId, int pdfDocumentId, String articleId) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(pdfGroupId);
                    data.writeInt(pdfDocumentId);
                    // articleId may be null; writeString and readString carry null across.
                    data.writeString(articleId);
                    remote.transact(TRANSACTION_hasAvBookmark, data, reply, 0);
                    reply.readException();
                    // Matches writeInt(result ? 1 : 0) in onTransact.
                    result = reply.readInt() != 0;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override public boolean hasBookmark(int pdfGroupId, int pdfDocumentId) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(pdfGroupId);
                    data.writeInt(pdfDocumentId);
                    remote.transact(TRANSACTION_hasBookmark, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override public void setAvBookmark(int pdfGroupId, int pdfDocumentId, String articleId) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(pdfGroupId);
                    data.writeInt(pdfDocumentId);
                    data.writeString(articleId);
                    remote.transact(TRANSACTION_setAvBookmark, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public void setBookmark(int pdfGroupId, int pdfDocumentId, long pdfReleaseDate, int rawPageNo) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(pdfGroupId);
                    data.writeInt(pdfDocumentId);
                    data.writeLong(pdfReleaseDate);
                    data.writeInt(rawPageNo);
                    remote.transact(TRANSACTION_setBookmark, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public void setLastReadPage(int pdfDocumentId, int rawPageNo) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(pdfDocumentId);
                    data.writeInt(rawPageNo);
                    remote.transact(TRANSACTION_setLastReadPage, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public void synchronize() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_synchronize, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public void unsetAvBookmark(int pdfGroupId, int pdfDocumentId, String articleId) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(pdfGroupId);
                    data.writeInt(pdfDocumentId);
                    data.writeString(articleId);
                    remote.transact(TRANSACTION_unsetAvBookmark, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public void unsetBookmark(int pdfGroupId, int pdfDocumentId) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(pdfGroupId);
                    data.writeInt(pdfDocumentId);
                    remote.transact(TRANSACTION_unsetBookmark, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Codes are assigned by position from FIRST_CALL_TRANSACTION. Both sides must number the
         * methods the same way, so a new method goes at the end to keep the existing codes.
         */
        static final int TRANSACTION_addCustomBookmark = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getLastReadRawPageIdx = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_hasAvBookmark = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_hasBookmark = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_setAvBookmark = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_setBookmark = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_setLastReadPage = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_synchronize = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_unsetAvBookmark = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_unsetBookmark = IBinder.FIRST_CALL_TRANSACTION + 9;
    }
}
