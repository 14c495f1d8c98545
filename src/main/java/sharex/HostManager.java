/*
 * Carries one permission check across a binder connection. A caller gets a HostManager from
 * asInterface: the host's own stub when in the same process, otherwise a Proxy that packs the
 * permission and package name into a parcel and transacts. The stub's onTransact unpacks them in
 * the same order, calls the subclass's checkPermission, and writes the result back. Proxy writes
 * and stub reads must stay in matching order.
 */
package sharex;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of the host's manager service, registered by the host as the global binder
 * "local_host_manager", which is also the descriptor. checkPermission answers a resource id.
 */
public interface HostManager extends IInterface {

    int checkPermission(int permission, String packageName) throws RemoteException;

    abstract class HostManagerStub extends Binder implements HostManager {

        static final String DESCRIPTOR = "local_host_manager";
        /**
         * Proxy and stub must use the same code for this call.
         */
        static final int TRANSACTION_checkPermission = IBinder.FIRST_CALL_TRANSACTION;

        public HostManagerStub() {
            // Lets queryLocalInterface return this object in the same process, so asInterface
            // skips the proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object for a binder of this process, otherwise a proxy; null for null.
         */
        public static HostManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof HostManager) {
                return (HostManager) iin;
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
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_checkPermission: {
                    // Checks the token from writeInterfaceToken. The fields are then read int
                    // first, string second, as the proxy writes them.
                    data.enforceInterface(DESCRIPTOR);
                    int permission = data.readInt();
                    int result = checkPermission(permission, data.readString());
                    // The no-exception marker goes before the result, since the proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static final class Proxy implements HostManager {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int checkPermission(int permission, String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(permission);
                    data.writeString(packageName);
                    // Flags 0 make a blocking call that waits for the reply.
                    remote.transact(TRANSACTION_checkPermission, data, reply, 0);
                    // Rethrows an exception that the remote side wrote into the reply.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    // Runs even when transact throws, so both parcels always go back to the pool.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
