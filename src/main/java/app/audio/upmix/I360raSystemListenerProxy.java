/*
 * Each call writes the interface token and its arguments into a Parcel and sends it through
 * transact, a synchronous binder call that waits for the reply. A method's code is
 * FIRST_CALL_TRANSACTION plus its place in I360raSystemListener. The receiving side must therefore
 * read the same codes and the same argument order.
 */
package app.audio.upmix;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The client's listener seen through its remote binder: each call is one transaction under the
 * listener's descriptor.
 */
public final class I360raSystemListenerProxy implements I360raSystemListener {
    private static final String DESCRIPTOR = "jp.co.draratro.threesixtyra.system.I360raSystemListener";

    private final IBinder remote;

    public I360raSystemListenerProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    @Override
    public void setCallback(boolean check, ParcelableDevice deviceInfo) throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        // Booleans travel as ints, 1 or 0.
        data.writeInt(check ? 1 : 0);
        // A presence int comes first: 1 with the device after it, 0 for none. It tells the reader
        // whether to unparcel a device.
        if (deviceInfo != null) {
            data.writeInt(1);
            deviceInfo.writeToParcel(data, 0);
        } else {
            data.writeInt(0);
        }
        transact(IBinder.FIRST_CALL_TRANSACTION, data);
    }

    @Override
    public void setDeviceListVersion(int version) throws RemoteException {
        transact(IBinder.FIRST_CALL_TRANSACTION + 1, withInt(version));
    }

    @Override
    public void setDppackVersion(int version) throws RemoteException {
        transact(IBinder.FIRST_CALL_TRANSACTION + 2, withInt(version));
    }

    @Override
    public void start() throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        transact(IBinder.FIRST_CALL_TRANSACTION + 3, data);
    }

    @Override
    public void stop() throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        transact(IBinder.FIRST_CALL_TRANSACTION + 4, data);
    }

    private static Parcel withInt(int value) {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        data.writeInt(value);
        return data;
    }

    /**
     * Flag 0 makes the call two-way, and readException rethrows any exception the remote side
     * wrote into the reply. The finally recycles both parcels, so a parcel passed here must not be
     * used again.
     */
    private void transact(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.remote.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
