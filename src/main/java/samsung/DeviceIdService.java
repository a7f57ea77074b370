package samsung;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The Samsung device-id service as the app calls it.
 */
public interface DeviceIdService extends IInterface {
    String getOaid() throws RemoteException;
}
