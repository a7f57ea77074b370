/*
 * Starts an import of the chosen file when a confirmation dialog button is clicked. The listener
 * holds the target activity, file, name and flag. It passes the file to FileUtils.importRenbevio
 * and hands everything else, along with the activity, to an ImportResultCallback whose mode
 * matches this listener's action. The clicked button index is not used.
 */
package app.ui;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import java.io.File;

import app.files.FileUtils;

/**
 * Confirms a file import. Action 0 expects a wm_MainActivity and any other code expects a
 * wm_Tablet_MainActivity; a mismatched activity throws ClassCastException at the cast.
 * importRenbevio always gets false as its second argument here.
 */
public final class FileActionConfirmListener implements DialogInterface.OnClickListener {
    public final int action;
    public final AppCompatActivity activity;
    public final File file;
    /**
     * Not read by this class except to pass it into ImportResultCallback unchanged, together with
     * flag.
     */
    public final String name;
    public final boolean flag;

    public FileActionConfirmListener(int i, AppCompatActivity appCompatActivity, File file, String name, boolean flag) {
        this.action = i;
        this.activity = appCompatActivity;
        this.file = file;
        this.name = name;
        this.flag = flag;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        int mode = this.action;
        AppCompatActivity appCompatActivity = this.activity;
        switch (mode) {
            case 0: {
                int ignored = wm_MainActivity.defaultIndex;
                File file = this.file;
                // The callback gets mode 0 for the phone activity here and mode 1 in the default
                // branch, so the result handling follows the same split as the cast.
                FileUtils.importRenbevio(file, false, new ImportResultCallback(0, (wm_MainActivity) appCompatActivity, file, this.name, this.flag));
                return;
            }
            default: {
                int ignored = wm_Tablet_MainActivity.defaultIndex;
                File file = this.file;
                FileUtils.importRenbevio(file, false, new ImportResultCallback(1, (wm_Tablet_MainActivity) appCompatActivity, file, this.name, this.flag));
                return;
            }
        }
    }
}
