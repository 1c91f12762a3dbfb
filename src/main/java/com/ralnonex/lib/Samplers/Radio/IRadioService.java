/*
 * Binder interface for registering and unregistering IRadioListener callbacks under a string tag,
 * and for setting an interval on the radio service. Stub decodes transaction codes 1 to 3 on the
 * service side and calls the matching abstract method. Proxy is what callers get from asInterface
 * for a binder with no local object; it encodes each call into a Parcel, token first, then the
 * arguments in the same order the stub reads them. A listener crosses as a strong binder and is
 * turned back into an IRadioListener, local or proxied, on the receiving side.
 */
package com.ralnonex.lib.Samplers.Radio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRadioService extends IInterface
{
    void registerRadioUpdates(IRadioListener cb, String tag) throws RemoteException;

    void unregisterRadioUpdates(IRadioListener cb, String tag) throws RemoteException;

    void setInterval(int interval) throws RemoteException;

    abstract class Stub extends Binder implements IRadioService
    {

        private static final String DESCRIPTOR = "com.ralnonex.lib.Samplers.Radio.IRadioService";

        /**
         * Codes 1, 2 and 3 must stay identical in the stub's switch and in the proxy's transact
         * calls.
         */
        static final int TRANSACTION_registerRadioUpdates = 1;

        static final int TRANSACTION_unregisterRadioUpdates = 2;

        static final int TRANSACTION_setInterval = 3;

        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when it lives in this process,
         * otherwise a new Proxy around the binder.
         */
        public static IRadioService asInterface(IBinder obj)
        {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IRadioService))) {
                return ((IRadioService) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code) {
                // Lets a client ask which interface this binder implements.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_registerRadioUpdates:
                {
                    // Rejects a parcel whose interface token was not written with this descriptor,
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // Read order, binder then tag, mirrors the proxy's writes; changing the order
                    // on only one side misreads the data. A null binder yields a null listener.
                    IRadioListener _cb = IRadioListener.Stub.asInterface(data.readStrongBinder());
                    String _tag = data.readString();
                    registerRadioUpdates(_cb, _tag);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_unregisterRadioUpdates:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Decoded exactly as in registration; a listener from another process arrives
                    // as a fresh Proxy on each call, wrapping the same binder.
                    IRadioListener _cb = IRadioListener.Stub.asInterface(data.readStrongBinder());
                    String _tag = data.readString();
                    unregisterRadioUpdates(_cb, _tag);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_setInterval:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _interval = data.readInt();
                    this.setInterval(_interval);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled above fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRadioService
        {

            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public void registerRadioUpdates(IRadioListener cb, String tag) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder, which the stub turns back into
                    // null.
                    _data.writeStrongBinder((((cb != null)) ? (cb.asBinder()) : (null)));
                    _data.writeString(tag);
                    // Synchronous call; readException rethrows any exception the service side
                    // reported.
                    mRemote.transact(Stub.TRANSACTION_registerRadioUpdates, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterRadioUpdates(IRadioListener cb, String tag) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((cb != null)) ? (cb.asBinder()) : (null)));
                    _data.writeString(tag);
                    mRemote.transact(Stub.TRANSACTION_unregisterRadioUpdates, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    // Both parcels are recycled whether or not the transaction succeeds.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setInterval(int interval) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The interval is sent as a raw int; no unit or range is applied on this side.
                    _data.writeInt(interval);
                    mRemote.transact(Stub.TRANSACTION_setInterval, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
