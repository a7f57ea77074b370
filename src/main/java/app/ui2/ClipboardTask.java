/*
 * Runs one of three jobs against the host activity of a DispatchWebViewClient, chosen by kind.
 * Kind 0 does no work itself: it posts a new kind-2 task to TaskRunner under the label "main".
 * Kind 1 sets the activity's loading view visibility to 0 and marks its table ready. Any other
 * kind reads the first item of the primary clip and, when it has text, writes back a clip built
 * from that text. The new clip carries both a plain-text form and an HTML form.
 */
package app.ui2;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.PersistableBundle;

import app.sync.TaskRunner;
import app.webview.DispatchWebViewClient;
import co.renbevio.android.tablet.wm_Tablet_TableActivity;
import export.MarkdownStringExporter;
import export.SizedHtmlRenderer;

public final class ClipboardTask implements Runnable {
    /**
     * Selects the branch in run, and every value other than 0 and 1 takes the clipboard branch.
     */
    public final int kind;
    public final DispatchWebViewClient client;

    public ClipboardTask(DispatchWebViewClient target, int kind) {
        this.kind = kind;
        client = target;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        DispatchWebViewClient value = client;
        switch (kind) {
        case 0: {
            ClipboardTask task = new ClipboardTask(value, 2);
            String label = "main";
            TaskRunner.execute(label, task);
            return;
        }
        case 1: {
            wm_Tablet_TableActivity activity = (wm_Tablet_TableActivity) value.host;
            activity.loadingView.setVisibility(0);
            // The page is shown, so its table can now be saved or read back on close.
            activity.tableReady = true;
            return;
        }
        default: {
            // replace the plain clipboard text with a plain/HTML pair, keeping the original text in the extras
            wm_Tablet_TableActivity activity = (wm_Tablet_TableActivity) value.host;
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // Each of these checks ends the task without touching the clipboard: no primary clip,
            // a null or empty clip, or a first item whose text is null.
            if (clipboard.hasPrimaryClip()) {
                ClipData clip = clipboard.getPrimaryClip();
                if (clip != null && clip.getItemCount() > 0) {
                    ClipData.Item item = clip.getItemAt(0);
                    if (item.getText() != null) {
                        String originalString = item.getText().toString();
                        SizedHtmlRenderer renderer = new SizedHtmlRenderer();
                        // Both converters take the same original string, so the HTML and plain
                        // forms come from identical input rather than one from the other.
                        String htmlText = renderer.renderToString(originalString);
                        MarkdownStringExporter exporter = new MarkdownStringExporter();
                        String plainText = exporter.toPlainText(originalString);

                        String[] mimeTypes = new String[]{"text/plain", "text/html"};
                        ClipDescription description = new ClipDescription("html", mimeTypes);
                        PersistableBundle extra = new PersistableBundle();
                        extra.putString("co.renbevio.original", originalString);
                        description.setExtras(extra);

                        // This ClipData.Item constructor takes text and HTML text, so a paste
                        // target can use either form.
                        ClipData.Item plainItem = new ClipData.Item(plainText, htmlText);
                        ClipData clipData = new ClipData(description, plainItem);

                        clipboard.setPrimaryClip(clipData);
                    }
                }
            }
            return;
        }
        }
    }
}
