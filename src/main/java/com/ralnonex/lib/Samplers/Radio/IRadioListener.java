/*
 * Binder interface through which a radio service pushes raw radio statistics, as a byte array, to
 * a listener. Stub is the receiving side: it decodes transaction 1 and calls the subclass's
 * updateRadioStats. asInterface hands callers either the local object or a Proxy that writes the
 * descriptor token and the array into a Parcel and sends it over the binder.
 */
package com.ralnonex.lib.Samplers.Radio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRadioListener extends IInterface
{
    void updateRadioStats(byte [] radioStats) throws RemoteException;

    abstract class Stub extends Binder implements IRadioListener
    {

        /**
         * Written as the interface token by the proxy and checked by the stub; both sides must use
         * the same string or every call is rejected.
         */
        private static final String DESCRIPTOR = "com.ralnonex.lib.Samplers.Radio.IRadioListener";

        /**
         * Equals IBinder.FIRST_CALL_TRANSACTION; the proxy and the stub must agree on this code.
         */
        static final int TRANSACTION_updateRadioStats = 1;

        public Stub()
        {
            // Registering the descriptor lets queryLocalInterface in the same process return this
            // object, so asInterface skips the proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IRadioListener asInterface(IBinder obj)
        {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IRadioListener))) {
                return ((IRadioListener) iin);
            }
            // Only a binder that has no local object for this descriptor gets wrapped in a Proxy.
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
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_updateRadioStats:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads back exactly what writeByteArray wrote, so a null array sent by the
                    // proxy arrives as null.
                    byte [] _radioStats = data.createByteArray();
                    updateRadioStats(_radioStats);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRadioListener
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
            public void updateRadioStats(byte [ ] radioStats) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(radioStats);
                    // Flags 0 makes the call wait for the reply; readException then rethrows any
                    // exception the remote stub reported.
                    mRemote.transact(Stub.TRANSACTION_updateRadioStats, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    // Runs even when transact throws, so both pooled parcels are always returned.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
