/*
 * Binder interface that delivers a payment result Bundle to a caller's listener, possibly in
 * another process. The receiving side implements Stub, which unpacks incoming transactions into
 * umsServiceResult; Proxy wraps a remote IBinder and packs the same call into a Parcel. Both sides
 * use the same layout, in the same order: interface token, then an int marker (1 for a Bundle, 0
 * for null), then the Bundle.
 */
package com.chinaums.pppay.quickpay.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUmsQuickPayResultListener extends IInterface
{
    //异步返回
    public void umsServiceResult(Bundle result) throws RemoteException;

    public static abstract class Stub extends Binder implements IUmsQuickPayResultListener
    {
        /**
         * Must match on both ends; enforceInterface rejects a transaction whose token differs.
         */
        private static final String DESCRIPTOR = "com.chinaums.pppay.quickpay.service.IUmsQuickPayResultListener";
        static final int TRANSACTION_umsServiceResult = 1;

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder that lives in this process is returned as the local object, so calls skip
         * parceling; any other binder is wrapped in a Proxy. A null binder gives null.
         */
        public static IUmsQuickPayResultListener asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IUmsQuickPayResultListener)
            {
                return (IUmsQuickPayResultListener) iin;
            }
            return new Proxy(obj);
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
                case TRANSACTION_umsServiceResult:
                {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle _arg0;
                    // 0 marks a null Bundle written by the Proxy; any other value means a Bundle
                    // follows.
                    if (0 != data.readInt())
                    {
                        _arg0 = Bundle.CREATOR.createFromParcel(data);
                    }
                    else
                    {
                        _arg0 = null;
                    }
                    // No reply is written, which matches the one-way send from the Proxy.
                    this.umsServiceResult(_arg0);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IUmsQuickPayResultListener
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

            @Override public void umsServiceResult(Bundle result) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (result != null)
                    {
                        _data.writeInt(1);
                        result.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }
                    // FLAG_ONEWAY makes transact return without waiting for the receiver. No reply
                    // Parcel is used, and an exception thrown by the receiver's umsServiceResult
                    // does not come back to this caller.
                    mRemote.transact(Stub.TRANSACTION_umsServiceResult, _data, null,
                                     android.os.IBinder.FLAG_ONEWAY);
                }
                finally
                {
                    // Recycled on every path, including when transact throws.
                    _data.recycle();
                }
            }
        }
    }
}
