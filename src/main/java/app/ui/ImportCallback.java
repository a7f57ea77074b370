/*
 * Finishes an asynchronous .renbevio import started by BackgroundTask, on the phone screen for
 * kind 0 or the tablet screen for any other kind. A successful result with content becomes a new
 * sheet in the target folder, which is then shown. A deferred failure passes the file to an import
 * dialog together with the retry choice. A queued failure is collected so that an error action
 * runs. The flags and the list are created by BackgroundTask for each import and passed in.
 */
package app.ui;

import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import app.sheet.Group;
import app.sheet.GroupManager;
import app.sheet.SheetManager;
import app.sync.TaskRunner;
import app.ui2.MainActivityActionRunnable;

import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import export.StyleListener;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ImportCallback implements StyleListener {
    public final int kind;
    public final AppCompatActivity activity;
    /**
     * Set on a deferred failure, and decides whether the import dialog is shown.
     */
    public final AtomicBoolean fileReady;
    public final AtomicBoolean retryFlag;
    /**
     * Collects files whose import failed with the queue flag; a non-empty list triggers the error
     * action.
     */
    public final ArrayList pendingFiles;
    public final File targetFile;
    /**
     * Holds the folder guid passed by BackgroundTask. exportContent and findById use it as a
     * folder id.
     */
    public final String displayName;
    public final boolean deleteAfter;

    public ImportCallback(AppCompatActivity activity, AtomicBoolean fileReady, AtomicBoolean retryFlag, ArrayList pendingFiles, File targetFile, String displayName, boolean deleteAfter, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.fileReady = fileReady;
        this.retryFlag = retryFlag;
        this.pendingFiles = pendingFiles;
        this.targetFile = targetFile;
        this.displayName = displayName;
        this.deleteAfter = deleteAfter;
    }

    @Override
    public final void onStyle(boolean success, boolean deferred, boolean retry, boolean queue, String content) {
        switch (kind) {
            case 0: {
                wm_MainActivity activity1 = (wm_MainActivity)this.activity;
                // The loading state is cleared first, whatever the outcome.
                activity1.showLoading(false);
                File targetFile1=this.targetFile;
                String displayNameString = this.displayName;
                AtomicBoolean retryFlag = this.retryFlag;
                boolean deleteAfterBoolean = this.deleteAfter;
                final AtomicBoolean fileReadyAtomicBoolean = this.fileReady;
                final ArrayList<File> failedFiles = this.pendingFiles;
                if (!success) {
                    // A deferred failure sets fileReady and stores the retry choice. When both
                    // deferred and queue are set, deferred wins because of the else-if.
                    if (deferred) {
                        fileReadyAtomicBoolean.set(true);
                        retryFlag.set(retry);
                    } else if (queue) {
                        failedFiles.add(targetFile1);
                    }
                } else {
                    // An empty guid from exportContent falls through to the same handling as a
                    // failure.
                    String sheetGuid = SheetManager.getInstance().exportContent(content, displayNameString);
                    if (!TextUtils.isEmpty(sheetGuid)) {
                        SheetManager.getInstance().notifyChanged(false, new SheetOpenCallback(2, activity1, sheetGuid));
                        if (deleteAfterBoolean) {
                            targetFile1.delete();
                        }
                        // Success returns early, so neither the dialog nor the error action runs.
                        return;
                    }
                }
                // When the dialog takes over, the file is kept even if it is a cache copy.
                // Otherwise a cache copy is deleted here.
                if (fileReadyAtomicBoolean.get()) {
                    TaskRunner.execute("main", new ImportDialogRunnable(activity1,retryFlag,targetFile1,displayNameString,deleteAfterBoolean,0));
                } else if (deleteAfterBoolean) {
                    targetFile1.delete();
                }
                // Any queued failure posts MainResetRunnable kind 5 to the main runner.
                if (!failedFiles.isEmpty()) {
                    TaskRunner.execute("main", new MainResetRunnable(activity1,5));
                }
                break;
            }
            default: {
                wm_Tablet_MainActivity Tablet_MainActivitycaller = (wm_Tablet_MainActivity) this.activity;
                // Tablet version: the sheet list reload replaces the loading reset. On success the
                // folder is selected with the new sheet as current and the group list is reloaded.
                Tablet_MainActivitycaller.reloadSheetsAsync(false);
                File targetFile1=this.targetFile;
                String displayNameString = this.displayName;
                AtomicBoolean retryFlag = this.retryFlag;
                boolean deleteAfterBoolean = this.deleteAfter;
                final AtomicBoolean fileReadyAtomicBoolean = this.fileReady;
                final ArrayList<File> failedFiles = this.pendingFiles;
                if (!success) {
                    if (deferred) {
                        fileReadyAtomicBoolean.set(true);
                        retryFlag.set(retry);
                    } else if (queue) {
                        failedFiles.add(targetFile1);
                    }
                } else {
                    String sheetGuid = SheetManager.getInstance().exportContent(content, displayNameString);
                    if (!TextUtils.isEmpty(sheetGuid)) {
                        Group folder = GroupManager.getInstance().findById(displayNameString);
                        GroupManager.getInstance().collapseAll();
                        folder.setSelected(true);
                        folder.setCurSheet(sheetGuid);
                        Tablet_MainActivitycaller.groupFragment.reload();
                        if (deleteAfterBoolean) {
                            targetFile1.delete();
                        }
                        return;
                    }
                }
                if (fileReadyAtomicBoolean.get()) {
                    TaskRunner.execute("main", new ImportDialogRunnable(Tablet_MainActivitycaller,retryFlag,targetFile1,displayNameString,deleteAfterBoolean,1));
                } else if (deleteAfterBoolean) {
                    targetFile1.delete();
                }
                if (!failedFiles.isEmpty()) {
                    // Any queued failure posts MainActivityActionRunnable kind 6 to the main
                    // runner.
                    TaskRunner.execute("main", new MainActivityActionRunnable(Tablet_MainActivitycaller,6));
                }
                break;
            }
        }
    }

}
