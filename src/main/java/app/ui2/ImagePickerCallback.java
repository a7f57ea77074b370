/*
 * Handles two activity results for the account screen, chosen by kind. Kind 0 takes the picked
 * gallery image, reads its file path from the MediaStore DATA column, decodes it, crops it to a
 * centered square and uploads it as the avatar. Any other kind takes a boolean result and either
 * opens the picker or shows a themed explanation dialog. As a BooleanCallback, it also posts the
 * boolean it receives, together with the fragment, to the main-thread runner.
 */
package app.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Window;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AlertDialog;

import app.sync.BitmapUtils;
import app.sync.BooleanCallback;
import app.sync.TaskRunner;
import app.sync.AccountManager;
import app.theme.ThemeManager;

import java.util.Objects;

import pro.renbevio.android.R;

public final class ImagePickerCallback implements ActivityResultCallback, BooleanCallback {

	public final int kind;
	public final AccountFragment fragment;

	public ImagePickerCallback(AccountFragment fragment, int kind) {
		this.kind = kind;
		this.fragment = fragment;
	}

	@Override
	public void onResult(boolean result) {
		TaskRunner.execute("main", new com.google.android.material.internal.FlagActionRunnable(fragment, result, 8));
	}

	@Override
	public void onActivityResult(Object block) {
		switch (kind) {
			case 0: {
				ActivityResult result = (ActivityResult) block;
				// A cancelled pick, a missing intent or URI, a cursor with no rows or a file that
				// fails to decode all end without an upload.
				if (result.getResultCode() == Activity.RESULT_OK) {
					Intent intent = result.getData();
					if (null != intent) {
						Uri selectedImageUri = intent.getData();
						String[] projection = { MediaStore.Images.Media.DATA };
						if (null != selectedImageUri) {
							Cursor cursor = fragment.requireActivity().getContentResolver().query(selectedImageUri, projection, null, null, null);
							if (null != cursor) {
								try {
									if (cursor.moveToFirst()) {
										int columnIndex = cursor.getColumnIndex(projection[0]);
										String picturePath = cursor.getString(columnIndex);
										Bitmap decoded = BitmapFactory.decodeFile(picturePath);
										if (null != decoded) {
											Bitmap bitmap = BitmapUtils.cropCenterSquare(decoded);
											// A cropped bitmap wider than 150 pixels goes through
											// createThumbnail first; one 150 pixels wide or less
											// is uploaded as cropped.
											if (bitmap.getWidth() > 150) {
												Bitmap scaled = BitmapUtils.createThumbnail(bitmap);
												AccountManager.getInstance().uploadAvatar(scaled);
											} else {
												AccountManager.getInstance().uploadAvatar(bitmap);
											}
										}
									}
								} finally {
									// Closed in finally so the cursor is released even if decoding
									// or the upload throws.
									cursor.close();
								}
							}
						}
					}
				}
				break;
			}
			default: {
				// Unboxing throws if the result is null. A true value opens the picker right away.
				boolean block2 = (Boolean) block;
				AccountFragment fragment = this.fragment;
				if (block2) {
					fragment.pickImage();
				} else {
					Context context = fragment.requireContext();
					AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alert_dialog_theme);
					builder.setTitle(fragment.getString(R.string.request_photo_library_title));
					builder.setMessage(fragment.getString(R.string.request_photo_library_msg));
					builder.setPositiveButton(R.string.ok, new PermissionDialogListener2(fragment, 0));
					// The negative button uses DialogCloseListener code 2, which dismisses the
					// dialog.
					builder.setNegativeButton(R.string.cancel, new DialogCloseListener(2));
					AlertDialog dialog = builder.create();
					dialog.setOnShowListener(new DialogButtonColorListener(dialog, 13));
					Window window = dialog.getWindow();
					// Throws NullPointerException if the dialog has no window, before the
					// background is themed.
					Objects.requireNonNull(window);
					window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
					dialog.show();
				}
				break;
			}
		}
	}
}
