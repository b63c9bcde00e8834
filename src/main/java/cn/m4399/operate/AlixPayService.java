/*
 * Defines a Binder interface for a remote payment service, with a stub that turns incoming
 * transactions into calls on an implementation and a proxy that packs a client's calls into
 * parcels. A client gets an instance through asInterface, which returns the local object when the
 * binder lives in the same process and otherwise wraps the binder in the proxy. On every call the
 * proxy writes the interface token and then its arguments in the order the stub reads them, and
 * both sides share the transaction codes. Changing the codes or the argument order on one side
 * alone breaks calls between them.
 */
package cn.m4399.operate;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the "com.alipay.android.app.IAlixPay" service.
 */
public interface AlixPayService extends IInterface {

    String pay(String orderInfo) throws RemoteException;

    String getVersion() throws RemoteException;

    void registerCallback(RemoteServiceCallback remoteservicecallback) throws RemoteException;

    void unregisterCallback(RemoteServiceCallback remoteservicecallback) throws RemoteException;

    String query(String inquiry) throws RemoteException;


    abstract class AlixPayStub extends Binder implements AlixPayService {
        private static final String DESCRIPTOR = "com.alipay.android.app.IAlixPay";
        /**
         * These codes are the wire identity of each method: the proxy sends them and onTransact
         * switches on the same values, starting at 1, the first code Binder leaves for user calls.
         */
        static final int TRANSACTION_pay = 0x1;
        static final int TRANSACTION_getVersion = 0x2;
        static final int TRANSACTION_registerCallback = 0x3;
        static final int TRANSACTION_unregisterCallback = 0x4;
        static final int TRANSACTION_query = 0x5;

        public AlixPayStub() {
            // Registering this object under the descriptor lets queryLocalInterface in asInterface
            // hand it back directly inside the same process, skipping parcels.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder; for a binder from another process queryLocalInterface
         * yields null, so the caller gets a proxy instead.
         */
        public static AlixPayService asInterface(IBinder binder) {
            AlixPayService service = null;
            if (binder != null) {
                IInterface tmp = binder.queryLocalInterface(DESCRIPTOR);
                if (tmp != null && tmp instanceof AlixPayService) {
                    service = (AlixPayService) tmp;
                } else {
                    service = new AlixPayProxy(binder);
                }
            }
            return service;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // INTERFACE_TRANSACTION is the framework's descriptor query; answering with the
                // descriptor lets a client check what it is bound to.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_pay: {
                    // enforceInterface checks the token the proxy wrote first, so a caller
                    // speaking another interface is rejected before its argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    String _result = pay(data.readString());
                    // writeNoException has to come before the result because the proxy calls
                    // readException before readString.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getVersion();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // The callback arrives as a raw binder and is turned back into a typed
                    // callback through the callback stub's own asInterface.
                    registerCallback(RemoteServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    unregisterCallback(RemoteServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_query: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = query(data.readString());
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                default:
                    break;
            }
            // Codes not listed here fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side half: each method obtains two pooled parcels, writes token and arguments,
         * makes a blocking transact, rethrows any remote exception through readException and
         * recycles both parcels in finally, even when the call throws.
         */
        private static final class AlixPayProxy implements AlixPayService {
            private IBinder remote;

            AlixPayProxy(IBinder remote) {
                this.remote = remote;
            }

            private static String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public final IBinder asBinder() {
                return remote;
            }

            @Override
            public final String pay(String orderInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(orderInfo);
                    // Flag 0 makes the call synchronous, so the calling thread blocks until the
                    // service replies.
                    remote.transact(TRANSACTION_pay, data, reply, 0x0);
                    // readException rethrows an exception the service reported; only when it
                    // returns normally is the string result read.
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final String getVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getVersion, data, reply, 0x0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void registerCallback(RemoteServiceCallback cb) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder instead of being dereferenced.
                    data.writeStrongBinder(null != cb ? cb.asBinder() : null);
                    remote.transact(TRANSACTION_registerCallback, data, reply, 0x0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void unregisterCallback(RemoteServiceCallback cb) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(null != cb ? cb.asBinder() : null);
                    remote.transact(TRANSACTION_unregisterCallback, data, reply, 0x0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final String query(String orderInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(orderInfo);
                    remote.transact(TRANSACTION_query, data, reply, 0x0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
