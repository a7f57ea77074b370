/*
 * Applies a payment outcome to the subscribe screen. Loading is cleared first in every case.
 * Success sets two SyncManager flags and shows a success toast, and a failure with the invalid
 * flag shows the invalid code toast. A failure without that flag only clears loading.
 */
package app.settings;

import android.widget.Toast;

import co.renbevio.android.activities.settings.wm_SubscribeActivity;

import app.sync.SyncManager;

import pro.renbevio.android.R;

public final class PaymentResultRunnable implements Runnable {
    public final wm_SubscribeActivity activity;
    public final boolean invalidPayment;
    public final boolean paid;

    public PaymentResultRunnable(wm_SubscribeActivity wm_subscribeactivity, boolean z, boolean z2) {
        this.activity = wm_subscribeactivity;
        this.paid = z;
        this.invalidPayment = z2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = wm_SubscribeActivity.DEFAULT_FLAG;
        wm_SubscribeActivity wm_subscribeactivity = this.activity;
        wm_subscribeactivity.setLoading(false);
        boolean z = this.paid;
        if (z) {
            SyncManager.getInstance().wasOffline = true;
            SyncManager.getInstance().reloaded = true;
            // A duration of 0 is Toast.LENGTH_SHORT.
            Toast.makeText(wm_subscribeactivity, R.string.paysucc, 0).show();
        } else if (this.invalidPayment) {
            Toast.makeText(wm_subscribeactivity, R.string.invalid_payment_code, 0).show();
        }
    }
}
