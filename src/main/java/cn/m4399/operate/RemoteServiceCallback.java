/*
 * Binder interface for a three-method callback between processes, written in the standard AIDL
 * form. Stub is the receiving side: subclasses implement the methods, and onTransact decodes each
 * incoming Parcel and calls them. Proxy is the sending side: each method writes the interface
 * token and arguments into a Parcel, sends them with transact and rethrows any exception carried
 * back in the reply. asInterface picks between the two, returning the local object when the binder
 * lives in this process and a Proxy otherwise. Both sides must agree on the descriptor, the
 * transaction codes and the order of arguments.
 */
package cn.m4399.operate;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteServiceCallback extends IInterface {
    /**
     * Result callback.
     *
     * @param resultCode    Result code.
     * @param result        Result text.
     * @param statusCode    Status code.
     * @param paramsInExtra Extra parameters, may be null.
     * @throws RemoteException RemoteException
     */
    void onResult(String resultCode, String result, int statusCode, Bundle paramsInExtra) throws RemoteException;


    /**
     * Payment callback.
     *
     * @param success Whether the payment succeeded.
     * @param result  Result text.
     * @throws RemoteException RemoteException
     */
    void onCallback(boolean success, String result) throws RemoteException;


    /**
     * Checking if service is supported.
     *
     * @throws RemoteException remote exception during checking
     */
    boolean isSupported() throws RemoteException;


    /**
     * Extend this and implement the three methods to receive calls from another process.
     */
    abstract class Stub extends Binder implements RemoteServiceCallback {
        /**
         * Interface descriptor.
         */
        private static final String DESCRIPTOR = "com.alipay.android.app.IRemoteServiceCallback";

        /**
         * Codes start at FIRST_CALL_TRANSACTION and follow the order of declaration; renumbering
         * them breaks the pairing with a peer built with the old values.
         */
        static final int TRANSACTION_onResult = IBinder.FIRST_CALL_TRANSACTION;

        static final int TRANSACTION_onCallback = IBinder.FIRST_CALL_TRANSACTION + 1;

        static final int TRANSACTION_isSupported = IBinder.FIRST_CALL_TRANSACTION + 2;

        /**
         * Constructor,Attaching the interface object at the same time.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface returns it, which
            // lets asInterface skip the proxy within one process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Casting an IBinder object into a RemoteServiceCallback interface, returning a proxy
         * when the object is not local.
         */
        public static RemoteServiceCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Same-process case: the binder is the Stub itself, so calls go straight to it.
            if (((iin != null) && (iin instanceof RemoteServiceCallback))) {
                return ((RemoteServiceCallback) iin);
            }
            // Cross-process case: calls are wrapped in a Proxy and sent through the binder.
            return new RemoteServiceCallback.Stub.Proxy(obj);
        }

        /**
         * Retrieving the object itself.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Dispatches incoming transactions to the local implementation.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's query for the interface descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return (true);
                case TRANSACTION_onResult: {
                    // Invoking local methods
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    int _arg2;
                    _arg2 = data.readInt();
                    android.os.Bundle _arg3;
                    // Flag written by Proxy: 1 means a Bundle follows, 0 means null.
                    if ((0 != data.readInt())) {
                        _arg3 = android.os.Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg3 = null;
                    }
                    this.onResult(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return (true);
                }
                case TRANSACTION_onCallback: {
                    // Invoking local methods
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg1;
                    // Booleans travel as ints, and any non-zero value reads as true.
                    _arg1 = (0 != data.readInt());
                    String _arg2;
                    _arg2 = data.readString();
                    this.onCallback(_arg1, _arg2);
                    reply.writeNoException();
                    return (true);
                }

                case TRANSACTION_isSupported:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = isSupported();
                    reply.writeNoException();
                    // The result is written after the no-exception marker, in the same order that
                    // Proxy reads them.
                    reply.writeInt(_result ? 1 : 0);
                    return (true);
            }
            // Unknown codes fall back to Binder's default handling.
            return (super.onTransact(code, data, reply, flags));
        }

        private static final class Proxy implements RemoteServiceCallback {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            private static String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Returns the remote binder.
             */
            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Sends the call to the remote binder.
             */
            public final void onResult(String resultCode, String result, int statusCode, Bundle paramsInExtra) throws RemoteException {
                // Parcels come from a pool and are recycled in finally, even when transact or
                // readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(resultCode);
                    _data.writeString(result);
                    _data.writeInt(statusCode);
                    // A null Bundle is sent as a single 0; otherwise a 1 is sent, then the bundle
                    // contents, matching how onTransact reads them.
                    if ((paramsInExtra != null)) {
                        _data.writeInt(1);
                        paramsInExtra.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags 0 makes this a blocking call that waits for the reply.
                    this.remote.transact(TRANSACTION_onResult, _data, _reply, 0);
                    // Rethrows an exception that the remote side wrote into the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends the call to the remote binder.
             */
            public final void onCallback(boolean success, String result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(success ? 1 : 0);
                    _data.writeString(result);
                    this.remote.transact(TRANSACTION_onCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends the call to the remote binder.
             */
            public final boolean isSupported() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean result = false;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_isSupported, _data, _reply, 0);
                    _reply.readException();
                    // Reads the 1 or 0 that onTransact writes after the no-exception marker.
                    result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }
        }
    }
}
