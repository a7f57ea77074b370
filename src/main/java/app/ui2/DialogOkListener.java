package app.ui2;

import android.content.DialogInterface;

/**
 * The OK button of a tablet message dialog that only informs: it closes the dialog. Every kind
 * does the same.
 */
public final class DialogOkListener implements DialogInterface.OnClickListener {
    public final int kind;

    public DialogOkListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
