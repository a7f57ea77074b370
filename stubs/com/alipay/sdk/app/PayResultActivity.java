/*
 * Stand-in for com.alipay.sdk.app.PayResultActivity from the Alipay SDK
 * (com.alipay.sdk:alipaysdk-android), which is not served here. The app only casts to it and
 * finishes it; no payment is ever made through it, so nothing here reports a payment.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayResultActivity extends Activity {
}
