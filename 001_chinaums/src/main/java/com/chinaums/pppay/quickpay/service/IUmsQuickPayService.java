/*
 * Binder interface a client uses to ask the payment service for an order payment (code 1) or a
 * scan-code payment (code 2), each with a request Bundle and a result listener. Proxy writes the
 * interface token, a 1/0 marker, the Bundle and then the listener's binder. Stub reads these back
 * in the same order and dispatches to payOrder or scanCodePay. Both calls are one-way, so the call
 * itself returns no outcome; the result arrives later through IUmsQuickPayResultListener.
 */
package com.chinaums.pppay.quickpay.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUmsQuickPayService extends IInterface
{
    public void payOrder(Bundle bundle, IUmsQuickPayResultListener result) throws RemoteException;

    public void scanCodePay(Bundle bundle, IUmsQuickPayResultListener result) throws RemoteException;

    public static abstract class Stub extends Binder implements IUmsQuickPayService
    {
        private static final String DESCRIPTOR = "com.chinaums.pppay.quickpay.service.IUmsQuickPayService";
        /**
         * Transaction codes shared by Proxy and Stub; a caller built with other values would be
         * routed to the wrong method or rejected.
         */
        static final int TRANSACTION_payOrder   = 1;
        static final int TRANSACTION_scanCodePay   = 2;

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder in the same process is returned as the local object; any other binder is
         * wrapped in a Proxy; null gives null.
         */
        public static IUmsQuickPayService asInterface(IBinder binder)
        {
            if (binder == null)
            {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IUmsQuickPayService)
            {
                return (IUmsQuickPayService) iin;
            }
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
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_payOrder:
                {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle _arg0;
                    if (0 != data.readInt())
                    {
                        _arg0 = Bundle.CREATOR.createFromParcel(data);
                    }
                    else
                    {
                        _arg0 = null;
                    }
                    // The listener binder is read after the Bundle because the Proxy writes it
                    // last. A null binder becomes a null listener through asInterface.
                    payOrder(_arg0, IUmsQuickPayResultListener.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
                case TRANSACTION_scanCodePay:
                {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle _arg0;
                    if (0 != data.readInt())
                    {
                        _arg0 = Bundle.CREATOR.createFromParcel(data);
                    }
                    else
                    {
                        _arg0 = null;
                    }
                    // Same layout as payOrder, dispatched to scanCodePay.
                    scanCodePay(_arg0, IUmsQuickPayResultListener.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IUmsQuickPayService
        {
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override public void payOrder(Bundle bundle, IUmsQuickPayResultListener result) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (bundle != null)
                    {
                        _data.writeInt(1);
                        bundle.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }
                    // A null listener is sent as a null binder, which the Stub turns back into
                    // null.
                    _data.writeStrongBinder((result != null ? result.asBinder() : null));
                    // One-way: returns without waiting for the service and uses no reply Parcel.
                    // An exception thrown by the service's implementation is not reported back
                    // here.
                    mRemote.transact(Stub.TRANSACTION_payOrder, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally
                {
                    // Recycled on every path, including when transact throws.
                    _data.recycle();
                }
            }

            @Override public void scanCodePay(Bundle bundle, IUmsQuickPayResultListener result) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (bundle != null)
                    {
                        _data.writeInt(1);
                        bundle.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }
                    _data.writeStrongBinder((result != null ? result.asBinder() : null));
                    // Code 2 makes the Stub route this to scanCodePay.
                    mRemote.transact(Stub.TRANSACTION_scanCodePay, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }
        }
    }
}
