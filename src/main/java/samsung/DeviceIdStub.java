/*
 * Client side of the Samsung device-id binder service. asInterface wraps a non-null IBinder, and
 * getOaid sends transaction 1 and reads back one string.
 */
package samsung;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Wraps the binder of the Samsung device-id service.
 */
public final class DeviceIdStub implements DeviceIdService {
    public static final String DESCRIPTOR = "com.samsung.android.deviceidservice.IDeviceIdService";

    public final IBinder remote;

    public DeviceIdStub(IBinder remote) {
        this.remote = remote;
    }

    public static DeviceIdService asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        return new DeviceIdStub(binder);
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /**
     * Transaction 1 of the service; a remote failure is rethrown before the string is read.
     */
    @Override
    public String getOaid() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The token is written first, so the service can check which interface the call names.
            data.writeInterfaceToken(DESCRIPTOR);
            remote.transact(1, data, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            // Recycling in finally returns both parcels to the pool even when transact or
            // readException throws.
            reply.recycle();
            data.recycle();
        }
    }
}
