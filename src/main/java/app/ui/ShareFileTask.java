/*
 * Shares a sheet as a file in two steps run through TaskRunner. A mode 1 task exports the sheet
 * into the file, then queues a mode 0 task tagged "main" that offers the file to other apps
 * through a chooser. The mode is set by the constructor used, and the two are told apart only by
 * argument order: (title, file) gives mode 0 and (file, title) gives mode 1.
 */
package app.ui;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import app.files.FileUtils;
import app.sync.TaskRunner;

import co.renbevio.android.activities.wm_EditorInfoActivity;

import java.io.File;

// Mode 0 shares the exported file, mode 1 exports the sheet first
public final class ShareFileTask implements Runnable {
    public final int mode;
    public final wm_EditorInfoActivity activity;
    public final File file;
    public final String title;

    public ShareFileTask(wm_EditorInfoActivity editorInfoActivity, String title, File file) {
        this.mode = 0;
        this.activity = editorInfoActivity;
        this.title = title;
        this.file = file;
    }

    public ShareFileTask(wm_EditorInfoActivity editorInfoActivity, File file, String title) {
        this.mode = 1;
        this.activity = editorInfoActivity;
        this.file = file;
        this.title = title;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        File file = this.file;
        String title = this.title;
        wm_EditorInfoActivity editorInfoActivity = this.activity;
        switch (mode) {
            case 0:
                // 8 is View.GONE, which hides the loading indicator before the chooser opens.
                editorInfoActivity.loadingView.setVisibility(8);
                Intent intent = new Intent();
                intent.setAction("android.intent.action.SEND");
                intent.putExtra("android.intent.extra.TITLE", title);
                intent.setType("application/octet-stream");
                // The file is exposed as a content URI under the package name plus
                // ".fileprovider", which must match a FileProvider authority declared in the
                // manifest.
                Uri uriForFile = FileProvider.getUriForFile(editorInfoActivity.getBaseContext(), editorInfoActivity.getPackageName() + ".fileprovider", file);
                intent.putExtra("android.intent.extra.STREAM", uriForFile);
                Intent createChooser = Intent.createChooser(intent, title);
                // Flag 65536 is MATCH_DEFAULT_ONLY. Each matching app is granted read access (flag
                // 1) to the URI so that it can open the file.
                for (ResolveInfo resolveInfo : editorInfoActivity.getPackageManager().queryIntentActivities(createChooser, 65536)) {
                    editorInfoActivity.grantUriPermission(resolveInfo.activityInfo.packageName, uriForFile, 1);
                }
                editorInfoActivity.startActivity(createChooser);
                return;
            default:
                // If the export fails, a different runnable is queued instead, so no chooser
                // appears.
                if (FileUtils.exportSheet(file, editorInfoActivity.sheet.guid)) {
                    TaskRunner.execute("main", new ShareFileTask(editorInfoActivity, title, file));
                } else {
                    TaskRunner.execute("main", new androidx.constraintlayout.helper.widget.TargetActionRunnable(11, editorInfoActivity));
                }
                return;
        }
    }
}
