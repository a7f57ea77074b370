/*
 * Stand-in for com.android.vending.licensing.ILicensingService, the Play licensing (LVL) binder
 * interface, which is not served here. The app's licensing classes implement it with asBinder()
 * alone, so it declares nothing beyond IInterface. The licence server it stands for is never
 * reached from here: no call through it grants a licence, so every check is refused.
 */
package com.android.vending.licensing;

import android.os.IInterface;

public interface ILicensingService extends IInterface {
}
