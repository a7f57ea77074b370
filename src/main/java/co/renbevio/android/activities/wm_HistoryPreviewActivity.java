/*
 * Shows one version of a sheet read-only in the editor: either a stored history entry or, when
 * can_be_restored is false, the sheet's current text. For a restorable entry the options menu
 * offers to restore it over the sheet or save it as a new one, each behind a confirmation dialog
 * whose OK button runs a HistoryPreviewClickListener. The title bar shows the entry's date title,
 * the current-version label, or the version history label when neither is set.
 */
package co.renbevio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;

import app.sheet.Sheet;
import app.sync.SheetDatabase;
import app.theme.ThemeManager;
import app.ui.HistoryPreviewClickListener;
import app.ui.ScrollListener;
import app.ui.ThemedActivity;
import app.webview.DeferredAction;

import co.renbevio.android.editor.wm_Editor;

import pro.renbevio.android.R;

public class wm_HistoryPreviewActivity extends ThemedActivity implements View.OnTouchListener {
    public static final int defaultValue = 0;
    public String title;
    public wm_Editor editor;
    public NestedScrollView scrollView;
    public String sheetGuid;
    public String content;
    public String guid;
    public final DeferredAction eventHandler;
    /**
     * True from the constructor, but onPostSetup overwrites it from the extras, where a missing
     * key reads as false; a launch with extras but no can_be_restored key therefore shows the
     * current version with no menu.
     */
    public boolean canBeRestored;

    public wm_HistoryPreviewActivity() {
        this.title = null;
        this.sheetGuid = null;
        this.guid = null;
        this.content = null;
        this.canBeRestored = true;
        this.eventHandler = new DeferredAction(3, this);
    }

    @Override
    public final String getScreenTitle() {
        if (TextUtils.isEmpty(title)) {
            return getString(R.string.version_history);
        }
        return title;
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_activity_history_preview;
    }

    @Override
    public final void initViews(Bundle savedInstanceState) {
        editor = (wm_Editor) findViewById(R.id.edit_text);
        // readOnly together with a null key listener stops typing into the editor.
        editor.readOnly = true;
        editor.setKeyListener(null);
        scrollView = (NestedScrollView) findViewById(R.id.scroll_view);
        ScrollListener listener = new ScrollListener(1, this);
        scrollView.setOnScrollChangeListener(listener);
    }

    @Override
    public final void onPostSetup() {
        // content is reset so a setup without extras leaves no earlier text behind.
        content = null;
        Sheet sheet = null;
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            guid = intent.getExtras().getString("guid");
            sheetGuid = intent.getExtras().getString("sheet_guid");
            canBeRestored = intent.getExtras().getBoolean("can_be_restored");
            // Current-version mode reads the live sheet by sheetGuid; getSheet must return a sheet
            // here, because its text is read straight away.
            if (!canBeRestored) {
                SheetDatabase db = SheetDatabase.getInstance();
                sheet = db.getSheet(sheetGuid);
                content = sheet.text;
                title = getString(R.string.current_version);
            } else if (!TextUtils.isEmpty(guid)) {
                SheetDatabase db2 = SheetDatabase.getInstance();
                content = db2.getSheetHistoryContent(guid, sheetGuid);
                sheet = new Sheet("history", "history", "", 0, 0, 0, null, null, 0, 0, false, false, false);
                sheet.loaded = true;
                String displayText = content;
                if (displayText == null) {
                    displayText = "";
                }
                sheet.setText(displayText);
                title = intent.getExtras().getString("date_title");
            }
            // With extras, restorable and an empty guid, neither branch runs, so null is passed to
            // the editor.
            editor.set_sheet(sheet);
        }
    }

    @Override
    public final void refreshTheme() {
        super.refreshTheme();
        scrollView.setBackgroundColor(ThemeManager.getInstance().defaultTheme.backgroundColor());
    }

    @Override
    public final boolean isAccountScreen() {
        return true;
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the menu hidden, so the current version offers no restore or save
        // actions.
        if (!canBeRestored) {
            return false;
        }
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.wm_history_preview_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 16908332) {
            finish();
            return true;
        }
        // Restore asks before replacing the sheet, with listener code 1 here and 0 for saving as a
        // new sheet; when sheetGuid is null no dialog opens but the item still counts as handled.
        if (item.getItemId() == R.id.restore_sheet) {
            if (sheetGuid != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.alert_dialog_theme);
                builder.setMessage(R.string.restore_to_sheet);
                HistoryPreviewClickListener listener = new HistoryPreviewClickListener(this, 1);
                builder.setPositiveButton(R.string.ok, listener);
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
                return true;
            }
        } else {
            // Items other than restore and save-new go to the superclass.
            if (item.getItemId() != R.id.save_new_sheet) {
                return super.onOptionsItemSelected(item);
            }
            if (sheetGuid != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.alert_dialog_theme);
                builder.setMessage(R.string.restore_to_new);
                HistoryPreviewClickListener listener = new HistoryPreviewClickListener(this, 0);
                builder.setPositiveButton(R.string.ok, listener);
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
            }
        }
        return true;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // While a finger is on the editor, its parent is asked not to take over the touch, and
        // that ends when the action code is 1; returning false lets the editor handle the event as
        // usual.
        if (view == editor) {
            view.getParent().requestDisallowInterceptTouchEvent(true);
            if (event.getAction() == 1) {
                view.getParent().requestDisallowInterceptTouchEvent(false);
            }
        }
        return false;
    }
}
