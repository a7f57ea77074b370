package app.paysdk;

import android.app.Activity;
import android.webkit.SslErrorHandler;

import androidx.appcompat.app.AlertDialog;

import app.webview.SslDeniedClickListener;

import pro.renbevio.android.R;

/**
 * Run on the UI thread after a payment page's SSL error. Mode 1 tells the user with a dialog
 * whose only button refuses the page (SslDeniedClickListener: cancel the load, close the screen).
 */
public final class SslRunnable implements Runnable {
    public final Object owner;
    public final Activity activity;
    public final SslErrorHandler handler;
    public final int mode;

    public SslRunnable(Object owner, Activity activity, SslErrorHandler handler, int mode) {
        this.owner = owner;
        this.activity = activity;
        this.handler = handler;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 1:
                if (this.activity.isFinishing()) {
                    this.handler.cancel();
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity, R.style.alert_dialog_theme);
                builder.setTitle(android.R.string.dialog_alert_title);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.ok, new SslDeniedClickListener(this));
                builder.show();
                return;
            default:
                this.handler.cancel();
        }
    }
}
