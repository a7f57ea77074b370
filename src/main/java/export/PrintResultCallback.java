/*
 * Receives the PDF print outcome. Success starts a mode-0 FileReadyTask that waits for the file to
 * gain content. Failure reports null to the printer immediately.
 */
package export;

import android.print.wm_PDFPrint;

import java.io.File;

import app.sync.TaskRunner;

public final class PrintResultCallback implements wm_PDFPrint.CallbackPrint {
    public final WebPdfPrinter owner;
    public final File file;

    public PrintResultCallback(WebPdfPrinter owner, File file) {
        this.owner = owner;
        this.file = file;
    }

    @Override
    public void success(String path) {
        TaskRunner.execute(null, new FileReadyTask(this, file, path, 0));
    }

    @Override
    public void failure() {
        owner.finish(null);
    }
}
