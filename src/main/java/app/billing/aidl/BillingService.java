/*
 * Binder interface to the store's in-app billing service, named by the descriptor string in Stub.
 * Stub.asInterface turns a service binder into a BillingService. Each Proxy method obtains two
 * Parcels and writes the interface token, then its arguments in declaration order. It sends them
 * with a fixed transaction code from 1 to 4, rethrows any exception the service wrote, then reads
 * the result. Calls block until the service replies, because each transact uses flags 0, and both
 * Parcels are recycled in a finally block whether the call succeeds or throws.
 */
package app.billing.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface BillingService extends IInterface
{
    /**
     * Transaction 4; sends skuType and productID and returns the reply Bundle, or null when the
     * reply flag is 0.
     */
    public abstract Bundle getPurchaseBundle(int apiVersion, String packageName, String skuType, String productID)
            throws RemoteException;

    /**
     * Transaction 1; returns the int the service writes, with no presence flag before it.
     */
    public abstract int requestStatusCode(int apiVersion, String packageName, String skuType)
            throws RemoteException;

    /**
     * Transaction 3; continuationToken and then v are written as strings after skuType.
     */
    public abstract Bundle getPurchaseHistoryBundle(int apiVersion, String packageName, String skuType,
            String continuationToken, String v) throws RemoteException;

    /**
     * Transaction 2; query must be non-null, since the proxy calls writeToParcel on it.
     */
    public abstract Bundle sendBundleRequest(int apiVersion, String packageName, String skuType, Bundle query)
            throws RemoteException;

    public static abstract class Stub extends Binder implements BillingService
    {
        public static final int defaultCode;

        static
        {
            defaultCode = 0;
        }

        /**
         * The proxies write this same text as their interface token, and queryLocalInterface
         * matches on it, so all of these must stay identical.
         */
        public static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        /**
         * Attaches this object as the local implementation of the interface.
         */
        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local implementation when the binder lives in this process, otherwise a proxy.
         */
        public static BillingService asInterface(IBinder binder)
        {
            // No binder gives no interface, rather than a Proxy wrapped around null.
            if (binder == null)
            {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof BillingService)
            {
                return (BillingService) local;
            }
            return new Proxy(binder);
        }

        /**
         * A Stub is its own binder, so the framework and a local caller see the same object.
         */
        @Override
        public IBinder asBinder()
        {
            return this;
        }

        public static class Proxy implements BillingService
        {
            /**
             * Binder of the service in the other process; every call is sent through it.
             */
            public IBinder remote;

            public Proxy(IBinder remote)
            {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return this.remote;
            }

            @Override
            public Bundle getPurchaseBundle(int apiVersion, String packageName, String skuType, String productID)
                    throws RemoteException
            {
                Bundle bundle = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    // The token lets the receiving side check the descriptor before reading
                    // arguments; the writes after it must keep the order in which the service
                    // reads them.
                    data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(skuType);
                    data.writeString(productID);
                    if (!this.remote.transact(4, data, reply, 0))
                    {
                        int defaultCode = Stub.defaultCode;
                    }
                    // Rethrows, in this process, an exception the service reported, instead of
                    // reading a result.
                    reply.readException();
                    // A nonzero int means a Bundle follows in the reply; 0 leaves the method
                    // returning null.
                    if (reply.readInt() != 0)
                    {
                        bundle = Bundle.CREATOR.createFromParcel(reply);
                    }
                    return bundle;
                }
                finally
                {
                    // Recycled in finally so both Parcels go back to the pool even when transact
                    // or readException throws; the Bundle has already been copied out by then.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int requestStatusCode(int apiVersion, String packageName, String skuType)
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(skuType);
                    if (!this.remote.transact(1, data, reply, 0))
                    {
                        int defaultCode = Stub.defaultCode;
                    }
                    reply.readException();
                    // The status is the first int after the exception header.
                    return reply.readInt();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle getPurchaseHistoryBundle(int apiVersion, String packageName, String skuType,
                    String continuationToken, String v) throws RemoteException
            {
                Bundle bundle = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(skuType);
                    // A null continuationToken is still written, as a null string, so the
                    // positions of the later arguments stay fixed.
                    data.writeString(continuationToken);
                    data.writeString(v);
                    if (!this.remote.transact(3, data, reply, 0))
                    {
                        int defaultCode = Stub.defaultCode;
                    }
                    reply.readException();
                    if (reply.readInt() != 0)
                    {
                        bundle = Bundle.CREATOR.createFromParcel(reply);
                    }
                    return bundle;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle sendBundleRequest(int apiVersion, String packageName, String skuType, Bundle query)
                    throws RemoteException
            {
                Bundle bundle = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(skuType);
                    // The 1 marks a present Bundle ahead of its contents, the same convention as
                    // the reply flag read below.
                    data.writeInt(1);
                    query.writeToParcel(data, 0);
                    if (!this.remote.transact(2, data, reply, 0))
                    {
                        int defaultCode = Stub.defaultCode;
                    }
                    reply.readException();
                    if (reply.readInt() != 0)
                    {
                        // The returned Bundle is a new object built from the reply, so it stays
                        // usable after the reply Parcel is recycled.
                        bundle = Bundle.CREATOR.createFromParcel(reply);
                    }
                    return bundle;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
