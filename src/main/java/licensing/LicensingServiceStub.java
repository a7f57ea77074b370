/*
 * Receiving side of the license-result listener Binder interface. onTransact answers a descriptor
 * query with the ILicenseResultListener name and passes unknown codes to Binder. For code 1 it
 * checks the interface token and reads the arguments.
 */
package licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class LicensingServiceStub
  extends Binder
  implements IInterface
{
  @Override
  public final IBinder asBinder()
  {
    return this;
  }
  
  @Override
  public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
    throws RemoteException
  {
    switch (code)
    {
    default: 
      return super.onTransact(code, data, reply, flags);
    case 1598968902: 
      reply.writeString("com.android.vending.licensing.ILicenseResultListener");
      return true;
    case 1: 
      // enforceInterface throws SecurityException on a token mismatch. The reads must follow the
      // sender's order: an int, then two strings.
      data.enforceInterface("com.android.vending.licensing.ILicenseResultListener");
      data.readInt();
      data.readString();
      data.readString();
      // No result handler is attached, so the call fails here
      throw null;
    }
  }
}
