/*
 * Runs one of three steps for the table screen reached through the owner's host, chosen by mode.
 * Mode 0 makes the table's content view visible. Mode 1 does no work itself and queues a mode 2
 * task on the "main" runner. Mode 2, and any other value, reads the clipboard's text and replaces
 * it with a clip that holds that text converted by MarkdownStringExporter to plain text and by
 * SizedHtmlRenderer to HTML. Both working branches cast owner.host to wm_TableActivity, so they
 * need a host of that class.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.PersistableBundle;
import android.view.View;

import app.sync.TaskRunner;
import app.webview.DispatchWebViewClient;
import co.renbevio.android.activities.wm_TableActivity;
import export.MarkdownStringExporter;
import export.SizedHtmlRenderer;

public final class ClipboardTask implements Runnable {
    /**
     * Fixed at construction: 0 shows the content view, 1 defers to 2, and every other value
     * rewrites the clipboard.
     */
    public final int mode;
    public final DispatchWebViewClient owner;

    public ClipboardTask(DispatchWebViewClient owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                final wm_TableActivity table = (wm_TableActivity) owner.host;
                table.contentView.setVisibility(View.VISIBLE);
                break;
            }
            case 1: {
                // A new task is built with the same owner because mode is final and cannot be
                // switched on this instance.
                TaskRunner.execute("main", new ClipboardTask(this.owner, 2));
                break;
            }
            default: {
                final wm_TableActivity table = (wm_TableActivity) owner.host;
                int i = wm_TableActivity.defaultIndex;
                ClipboardManager clipboard = (ClipboardManager)
                        table.getSystemService(Context.CLIPBOARD_SERVICE);
                // Nothing changes when there is no clipboard service, no primary clip, an empty
                // clip, or a first item without text, such as a URI or intent item.
                if (clipboard != null && clipboard.hasPrimaryClip()) {
                    ClipData clip = clipboard.getPrimaryClip();
                    if (clip != null && clip.getItemCount() > 0) {
                        // Only the first item is read; any further items are dropped when the clip
                        // is replaced below.
                        ClipData.Item item = clip.getItemAt(0);
                        if (item.getText() != null) {
                            String text = item.getText().toString();
                            String html = new SizedHtmlRenderer()
                                    .renderToString(text);
                            String plain = new MarkdownStringExporter()
                                    .toPlainText(text);
                            // Offer both a plain and an HTML form, keeping the original text in the extras
                            ClipDescription description = new ClipDescription("html",
                                    new String[] {"text/plain", "text/html"});
                            PersistableBundle bundle = new PersistableBundle();
                            // The unconverted text is kept in the description extras under this
                            // key, so a reader that knows the key can still get the source text.
                            bundle.putString("co.renbevio.original", text);
                            description.setExtras(bundle);
                            // ClipData.Item(text, htmlText) takes the plain form first and the
                            // HTML second.
                            ClipData.Item item1 = new ClipData.Item(plain, html);
                            // This replaces the clip just read, so a second run converts the
                            // already converted plain text again.
                            clipboard.setPrimaryClip(new ClipData(description, item1));
                        }
                    }
                }
                break;
            }
        }
    }
}
