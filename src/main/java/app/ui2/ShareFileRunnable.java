/*
 * Shares a file through the system chooser using an ACTION_SEND intent whose stream is a
 * FileProvider content URI. Kind 0 sends the file as application/octet-stream: it first asks the
 * activity to reload its sheets and afterwards toasts the file's path. Any other kind sends the
 * file as image/jpeg, with no reload or toast. Both paths build the URI the same way and grant
 * read access to every resolved package before starting the chooser.
 */
package app.ui2;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import pro.renbevio.android.R;

public final class ShareFileRunnable implements Runnable {
   public final int kind;
   public final wm_Tablet_MainActivity activity;
   public final String title;
   public final File file;

   public ShareFileRunnable(wm_Tablet_MainActivity activity, String title, File file, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.title = title;
      this.file = file;
   }

   @Override
   public final void run() {
      int kind = this.kind;
      File file = this.file;
      String title = this.title;
      wm_Tablet_MainActivity activity = this.activity;
      Intent sendIntent;
      Intent chooser;
      Uri fileUri;
      switch(kind) {
         case 0:
            // The reload is requested before the intent is built, with false as its only argument.
            activity.reloadSheetsAsync(false);
            sendIntent = new Intent();
            sendIntent.setAction("android.intent.action.SEND");
            sendIntent.putExtra("android.intent.extra.TITLE", title);
            sendIntent.setType("application/octet-stream");
            StringBuilder authority = new StringBuilder();
            authority.append(activity.getPackageName());
            // The authority is the package name plus ".fileprovider"; for example, "pkg.app" gives
            // "pkg.app.fileprovider". getUriForFile throws if no FileProvider is registered under
            // it or if its paths do not cover the file.
            authority.append(".fileprovider");
            fileUri = FileProvider.getUriForFile(activity.getBaseContext(), authority.toString(), file);
            sendIntent.putExtra("android.intent.extra.STREAM", fileUri);
            chooser = Intent.createChooser(sendIntent, title);
            // 65536 is PackageManager.MATCH_DEFAULT_ONLY, so only activities that accept the
            // default category are returned for the chooser intent.
            List handlers = activity.getPackageManager().queryIntentActivities(chooser, 65536);
            Iterator iterator = handlers.iterator();

            while(iterator.hasNext()) {
               ResolveInfo info = (ResolveInfo)iterator.next();
               // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, which lets each resolved package open
               // the content URI.
               activity.grantUriPermission(info.activityInfo.packageName, fileUri, 1);
            }

            activity.startActivity(chooser);
            // Duration 1 is Toast.LENGTH_LONG. The export_succ string receives the file's absolute
            // path as its format argument.
            Toast toast = Toast.makeText(activity, String.format(activity.getString(R.string.export_succ), file.getAbsolutePath()), 1);
            toast.show();
            break;
         default:
            sendIntent = new Intent();
            sendIntent.setAction("android.intent.action.SEND");
            sendIntent.putExtra("android.intent.extra.TITLE", title);
            sendIntent.setType("image/jpeg");
            StringBuilder imageAuthority = new StringBuilder();
            imageAuthority.append(activity.getPackageName());
            imageAuthority.append(".fileprovider");
            fileUri = FileProvider.getUriForFile(activity.getBaseContext(), imageAuthority.toString(), file);
            sendIntent.putExtra("android.intent.extra.STREAM", fileUri);
            chooser = Intent.createChooser(sendIntent, title);
            List imageHandlers = activity.getPackageManager().queryIntentActivities(chooser, 65536);
            Iterator imageIterator = imageHandlers.iterator();

            while(imageIterator.hasNext()) {
               ResolveInfo info = (ResolveInfo)imageIterator.next();
               activity.grantUriPermission(info.activityInfo.packageName, fileUri, 1);
            }

            activity.startActivity(chooser);
      }

   }
}
