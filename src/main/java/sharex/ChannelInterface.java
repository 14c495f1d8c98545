package sharex;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface with a single call. The descriptor string must be identical on both sides,
 * since the stub checks it on every request.
 */
public interface ChannelInterface extends android.os.IInterface {

    ChannelResponse sendRequest(ChannelRequest data) throws RemoteException;

    abstract class ChannelStub extends Binder implements ChannelInterface {

        public ChannelStub() {
            this.attachInterface(this, "com.qihoo.messenger.Channel");
        }

        public static ChannelInterface getDefaultImpl() {
            return ChannelProxy.sDefaultImpl;
        }

        /**
         * A binder from this process returns the local object directly and skips parceling. Any
         * other binder is wrapped in a proxy.
         */
        public static ChannelInterface asInterface(IBinder binder) {
            if ((binder == null)) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface("com.qihoo.messenger.Channel");
            if (iin != null && iin instanceof ChannelInterface) {
                return (ChannelInterface) iin;
            }
            return new ChannelProxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.qihoo.messenger.Channel");
                    return true;
                }
                case TRANSACTION_sendRequest: {
                    // Throws SecurityException when the caller's interface token differs.
                    data.enforceInterface("com.qihoo.messenger.Channel");
                    // Wire format is int 1 followed by the parcelable, or int 0 for null. The
                    // proxy writes the same layout and reads the reply the same way.
                    ChannelRequest args = data.readInt() != 0 ? ChannelRequest.CREATOR.createFromParcel(data) : null;
                    ChannelResponse _result = sendRequest(args);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static final class ChannelProxy implements ChannelInterface {
            private IBinder remote;

            ChannelProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final ChannelResponse sendRequest(ChannelRequest args) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                ChannelResponse result;
                try {
                    _data.writeInterfaceToken("com.qihoo.messenger.Channel");
                    if ((args != null)) {
                        _data.writeInt(1);
                        args.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // transact returns false when the remote does not handle the code. Only then
                    // is sDefaultImpl used, and only if it is set.
                    if (!remote.transact(ChannelStub.TRANSACTION_sendRequest, _data, _reply, 0)) {
                        if (ChannelStub.getDefaultImpl() != null) {
                            return ChannelStub.getDefaultImpl().sendRequest(args);
                        }
                    }
                    // Rethrows an exception written by the remote side before the result is read.
                    _reply.readException();
                    result = _reply.readInt() != 0 ? ChannelResponse.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    // Both parcels go back to the pool on every path, including the early return.
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public final IBinder asBinder() {
                return remote;
            }

            public static ChannelInterface sDefaultImpl;
        }

        /**
         * Both sides must agree on this code.
         */
        static final int TRANSACTION_sendRequest = IBinder.FIRST_CALL_TRANSACTION;
    }

}
