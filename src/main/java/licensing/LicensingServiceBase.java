/*
 * Abstract Binder base for ILicensingService implementations. TRANSACTION_CHECK holds transaction
 * code 0.
 */
package licensing;

import android.os.Binder;

import com.android.vending.licensing.ILicensingService;

public abstract class LicensingServiceBase
  extends Binder
  implements ILicensingService
{
  public static final int TRANSACTION_CHECK;
  
  static
  {
    TRANSACTION_CHECK = 0;
  }
}
