/*
 * Callback for a finished import step. When the first flag is set, it passes the sheet and key to
 * exportContent and shows a non-empty returned name on the phone or tablet main screen. Mode 0
 * targets wm_MainActivity and opens the new sheet through a SheetOpenCallback after the sheet list
 * change is sent. Any other mode targets the tablet main screen, selects the group found by key
 * and reloads its fragment. In both modes the source file is deleted afterwards when deleteSource
 * is set.
 */
package app.ui;

import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import app.sheet.Group;
import app.sheet.GroupManager;
import app.sheet.SheetManager;

import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import export.StyleListener;

import java.io.File;

public final class ImportResultCallback implements StyleListener {
    public final int mode;
    public final AppCompatActivity activity;
    /**
     * Passed with the sheet to exportContent; in tablet mode it is also used to look up the group.
     */
    public final String key;
    public final boolean deleteSource;
    public final File file;

    public ImportResultCallback(int mode, AppCompatActivity activity, File file, String key, boolean deleteSource) {
        this.mode = mode;
        this.activity = activity;
        this.key = key;
        this.deleteSource = deleteSource;
        this.file = file;
    }

    @Override
    public void onStyle(boolean flag1, boolean flag2, boolean flag3, boolean flag4, String sheet) {
        switch (mode) {
            case 0:
                wm_MainActivity mainActivity = (wm_MainActivity) activity;
                int defaultValue = wm_MainActivity.DEFAULT_VALUE;
                if (flag1) {
                    String newName = SheetManager.getInstance().exportContent(sheet, key);
                    // TextUtils.isEmpty covers null as well, so nothing is refreshed or opened
                    // when no name comes back.
                    if (!TextUtils.isEmpty(newName)) {
                        SheetManager.getInstance().notifyChanged(
                                false, new SheetOpenCallback(3, mainActivity, newName));
                    }
                }
                // Deletion is independent of flag1 and of whether a sheet was created; the result
                // of delete() is not checked.
                if (deleteSource) {
                    file.delete();
                }
                break;

            default:
                wm_Tablet_MainActivity tabletMainActivity = (wm_Tablet_MainActivity) activity;
                int defaultNullValue = wm_Tablet_MainActivity.DEFAULT_VALUE;
                if (flag1) {
                    String newName = SheetManager.getInstance().exportContent(sheet, key);
                    if (!TextUtils.isEmpty(newName)) {
                        Group group = GroupManager.getInstance().findById(key);
                        // Other groups are collapsed before this group is selected and given the
                        // new sheet as current; the reload then shows that state.
                        GroupManager.getInstance().collapseAll();
                        group.setSelected(true);
                        group.setCurSheet(newName);
                        tabletMainActivity.groupFragment.reload();
                    }
                }
                if (deleteSource) {
                    file.delete();
                }
                break;
        }
    }
}
