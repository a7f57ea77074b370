/*
 * Carries either a folder lock or lock-removal result, or an editor conversion job, into run(),
 * which picks its branch from kind. For kinds 0 and 1, built by MainCallbackHandler.onResult, a
 * true clearLock persists the returned guids through GroupManager and a false one shows a failure
 * dialog; kind 0 also shows a success dialog. The editor constructor always sets kind 2, which
 * falls to the default branch: it resets the editor's parse fields, parses the content as HTML
 * with jsoup, has the editor convert the body into a builder and hands any non-empty result to
 * TaskRunner on "main".
 */
package app.ui;

import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;

import app.sheet.GroupManager;
import app.sync.SyncManager;
import app.sync.TaskRunner;
import app.theme.ThemeManager;
import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.editor.wm_Editor;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;

import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

import pro.renbevio.android.R;

/**
 * Runnable shared by {@link wm_MainActivity} and {@link wm_Editor}.
 * The {@code kind} given at construction determines which branch
 * {@link #run()} executes.
 */
public final class ActionRunnable implements Runnable {

    /*
     * kind = 0: remove-lock result for MainActivity
     * kind = 1: lock result for MainActivity
     * other:    Editor — reset parse state and convert the content
     */
    public final int                     kind;
    /**
     * Typed as KeyEvent.Callback so one field can hold either the activity or the editor; run()
     * casts it back by kind, so pairing a kind with the other constructor's target throws
     * ClassCastException.
     */
    public final KeyEvent.Callback       target;
    /**
     * For kinds 0 and 1, true means the request succeeded and the guids get persisted; for the
     * editor kind it carries headingMode and is passed as convertNode's third argument.
     */
    public final boolean                 clearLock;
    /**
     * An ArrayList of guids for kinds 0 and 1, the content string for the editor kind; both
     * satisfy Serializable.
     */
    public final Serializable            data;
    /**
     * For kinds 0 and 1 it matters only on failure, where it zeros SyncManager.lastSyncTime; for
     * the editor kind it carries inLatex, passed as convertNode's fourth argument.
     */
    public final boolean                 force;

    /** Constructor for kinds {@code 0}, {@code 1}. */
    public ActionRunnable(wm_MainActivity activity, boolean clearLock,
                          ArrayList data, boolean force, int kind) {
        this.kind      = kind;
        this.target    = activity;
        this.clearLock = clearLock;
        this.data      = data;
        this.force     = force;
    }

    /** Constructor for the editor kind. */
    public ActionRunnable(wm_Editor editor, String content, boolean headingMode, boolean inLatex) {
        // Any kind other than 0 or 1 reaches the editor branch, so 2 works here only because it is
        // neither of those.
        this.kind      = 2;
        this.target    = editor;
        this.data      = content;
        this.clearLock = headingMode;
        this.force     = inLatex;
    }

    @Override
    public final void run() {
        switch (kind) {

            // kind=0: remove-lock result
            case 0: {
                wm_MainActivity activity   = (wm_MainActivity) target;
                ArrayList guids            = (ArrayList) data;

                // Success path: the returned guids are persisted before the success dialog
                // appears.
                if (clearLock) {
                    GroupManager.getInstance().persistGuids(guids);
                    AlertDialog.Builder alert = new AlertDialog.Builder(activity, R.style.alert_dialog_theme);
                    alert.setMessage(activity.getString(R.string.removelock_succ));
                    alert.setPositiveButton(activity.getString(R.string.ok), new DialogButtonClickListener(12));
                    AlertDialog dialog = alert.create();
                    dialog.setOnShowListener(new DialogShowListener(dialog, 3));
                    // The dialog background comes from the default theme's colour, applied to the
                    // created dialog's window before show().
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
                    dialog.show();
                } else {
                    if (force) {
                        // Only the failure path with force set zeros lastSyncTime; success leaves
                        // it unchanged.
                        SyncManager.getInstance().lastSyncTime = 0;
                    }
                    AlertDialog.Builder alert = new AlertDialog.Builder(activity, R.style.alert_dialog_theme);
                    alert.setMessage(activity.getString(R.string.removelock_failed));
                    alert.setPositiveButton(activity.getString(R.string.ok), new DialogButtonClickListener(13));
                    AlertDialog dialog = alert.create();
                    dialog.setOnShowListener(new DialogShowListener(dialog, 4));
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
                    dialog.show();
                }
                break;
            }

            // kind=1: lock result
            case 1: {
                wm_MainActivity activity   = (wm_MainActivity) target;
                ArrayList guids            = (ArrayList) data;

                // Unlike kind 0, a successful lock shows no dialog; only the guids are persisted.
                if (clearLock) {
                    GroupManager.getInstance().persistGuids(guids);
                } else {
                    if (force) {
                        SyncManager.getInstance().lastSyncTime = 0;
                    }
                    AlertDialog.Builder alert = new AlertDialog.Builder(activity, R.style.alert_dialog_theme);
                    alert.setMessage(activity.getString(R.string.lock_failed));
                    alert.setPositiveButton(activity.getString(R.string.ok), new DialogButtonClickListener(21));
                    AlertDialog dialog = alert.create();
                    dialog.setOnShowListener(new DialogShowListener(dialog, 11));
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
                    dialog.show();
                }
                break;
            }

            // Editor: parse the content and convert it
            default: {
                wm_Editor editor    = (wm_Editor) target;
                String     colored  = (String) data;
                boolean    inH1     = clearLock;
                boolean    inLatex  = force;

                // Reset all parse state
                editor.lastWidth = 0;
                editor.inH1 = false;
                editor.inH2 = false;
                editor.hasPendingUpdate = false;
                editor.hasPendingFocus = false;
                editor.inH5 = false;
                editor.hasPendingEdit = false;
                editor.hasPendingLayout = false;
                editor.blockquoteLineStarted = false;
                editor.inCodeBlock = false;
                editor.allowEdits = false;
                editor.inCode = false;
                editor.inLink = false;
                editor.linkHref = null;
                editor.lastInput = null;
                editor.lastCursor = 0;
                editor.ulDepth = 0;
                editor.listDepth = 0;
                editor.listItemStarted = false;
                editor.markdownDocument = null;
                editor.cellText = null;
                editor.cursorWidth = -1;
                editor.colIndex = -1;
                editor.inTableHead = false;
                editor.autoContinue = false;

                Parser mdParser = Parser.htmlParser();
                StringReader sr = new StringReader(colored);
                // jsoup's HTML parser builds a full document even from a fragment, so body() gives
                // convertNode a root element to walk.
                Element node = mdParser.parseInput(sr, "").body();
                StringBuilder ret = new StringBuilder();
                editor.convertNode(node, ret, inH1, inLatex);

                // TextUtils.isEmpty treats the builder as a CharSequence; when conversion produced
                // no text nothing is dispatched.
                if (!TextUtils.isEmpty(ret)) {
                    TaskRunner.execute("main", new androidx.browser.trusted.DispatchRunnable(18, editor, ret));
                }
                break;
            }
        }
    }
}
