/*
 * Builds and shows the dialog that asks whether to import a file as a copy or to skip it, for
 * either the phone or the tablet main screen. Kind 0 needs a phone main activity and any other
 * kind a tablet one; 0 or 1 is passed on to both button listeners so they act on the matching
 * screen. The duplicate flag is read only when run executes, and its value picks between the
 * duplicate message and the older-file message. The dialog gets its button colors when shown and a
 * background from the default theme, and because it shows UI, run has to execute on the main
 * thread.
 */
package app.ui;

import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.theme.ThemeManager;
import app.ui2.DialogButtonColorListener;

import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import pro.renbevio.android.R;

public final class ImportDialogRunnable implements Runnable {
    public final int kind;
    public final AppCompatActivity activity;
    /**
     * Shared flag; whatever value it holds when run executes decides the message, so it needs to
     * be set before this runnable is posted.
     */
    public final AtomicBoolean duplicateCheck;
    public final File file;
    public final String fileName;
    public final boolean keepCopy;

    public ImportDialogRunnable(AppCompatActivity activity,
                                AtomicBoolean duplicateCheck,
                                File file,
                                String fileName,
                                boolean keepCopy, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.duplicateCheck = duplicateCheck;
        this.file = file;
        this.fileName = fileName;
        this.keepCopy = keepCopy;
    }

    @Override
    public final void run() {
        switch(kind) {
            case 0:
                wm_MainActivity mainActivity = (wm_MainActivity) activity;
                AlertDialog.Builder dialogBuilder =
                     new AlertDialog.Builder(mainActivity,
                         R.style.alert_dialog_theme);
                // true selects the duplicate message, false the older-file message.
                dialogBuilder.setMessage(
                    duplicateCheck.get() ? R.string.import_dup : R.string.import_old);
                /* You either import a copy or you skip. */
                dialogBuilder.setPositiveButton(R.string.import_copy,
                    new FileActionConfirmListener(0, mainActivity, file,
                        fileName, keepCopy));
                dialogBuilder.setNegativeButton(R.string.import_skip,
                                                new FileDeleteClickListener(
                                                    file, 0));
                AlertDialog importDialog = dialogBuilder.create();
                /* Apply color to the dialog according to the UI theme. */
                importDialog.setOnShowListener(
                    new DialogShowListener(importDialog, 8));
                final Window importWindow = importDialog.getWindow();
                // Throws NullPointerException right here if the dialog has no window, before any
                // styling is applied.
                Objects.requireNonNull(importWindow);
                ThemeManager manager = ThemeManager.getInstance();
                // The background is set before show, so the dialog first appears in the theme
                // color.
                importWindow.setBackgroundDrawable(new ColorDrawable(
                    manager.defaultTheme.getDialogBackgroundColor()));
                importDialog.show();
                break;
            default:
                wm_Tablet_MainActivity mainActivity2 =
                    (wm_Tablet_MainActivity) activity;
                AlertDialog.Builder dialogBuilder2 =
                     new AlertDialog.Builder(mainActivity2,
                         R.style.alert_dialog_theme);
                dialogBuilder2.setMessage(
                    duplicateCheck.get() ? R.string.import_dup : R.string.import_old);
                /* You either import a copy or you skip. */
                dialogBuilder2.setPositiveButton(R.string.import_copy,
                    new FileActionConfirmListener(1, mainActivity2, file,
                        fileName, keepCopy));
                // Kind 1 goes to both listeners here, matching the tablet screen.
                dialogBuilder2.setNegativeButton(R.string.import_skip,
                                                new FileDeleteClickListener(
                                                    file, 1));
                AlertDialog importDialog2 = dialogBuilder2.create();
                /* Apply color to the dialog according to the UI theme. */
                importDialog2.setOnShowListener(
                    new DialogButtonColorListener(importDialog2, 8));
                final Window importWindow2 = importDialog2.getWindow();
                Objects.requireNonNull(importWindow2);
                ThemeManager manager2 = ThemeManager.getInstance();
                importWindow2.setBackgroundDrawable(new ColorDrawable(
                    manager2.defaultTheme.getDialogBackgroundColor()));
                importDialog2.show();
                break;
        }
    }
}
