package android.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

/**
 * Prints a PrintDocumentAdapter (a WebView's) into a PDF file. It sits in android.print because
 * the LayoutResultCallback and WriteResultCallback constructors are package-private there.
 */
public class wm_PDFPrint {

    /**
     * success receives the absolute path of the written file. failure is called when layout,
     * opening the file or writing fails, or when either step is cancelled.
     */
    public interface CallbackPrint {
        void success(String path);

        void failure();
    }

    /**
     * Lays the document out with the given attributes, then writes all pages into file, which is
     * created or truncated.
     */
    public void print(final PrintAttributes attributes, final PrintDocumentAdapter adapter, final File file, final CallbackPrint callback) {
        adapter.onLayout(null, attributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                final ParcelFileDescriptor output;
                try {
                    output = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE);
                } catch (IOException e) {
                    callback.failure();
                    return;
                }
                adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, output, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        close(output);
                            callback.success(file.getAbsolutePath());
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        close(output);
                            callback.failure();
                    }

                    @Override
                    public void onWriteCancelled() {
                        close(output);
                            callback.failure();
                    }
                });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                callback.failure();
            }

            @Override
            public void onLayoutCancelled() {
                callback.failure();
            }
        }, null);
    }

    private static void close(ParcelFileDescriptor descriptor) {
        try {
            descriptor.close();
        } catch (IOException ignored) {
        }
    }
}
