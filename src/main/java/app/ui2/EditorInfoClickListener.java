/*
 * Routes clicks on the editor info panel. Mode 0 copies the panel's note text to the clipboard,
 * and every other mode asks the panel to animate its width. The mode is chosen when the listener
 * is built, so one class can serve several buttons. The copy path reads the context and the info
 * text from the shared panel, renders the text once as HTML and once as plain text, and reports
 * the outcome with a toast.
 */
package app.ui2;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import co.renbevio.android.tablet.wm_Tablet_EditorInfoView;
import co.renbevio.android.wm_Application;

import export.MarkdownStringExporter;
import export.SizedHtmlRenderer;

import pro.renbevio.android.R;

public final class EditorInfoClickListener implements View.OnClickListener {
    private final wm_Tablet_EditorInfoView view;
    /**
     * Fixed at construction and never changed; it alone picks the action in onClick.
     */
    private final int mode;

    public EditorInfoClickListener(wm_Tablet_EditorInfoView view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public void onClick(View view) {
        // The clicked View argument is ignored. Modes 1 to 6 pass their own number to
        // animateWidth, so mode 4 calls animateWidth(4), while any other value, such as 9, calls
        // animateWidth(-1).
        switch (mode) {
            case 0:
                handleCopyAction();
                break;
            case 1:
                handleStatWidthClicks(1);
                break;
            case 2:
                handleStatWidthClicks(2);
                break;
            case 3:
                handleStatWidthClicks(3);
                break;
            case 4:
                handleStatWidthClicks(4);
                break;
            case 5:
                handleStatWidthClicks(5);
                break;
            case 6:
                handleStatWidthClicks(6);
                break;
            default:
                handleStatWidthClicks(-1);
                break;
        }
    }

    private void handleCopyAction() {
        Context context = this.view.context;
        String text = this.view.info.text;
        // Null or empty text does nothing: no clip is set and no toast is shown.
        if (!TextUtils.isEmpty(text)) {
            String htmlString = new SizedHtmlRenderer().renderToString(text);
            String plainText = new MarkdownStringExporter().toPlainText(text);
            // The description lists plain text first and HTML second, matching the two forms
            // carried by the single item built below.
            String[] mimeTypes = new String[2];
            mimeTypes[0] = "text/plain";
            mimeTypes[1] = "text/html";
            ClipDescription description = new ClipDescription("html",
                    mimeTypes);
            PersistableBundle bundle = new PersistableBundle();
            // The unrendered source text travels in the description extras under this key, so a
            // reader that knows the key can recover it.
            bundle.putString("co.renbevio.original", text);
            description.setExtras(bundle);
            ClipData.Item item = new ClipData.Item(plainText, htmlString);
            ClipData clip = new ClipData(description, item);
            // The clipboard service comes from the application instance, while both toasts use the
            // panel's context.
            ClipboardManager manager = (ClipboardManager) wm_Application.instance.getSystemService(Context.CLIPBOARD_SERVICE);
            // A failure while setting the clip shows the copy_failed toast and returns before the
            // success toast can appear.
            try {
                manager.setPrimaryClip(clip);
            } catch (Exception e) {
                String toastText = context.getString(R.string.copy_failed);
                Toast.makeText(context, toastText, Toast.LENGTH_LONG).show();
                return;
            }
            String toastTextSuccess = context.getString(R.string.copied);
            Toast.makeText(context, toastTextSuccess, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives 1 to 6, or -1 for unknown modes, and passes it unchanged to the panel.
     */
    private void handleStatWidthClicks(final int index) {
        this.view.animateWidth(index);
    }
}
