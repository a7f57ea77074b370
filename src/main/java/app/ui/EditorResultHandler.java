/*
 * Routes editor-activity callbacks: keyboard height changes go straight to the activity, an
 * attachment result inserts image markdown and refocuses the editor, and onActivityResult branches
 * on kind. Camera (kind 1) and picker (kind 4) results end in AttachmentCache.prepareUpload with a
 * fresh kind 3 handler as listener, so the outcome reaches onResult. Kinds 5, 6 and the default
 * read a Boolean permission grant. The activity's cameraImagePath and imagePickPending fields tie
 * the branches together: the camera branch reads the path, the picker branch overwrites it, and
 * kind 6 consumes and clears the flag.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import app.editor.ui.KeyboardHeightListener;
import app.document.DocumentParser;
import app.sync.AttachmentCache;
import app.sync.ResultListener;
import app.sync.TaskRunner;
import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.mindmap.wm_MindMapView;

import java.io.File;

import pro.renbevio.android.R;

/**
 * Keyboard, attachment and activity-result callbacks for
 * {@link wm_EditorActivity}; {@code kind} selects the activity-result branch.
 */
public final class EditorResultHandler implements
        KeyboardHeightListener,
        ActivityResultCallback, ResultListener {

    /*
     * kind = 1: activity result — upload the file at cameraImagePath
     * kind = 3: attachment result listener
     * kind = 4: activity result — resolve the picked file's path, then upload it
     * kind = 5: permission result — launch camera or show rationale
     * kind = 6: permission result — save mind map image or launch image picker
     * other:    permission result — save image to gallery
     */
    public final int                kind;
    /**
     * Every callback reads and writes this activity's fields directly.
     */
    public final wm_EditorActivity activity;

    public EditorResultHandler(wm_EditorActivity activity, int kind) {
        this.kind      = kind;
        this.activity  = activity;
    }

    @Override
    public void onResult(int resultCode, String filePath, String fileName, int mimeType) {
        wm_EditorActivity a = activity;
        // The four values are forwarded unchanged; focus and the keyboard return to the editor
        // afterwards.
        a.editor.insertImageMarkdown(resultCode, filePath, fileName, mimeType);
        a.editor.requestFocus();
        a.show_keyboard(a.editor);
    }

    @Override
    public void onKeyboardHeightChanged(int height, boolean isKeyboardVisible) {
        wm_EditorActivity a = activity;
        a.onKeyboardStateChanged(height, isKeyboardVisible);
    }

    @Override
    public void onActivityResult(Object resultObj) {
        switch (kind) {

            case 1: {
                ActivityResult result = (ActivityResult) resultObj;
                // A cancelled capture does nothing, and the existence check keeps prepareUpload
                // from receiving a path with no file behind it.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    File imgFile = new File(activity.cameraImagePath);
                    if (imgFile.exists()) {
                        AttachmentCache.getInstance().prepareUpload(imgFile, activity, new EditorResultHandler(activity, 3));
                    }
                }
                break;
            }

            case 4: {
                ActivityResult result = (ActivityResult) resultObj;
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    if (intent != null) {
                        Uri uri = intent.getData();
                        // The MediaStore DATA column holds a file-system path; the query asks for
                        // that column only.
                        String[] filePathColumn = {android.provider.MediaStore.Images.Media.DATA};
                        if (uri != null) {
                            Cursor cursor = activity.getContentResolver().query(
                                    uri, filePathColumn, null, null, null);
                            if (cursor != null) {
                                String pickedPath = null;
                                try {
                                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                    // getColumnIndex gives -1 when the column is absent and
                                    // moveToFirst is false on an empty cursor; either way
                                    // pickedPath stays null and nothing is uploaded.
                                    if (columnIndex >= 0 && cursor.moveToFirst()) {
                                        pickedPath = cursor.getString(columnIndex);
                                    }
                                } finally {
                                    // Closing in finally releases the cursor even when reading the
                                    // row throws.
                                    cursor.close();
                                }
                                if (pickedPath != null) {
                                    // The picked path replaces cameraImagePath, so the field
                                    // afterwards holds whichever file was chosen last from either
                                    // source.
                                    activity.cameraImagePath = pickedPath;
                                    File pickedFile = new File(activity.cameraImagePath);
                                    if (pickedFile.exists()) {
                                        AttachmentCache.getInstance().prepareUpload(pickedFile, activity, new EditorResultHandler(activity, 3));
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }

            case 5: {
                // resultObj is a Boolean for the permission kinds; unboxing a null would throw
                // NullPointerException.
                boolean isGranted = (Boolean) resultObj;
                if (isGranted) {
                    activity.launchCamera();
                } else {
                    activity.showPermissionRationale(true);
                }
                break;
            }

            case 6: {
                boolean isGranted = (Boolean) resultObj;
                if (isGranted) {
                    // With imagePickPending set, the grant is used to export the mind map as a
                    // bitmap; otherwise it opens the image picker.
                    if (activity.imagePickPending) {
                        Bitmap bmp = activity.mindMapView.exportBitmap();
                        if (bmp != null) {
                            String fileName;
                            wm_MindMapView mm = activity.mindMapView;
                            if (mm.rootTopic != null) {
                                // The file name is the text DocumentParser extracts from the root
                                // topic's label; without a root topic an empty name is passed on.
                                fileName = DocumentParser.getInstance().parse(mm.rootTopic.label).text.toString();
                            } else {
                                fileName = "";
                            }
                            // The bitmap save runs through TaskRunner with a null name rather than
                            // "main", as an ActionRunnable2 of kind 0.
                            TaskRunner.execute(null, new ActionRunnable2(activity, fileName, bmp, 0));
                        } else {
                            activity.setFlag(R.string.mindmap_cannot_save, true);
                        }
                    } else {
                        activity.launchImagePicker();
                    }
                } else {
                    activity.showPermissionRationale(false);
                }
                // Cleared after every outcome, granted or denied, so a later grant never reuses a
                // stale request.
                activity.imagePickPending = false;
                break;
            }

            default: {
                boolean isGranted = (Boolean) resultObj;
                if (isGranted) {
                    // A denial here is dropped silently, with no rationale as kinds 5 and 6 show.
                    activity.saveImageToGallery();
                }
                break;
            }
        }
    }
}
