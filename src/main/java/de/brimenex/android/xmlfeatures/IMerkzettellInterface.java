/*
 * Defines a Binder IPC contract for Merk entries and article read state, in the Stub/Proxy
 * pattern. A caller turns an IBinder into this interface with Stub.asInterface. Inside the same
 * process it gets the Stub object itself and calls go straight through. Otherwise a Proxy writes
 * the arguments into a Parcel and sends them under a transaction code, and the remote Stub's
 * onTransact reads them in the same order and calls the real implementation. Every method returns
 * a boolean carried as int 1 or 0. A default implementation can be installed once and answers
 * calls the remote side does not handle.
 */
package de.brimenex.android.xmlfeatures;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMerkzettellInterface extends IInterface
{
    /**
     * A no-op implementation: every call returns false and asBinder returns null. It is suitable
     * as the argument to Stub.setDefaultImpl.
     */
    class Default implements IMerkzettellInterface {
        @Override public boolean addMerk(String articleId, int merkId, int group_id, long updatedAt) throws RemoteException {
            return false;
        }

        @Override public boolean removeMerk(String articleId, int ts) throws RemoteException {
            return false;
        }

        @Override public boolean hasMerk(int date, int merkId, String articleId) throws RemoteException {
            return false;
        }

        @Override public boolean isArticleRead(String articleId) throws RemoteException {
            return false;
        }

        @Override public boolean markArticleRead(String articleId, int ts) throws RemoteException {
            return false;
        }

        @Override public boolean markArticleUnread(String articleId, int ts) throws RemoteException {
            return false;
        }

        @Override public android.os.IBinder asBinder() {
            return null;
        }
    }

    boolean addMerk(String articleId, int merkId, int group_id, long updatedAt) throws RemoteException;

    boolean removeMerk(String articleId, int ts) throws RemoteException;

    boolean hasMerk(int date, int merkId, String articleId) throws RemoteException;

    boolean isArticleRead(String articleId) throws RemoteException;

    boolean markArticleRead(String articleId, int ts) throws RemoteException;

    boolean markArticleUnread(String articleId, int ts) throws RemoteException;

    /**
     * The server side. A concrete subclass supplies the six methods, and the Binder framework
     * delivers incoming calls to onTransact.
     */
    abstract class Stub extends Binder implements IMerkzettellInterface
    {
        public Stub()
        {
            // Registers this object under the descriptor, so queryLocalInterface in asInterface
            // finds it when caller and stub share a process.
            this.attachInterface(this, "de.brimenex.android.xmlfeatures.IMerkzettellInterface");
        }

        /**
         * A null binder gives null. A binder whose Stub lives in this process gives that Stub, and
         * any other gives a new Proxy that forwards each call across processes.
         */
        public static IMerkzettellInterface asInterface(IBinder binder)
        {
            if (binder == null)
                return null;
            IInterface iface = binder.queryLocalInterface("de.brimenex.android.xmlfeatures.IMerkzettellInterface");
            if (iface != null && iface instanceof IMerkzettellInterface)
            {
                return ((IMerkzettellInterface)iface);
            }
            else
            {
                return (new Proxy(binder));
            }
        }

        public static IMerkzettellInterface getDefaultImpl()
        {
            return Proxy.defaultImpl;
        }

        /**
         * Accepts only the first non-null implementation. Later calls, or a null argument, return
         * false and leave the stored one unchanged. The value lives in a static field, so all
         * Proxy instances share it.
         */
        public static boolean setDefaultImpl(IMerkzettellInterface impl)
        {
            if (Proxy.defaultImpl == null && impl != null)
            {
                Proxy.defaultImpl = impl;
                return true;
            }
            else
            {
                return false;
            }
        }

        /**
         * Each case checks the interface token written by the Proxy and reads the arguments in
         * exactly the order the Proxy wrote them. It then calls the implementation and writes "no
         * exception" followed by the result as 1 or 0. Changing order or types on one side only
         * makes the other side misread the parcel.
         */
        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                // Answers the framework's descriptor query with the interface name.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString("de.brimenex.android.xmlfeatures.IMerkzettellInterface");
                    return true;
                }
                case TRANSACTION_addMerk:
                {
                    data.enforceInterface("de.brimenex.android.xmlfeatures.IMerkzettellInterface");
                    String articleId = data.readString();
                    // Values are matched by position, not name: these two ints become addMerk's
                    // second and third arguments.
                    int article_id = data.readInt();
                    int position = data.readInt();
                    long updatedAt = data.readLong();
                    boolean result = this.addMerk(articleId, article_id, position, updatedAt);
                    // Written before the result, so the Proxy's readException finds no error and
                    // goes on to readInt.
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_removeMerk:
                {
                    data.enforceInterface("de.brimenex.android.xmlfeatures.IMerkzettellInterface");
                    String articleId = data.readString();
                    int article_id = data.readInt();
                    boolean result = this.removeMerk(articleId, article_id);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_hasMerk:
                {
                    data.enforceInterface("de.brimenex.android.xmlfeatures.IMerkzettellInterface");
                    int date = data.readInt();
                    int merkId = data.readInt();
                    String articleId = data.readString();
                    boolean result = this.hasMerk(date, merkId, articleId);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isArticleRead:
                {
                    data.enforceInterface("de.brimenex.android.xmlfeatures.IMerkzettellInterface");
                    String articleId = data.readString();
                    boolean result = this.isArticleRead(articleId);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_markArticleRead:
                {
                    data.enforceInterface("de.brimenex.android.xmlfeatures.IMerkzettellInterface");
                    String articleId = data.readString();
                    int article_id = data.readInt();
                    boolean result = this.markArticleRead(articleId, article_id);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_markArticleUnread:
                {
                    data.enforceInterface("de.brimenex.android.xmlfeatures.IMerkzettellInterface");
                    String articleId = data.readString();
                    int ts = data.readInt();
                    boolean result = this.markArticleUnread(articleId, ts);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
            }
            // Codes not listed above go to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override public IBinder asBinder()
        {
            return this;
        }

        /**
         * The client side, wrapping a remote IBinder. Each method obtains two pooled Parcels and
         * writes the interface token and arguments. It then performs a blocking transaction with
         * flags 0 and reads the reply.
         */
        private static class Proxy implements IMerkzettellInterface
        {
            private IBinder remote;

            Proxy(IBinder remote)
            {
                this.remote = remote;
            }

            @Override public IBinder asBinder()
            {
                return remote;
            }

            /**
             * Shared fallback set through Stub.setDefaultImpl, consulted only when transact
             * returns false.
             */
            public static IMerkzettellInterface defaultImpl;

            @Override public boolean addMerk(String articleId, int merkId, int groupId, long updatedAt) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try
                {
                    data.writeInterfaceToken("de.brimenex.android.xmlfeatures.IMerkzettellInterface");
                    data.writeString(articleId);
                    data.writeInt(merkId);
                    data.writeInt(groupId);
                    data.writeLong(updatedAt);
                    // transact returns false when the remote side did not handle the code. In that
                    // case, if a default implementation is installed, it answers the call locally
                    // instead.
                    if (!this.remote.transact(TRANSACTION_addMerk, data, reply, 0) && IMerkzettellInterface.Stub.getDefaultImpl() != null)
                    {
                        return IMerkzettellInterface.Stub.getDefaultImpl().addMerk(articleId, merkId, groupId, updatedAt);
                    }
                    // Rethrows an exception the remote side reported, before the result is read.
                    reply.readException();
                    result = reply.readInt() != 0;
                }
                finally
                {
                    // Parcels return to the pool on every path, including the early return through
                    // the default implementation and any exception.
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override public boolean removeMerk(String articleId, int merkId) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try
                {
                    data.writeInterfaceToken("de.brimenex.android.xmlfeatures.IMerkzettellInterface");
                    data.writeString(articleId);
                    data.writeInt(merkId);
                    if (!this.remote.transact(TRANSACTION_removeMerk, data, reply, 0) && IMerkzettellInterface.Stub.getDefaultImpl() != null)
                    {
                        return IMerkzettellInterface.Stub.getDefaultImpl().removeMerk(articleId, merkId);
                    }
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

            @Override public boolean hasMerk(int date, int merkId, String articleId) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try
                {
                    data.writeInterfaceToken("de.brimenex.android.xmlfeatures.IMerkzettellInterface");
                    // hasMerk sends its ints before the string, unlike the other methods, and
                    // onTransact reads them in that same order.
                    data.writeInt(date);
                    data.writeInt(merkId);
                    data.writeString(articleId);
                    if (!this.remote.transact(TRANSACTION_hasMerk, data, reply, 0) && IMerkzettellInterface.Stub.getDefaultImpl() != null)
                    {
                        return IMerkzettellInterface.Stub.getDefaultImpl().hasMerk(date, merkId, articleId);
                    }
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

            @Override public boolean isArticleRead(String articleId) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try
                {
                    data.writeInterfaceToken("de.brimenex.android.xmlfeatures.IMerkzettellInterface");
                    data.writeString(articleId);
                    if (!this.remote.transact(TRANSACTION_isArticleRead, data, reply, 0) && IMerkzettellInterface.Stub.getDefaultImpl() != null)
                    {
                        return IMerkzettellInterface.Stub.getDefaultImpl().isArticleRead(articleId);
                    }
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

            @Override public boolean markArticleRead(String articleId, int ts) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try
                {
                    data.writeInterfaceToken("de.brimenex.android.xmlfeatures.IMerkzettellInterface");
                    data.writeString(articleId);
                    data.writeInt(ts);
                    if (!this.remote.transact(TRANSACTION_markArticleRead, data, reply, 0) && IMerkzettellInterface.Stub.getDefaultImpl() != null)
                    {
                        return IMerkzettellInterface.Stub.getDefaultImpl().markArticleRead(articleId, ts);
                    }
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

            @Override public boolean markArticleUnread(String articleId, int ts) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try
                {
                    data.writeInterfaceToken("de.brimenex.android.xmlfeatures.IMerkzettellInterface");
                    data.writeString(articleId);
                    data.writeInt(ts);
                    if (!this.remote.transact(TRANSACTION_markArticleUnread, data, reply, 0) && IMerkzettellInterface.Stub.getDefaultImpl() != null)
                    {
                        return IMerkzettellInterface.Stub.getDefaultImpl().markArticleUnread(articleId, ts);
                    }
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
        }

        /**
         * Transaction codes shared by Stub and Proxy. Each method needs a distinct value and both
         * sides must use the same one; declaration order does not matter.
         */
        final static int TRANSACTION_hasMerk = 3;
        final static int TRANSACTION_addMerk = 1;
        final static int TRANSACTION_removeMerk = 2;
        final static int TRANSACTION_isArticleRead = 4;
        final static int TRANSACTION_markArticleRead = 5;
        final static int TRANSACTION_markArticleUnread = 6;
    }

}
