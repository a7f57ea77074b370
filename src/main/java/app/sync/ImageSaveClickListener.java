/*
 * Handles a pick from a four-item dialog by saving an image through AttachmentCache.saveAndNotify,
 * which passes the stored ResultListener along. Picks 0 and 1 save the stored file as "jpeg" with
 * the fixed quality and size and true as the sixth argument. Picks 2 and 3 save the output file
 * under the stored name, with values read from the two IntHolders and false. Any other index does
 * nothing.
 */
package app.sync;

import android.content.Context;
import android.content.DialogInterface;

import java.io.File;

public final class ImageSaveClickListener implements DialogInterface.OnClickListener {
    public final File file;
    public final int quality;
    public final int size;
    public final boolean keepOriginal;
    public final Context context;
    public final ResultListener callback;
    public final File outputFile;
    public final String fileName;
    /**
     * The holders' values are read when an item is clicked, not when this listener is built, so
     * changes made to them in between are the ones used.
     */
    public final IntHolder primarySpec;
    public final IntHolder secondarySpec;
    public final AttachmentCache saver;

    public ImageSaveClickListener(final AttachmentCache inputSaver,
          final File inputFile,
          final int inputQuality,
          final int inputSize,
          final boolean inputKeepOriginal,
          final Context inputContext,
          final ResultListener inputListener,
          final File inputOutputFile,
          final String inputName,
          final IntHolder inputSpec1,
          final IntHolder inputSpec2) {
        super();
        saver = inputSaver;
        file = inputFile;
        quality = inputQuality;
        size = inputSize;
        keepOriginal = inputKeepOriginal;
        context = inputContext;
        callback = inputListener;
        outputFile = inputOutputFile;
        fileName = inputName;
        primarySpec = inputSpec1;
        secondarySpec = inputSpec2;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Options 1 and 3 also store the chosen image type in the settings.
        if (which == 0) {
            saver.saveAndNotify(file, "jpeg", quality, size,
                  keepOriginal, true, context, callback);
        }
        else if (which == 1) {
            saver.saveAndNotify(file, "jpeg", quality, size,
                  keepOriginal, true, context, callback);
            // Records 1 for the jpeg path; the matching option 3 records -1 for the named-file
            // path.
            ReadingSettings.getInstance().setAddImageType(1);
        }
        else if (which == 2) {
            saver.saveAndNotify(outputFile, fileName, primarySpec.value, secondarySpec.value,
                  keepOriginal, false, context, callback);
        }
        else if (which == 3) {
            saver.saveAndNotify(outputFile, fileName, primarySpec.value, secondarySpec.value,
                  keepOriginal, false, context, callback);
            ReadingSettings.getInstance().setAddImageType(-1);
        }
    }
}
