/*
 * Deletes a file when a dialog button is clicked, whichever button it is. The phone branch (action
 * 0) and the default branch do the same thing. File.delete reports failure only through its
 * boolean result, which is dropped, so a file that could not be removed gives no feedback.
 */
package app.ui;

import android.content.DialogInterface;

import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import java.io.File;

public final class FileDeleteClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final File file;

    public FileDeleteClickListener(File file, int i) {
        this.action = i;
        this.file = file;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        int mode = this.action;
        File file = this.file;
        switch (mode) {
            case 0: {
                int ignored = wm_MainActivity.defaultIndex;
                file.delete();
                return;
            }
            default: {
                int ignored = wm_Tablet_MainActivity.defaultIndex;
                file.delete();
                return;
            }
        }
    }
}
