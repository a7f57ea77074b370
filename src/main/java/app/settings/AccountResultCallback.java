/*
 * Handles two kinds of results for the account screen: a yes/no permission answer and the result
 * of an image-picking activity. The mode given at construction picks the branch in
 * onActivityResult. Mode 1 treats the result as an ActivityResult and turns the chosen image into
 * an avatar upload. Any other mode treats it as a Boolean grant: a grant goes straight to the
 * activity's pickImage, and a refusal shows an explanatory dialog. onResult, the BooleanCallback
 * side, ignores mode and forwards its flag to the activity through a task queued on the runner
 * named "main".
 */
package app.settings;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AlertDialog;

import co.renbevio.android.activities.settings.wm_AccountActivity;

import java.util.Objects;

import pro.renbevio.android.R;

import app.sync.BitmapUtils;
import app.sync.BooleanCallback;
import app.sync.TaskRunner;
import app.sync.AccountManager;
import app.theme.ThemeManager;
import app.ui.DialogShowListener;

public final class AccountResultCallback implements BooleanCallback, ActivityResultCallback {
    /**
     * Selects the branch in onActivityResult; only 1 has its own case, and every other value takes
     * the default branch.
     */
    public final int mode;
    public final wm_AccountActivity activity;

    public AccountResultCallback(wm_AccountActivity wm_accountactivity, int mode) {
        this.mode = mode;
        this.activity = wm_accountactivity;
    }

    @Override
    public void onResult(boolean booleanResult) {
        int i = wm_AccountActivity.defaultCode;
        // Wraps the activity and the flag in a FlagActionRunnable with the value 3 and queues it
        // through TaskRunner.execute under the name "main".
        TaskRunner.execute("main", new com.google.android.material.internal.FlagActionRunnable(activity, booleanResult, 3));
    }

    @Override
    public void onActivityResult(Object result) {
        switch(mode) {
            default:
                // The cast requires a Boolean in every non-1 mode; any other type throws
                // ClassCastException, and a null result throws on unboxing at the if.
                Boolean boolean_result = (Boolean)result;
                int defaultCode = wm_AccountActivity.defaultCode;
                if(boolean_result)
                {
                    activity.pickImage();
                    return;
                }
                // On refusal, explain why photo access is needed. OK passes to
                // AccountOptionClickListener with 2, and Cancel uses DismissClickListener kind 2,
                // which only dismisses the dialog.
                AlertDialog.Builder ad = new AlertDialog.Builder(activity, R.style.alert_dialog_theme);
                ad.setTitle(activity.getString(R.string.request_photo_library_title));
                ad.setMessage(activity.getString(R.string.request_photo_library_msg));
                ad.setPositiveButton(R.string.ok, new AccountOptionClickListener(activity, 2));
                ad.setNegativeButton(R.string.cancel, new DismissClickListener(2));
                AlertDialog d = ad.create();
                d.setOnShowListener(new DialogShowListener(d, 18));
                // requireNonNull throws if the created dialog has no window. The background colour
                // comes from the current default theme and is set before show.
                Objects.requireNonNull(d.getWindow()).setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
                d.show();
                break;
            case 1:
                ActivityResult sr = (ActivityResult)result;
                int i = wm_AccountActivity.defaultCode;
                // A cancelled pick, a missing Intent or a missing Uri each end the callback
                // silently with nothing uploaded.
                if(sr.getResultCode() == Activity.RESULT_OK)
                {
                    Intent data = sr.getData();
                    if(data != null)
                    {
                        Uri selectedImageUri = data.getData();
                        String[] filePathColumn = {"_data"};
                        if(selectedImageUri != null)
                        {
                            // Queries the content resolver for the "_data" column of the picked
                            // Uri to obtain a file path; a null cursor ends the branch.
                            Cursor cursor = activity.getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
                            if(cursor != null)
                            {
                                try
                                {
                                    cursor.moveToFirst();
                                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                    String picturePath = cursor.getString(columnIndex);
                                    // decodeFile returns null when the file cannot be decoded, and
                                    // in that case no upload happens.
                                    Bitmap bitmap = BitmapFactory.decodeFile(picturePath);

                                    if(bitmap != null)
                                    {
                                        bitmap = BitmapUtils.cropCenterSquare(bitmap);
                                        // Example: if the cropped bitmap is 300 pixels wide, it is
                                        // passed through createThumbnail before upload; at 150 or
                                        // less it is uploaded as cropped.
                                        if(bitmap.getWidth() > 150)
                                        {
                                            bitmap = BitmapUtils.createThumbnail(bitmap);
                                            AccountManager.getInstance().uploadAvatar(bitmap);
                                        }
                                        else
                                        {
                                            AccountManager.getInstance().uploadAvatar(bitmap);
                                        }
                                    }
                                }
                                finally
                                {
                                    // Closing in finally releases the cursor even when reading,
                                    // decoding or uploading throws.
                                    cursor.close();
                                }
                            }
                        }
                    }
                }
                break;
        }
    }
}
