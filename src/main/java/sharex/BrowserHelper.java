/*
 * Binder interface with its local Stub and remote Proxy for five page calls keyed by an int page.
 * Proxy writes the interface token and the arguments in order, transacts synchronously and reads
 * the exception header before any result. Stub's onTransact checks the token, reads the arguments
 * in the same order, calls the implementation and writes the header and then the result. Both
 * sides must agree on the descriptor, the transaction codes and the argument order.
 */
package sharex;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of the host's theme service, registered by the host as the global binder
 * "com.qihoo.browpf.IBrowserHelper", which is also the descriptor.
 */
public interface BrowserHelper extends IInterface {

    boolean isPagePinned(int page) throws RemoteException;

    String getPageTitle(int page) throws RemoteException;

    void setPageFlags(int page, int flags) throws RemoteException;

    int getPageIndex(int page) throws RemoteException;

    void setPageValue(int page, int key, String value) throws RemoteException;

    abstract class Stub extends Binder implements BrowserHelper {

        static final String DESCRIPTOR = "com.qihoo.browpf.IBrowserHelper";
        /**
         * Codes run from FIRST_CALL_TRANSACTION upward, one per method. The stub and the proxy
         * share them, so renumbering changes what a remote peer built on the same numbering
         * receives.
         */
        static final int TRANSACTION_isPagePinned = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getPageTitle = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_setPageFlags = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getPageIndex = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_setPageValue = IBinder.FIRST_CALL_TRANSACTION + 4;

        /**
         * attachInterface lets queryLocalInterface return this object for callers in the same
         * process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object for a binder of this process, otherwise a proxy; null for null.
         */
        public static BrowserHelper asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A binder from this process gives back the Stub itself, so its calls run directly
            // without parcels.
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof BrowserHelper) {
                return (BrowserHelper) iin;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query, for example
                // IBinder.getInterfaceDescriptor, with the descriptor string.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_isPagePinned: {
                    // enforceInterface throws when the parcel's token is not this descriptor, so a
                    // mismatched caller never reaches the implementation.
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isPagePinned(data.readInt());
                    // The no-exception header goes before the result because Proxy.transact reads
                    // it first with readException.
                    reply.writeNoException();
                    // Booleans travel as int 1 or 0, and Proxy reads any nonzero value as true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getPageTitle: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = getPageTitle(data.readInt());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_setPageFlags: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads page then flags, matching request(page, flags) on the proxy side.
                    int page = data.readInt();
                    setPageFlags(page, data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getPageIndex: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getPageIndex(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_setPageValue: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads page, key and then the string, the same order in which
                    // Proxy.setPageValue writes them.
                    int page = data.readInt();
                    int key = data.readInt();
                    setPageValue(page, key, data.readString());
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Unknown codes go to Binder.onTransact, which handles only the framework's
                    // own codes and returns false otherwise.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static final class Proxy implements BrowserHelper {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Transacts and rethrows an exception written by the remote side.
             */
            private void transact(int code, Parcel data, Parcel reply) throws RemoteException {
                // Flags 0 makes a blocking call that waits for the reply, as opposed to
                // FLAG_ONEWAY.
                remote.transact(code, data, reply, 0);
                // readException rethrows an exception that the remote side recorded in the reply,
                // before any result is read.
                reply.readException();
            }

            /**
             * Writes the interface token first, then each int in argument order.
             */
            private Parcel request(int... args) {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                for (int arg : args) {
                    data.writeInt(arg);
                }
                return data;
            }

            @Override
            public boolean isPagePinned(int page) throws RemoteException {
                Parcel data = request(page);
                Parcel reply = Parcel.obtain();
                // The finally block returns both parcels to the pool even when transact throws.
                try {
                    transact(TRANSACTION_isPagePinned, data, reply);
                    return reply.readInt() != 0;
                } finally {
                    recycle(data, reply);
                }
            }

            @Override
            public String getPageTitle(int page) throws RemoteException {
                Parcel data = request(page);
                Parcel reply = Parcel.obtain();
                try {
                    transact(TRANSACTION_getPageTitle, data, reply);
                    return reply.readString();
                } finally {
                    recycle(data, reply);
                }
            }

            @Override
            public void setPageFlags(int page, int flags) throws RemoteException {
                Parcel data = request(page, flags);
                Parcel reply = Parcel.obtain();
                try {
                    transact(TRANSACTION_setPageFlags, data, reply);
                } finally {
                    recycle(data, reply);
                }
            }

            @Override
            public int getPageIndex(int page) throws RemoteException {
                Parcel data = request(page);
                Parcel reply = Parcel.obtain();
                try {
                    transact(TRANSACTION_getPageIndex, data, reply);
                    return reply.readInt();
                } finally {
                    recycle(data, reply);
                }
            }

            @Override
            public void setPageValue(int page, int key, String value) throws RemoteException {
                Parcel data = request(page, key);
                data.writeString(value);
                Parcel reply = Parcel.obtain();
                try {
                    transact(TRANSACTION_setPageValue, data, reply);
                } finally {
                    recycle(data, reply);
                }
            }

            /**
             * After recycle the parcels belong to the pool again and must not be read or written.
             */
            private static void recycle(Parcel data, Parcel reply) {
                data.recycle();
                reply.recycle();
            }
        }
    }
}
