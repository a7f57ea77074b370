/*
 * ILicensingService wrapper whose asBinder returns the IBinder held in the public remote field.
 */
package licensing;

import android.os.IBinder;

import com.android.vending.licensing.ILicensingService;

public final class LicensingServiceProxy
  implements ILicensingService
{
  public IBinder remote;
  
  @Override
  public final IBinder asBinder()
  {
    return this.remote;
  }
}
