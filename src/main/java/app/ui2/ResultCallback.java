/*
 * Callback for an editor fragment's activity launchers and permission requests, with the case
 * chosen by kind. Kind 0 turns a picked image URI into a file path. Kinds 1 to 3 act on a
 * permission result by calling takePhoto, pickImage or saveImageToGallery. Any other kind reacts
 * to a camera result. Image paths are stored in the fragment's cameraImagePath before
 * handleCapturedImage runs. onResult inserts image markdown into the editor and refocuses it.
 */
package app.ui2;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

public final class ResultCallback implements ActivityResultCallback, app.sync.ResultListener {
    public final int kind;
    public final TabletEditorFragment fragment;
    public ResultCallback(TabletEditorFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

	@Override
	public final void onActivityResult(Object o) {
		switch (kind) {
		case 0: {
            ActivityResult result = (ActivityResult) o;
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();
                if (data != null) {
                    Uri selectedImage = data.getData();
                    // The URI is resolved to a path through the MediaStore DATA column. A provider
                    // without that column gives columnIndex -1, and the image is then ignored.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    if (selectedImage != null) {
                        Cursor cursor = fragment.requireActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                        if (cursor != null) {
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            // Both checks are needed: moveToFirst is false for an empty cursor,
                            // and reading index -1 would fail.
                            boolean found = cursor.moveToFirst() && columnIndex >= 0;
                            if (found) {
                                fragment.cameraImagePath = cursor.getString(columnIndex);
                            }
                            // The cursor is closed before handleCapturedImage, so it is released
                            // even if that call throws.
                            cursor.close();
                            if (found) {
                                fragment.handleCapturedImage();
                            }
                        }
                    }
                }
            }
            break;
		}
		case 1: {
            Boolean granted = (Boolean) o;
            if (granted) {
                fragment.takePhoto();
            } else {
                // A refusal shows the rationale with true here and false for the picker in kind 2,
                // so the two requests can be told apart.
                fragment.showPermissionRationale(true);
            }
            break;
        }
		case 2: {
            Boolean granted = (Boolean) o;
            if (granted) {
                fragment.pickImage();
            } else {
                fragment.showPermissionRationale(false);
            }
            break;
        }
		case 3: {
            Boolean granted = (Boolean) o;
            // A refusal to save does nothing, unlike the camera and picker cases.
            if (granted) {
                fragment.saveImageToGallery();
            }
            break;
        }
		default: {
			ActivityResult result = (ActivityResult) o;
			// No intent data is read here, unlike kind 0, so handleCapturedImage relies on
			// whatever cameraImagePath already holds.
			if (result.getResultCode() == Activity.RESULT_OK) {
                fragment.handleCapturedImage();
            }
			break;
		}
		}
	}

    @Override
    public void onResult(int itemId, String content, String version, int mode) {
        fragment.editor.insertImageMarkdown(itemId, content, version, mode);
        fragment.editor.requestFocus();
        fragment.focusView(fragment.editor);
    }
}
