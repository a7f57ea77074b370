/*
 * Applies the value entered in a settings dialog when it is clicked, with kind selecting both the
 * screen type held in target and the widget type held in view. Kinds 0 and 3 rename the account
 * from a trimmed EditText, 1 and the default set the custom footer, and 2 and 4 set the reading
 * speed from a NumberPicker; kinds 0 to 2 serve activities and the rest fragments. Every branch
 * writes only when the value is non-empty or changed, then refreshes the row at position; footer
 * and speed changes also call markSettingsSynced. The dialog button index is not read.
 */
package app.settings;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import co.renbevio.android.activities.settings.wm_AccountActivity;
import co.renbevio.android.activities.settings.wm_ShowActivity;

import app.sync.ReadingSettings;
import app.sync.SyncManager;
import app.sync.AccountManager;
import app.ui2.AccountFragment;
import app.ui2.AdvancedSettingsFragment;

public final class SettingsDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Declared as Object and cast per kind; a target or view that does not match the kind's
     * expected type throws ClassCastException.
     */
    public final Object target;
    public final View view;
    /**
     * Adapter position of the row refreshed after a change.
     */
    public final int position;
    public final int kind;

    public SettingsDialogClickListener(Object activity, View edit, int position, int kind) {
        this.kind = kind;
        this.target = activity;
        this.view = edit;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        switch (kind) {
            case 0: {
                wm_AccountActivity activity = (wm_AccountActivity) target;
                EditText editText = (EditText) view;
                int defaultCode = wm_AccountActivity.defaultCode;
                String text = editText.getText().toString();
                int end = text.length();
                int start = 0;
                int codePoint;
                // The step reuses the code point read in the body, advancing two chars past a
                // surrogate pair; whitespace is judged by Character.isWhitespace, so "  Ann  "
                // trims to "Ann".
                for (; start < end; start += Character.charCount(codePoint)) {
                    codePoint = text.codePointAt(start);
                    if (!Character.isWhitespace(codePoint)) break;
                }
                // The back scan never passes start, so all-whitespace input becomes the empty
                // string.
                for (; end > start; end -= Character.charCount(codePoint)) {
                    codePoint = Character.codePointBefore(text, end);
                    if (!Character.isWhitespace(codePoint)) break;
                }
                String newName = text.substring(start, end);
                // Names are capped at 128 UTF-16 chars after trimming; a 130-char name keeps its
                // first 128.
                if (newName.length() > 128) {
                    newName = newName.substring(0, 128);
                }
                // An empty name after trimming changes nothing, so a blank entry keeps the old
                // username.
                if (!TextUtils.isEmpty(newName)) {
                    AccountManager.getInstance().setUsername(newName);
                    activity.adapter.notifyItemChanged(position);
                    activity.setupMainListener();
                }
                return;
            }
            case 1: {
                wm_ShowActivity activity = (wm_ShowActivity) target;
                EditText edit = (EditText) view;
                int defaultCode = wm_ShowActivity.defaultCode;
                String text = edit.getText().toString();
                int end = text.length();
                int start = 0;
                int codePoint;
                for (; start < end; start += Character.charCount(codePoint)) {
                    codePoint = text.codePointAt(start);
                    if (!Character.isWhitespace(codePoint)) break;
                }
                for (; end > start; end -= Character.charCount(codePoint)) {
                    codePoint = Character.codePointBefore(text, end);
                    if (!Character.isWhitespace(codePoint)) break;
                }
                String s = text.substring(start, end);
                // Footer text may be empty, which clears it; an unchanged value skips the write,
                // the row refresh and the sync mark, e.g. "  Footer " against a stored "Footer".
                if (!s.equals(ReadingSettings.getInstance().customFooter)) {
                    ReadingSettings.getInstance().setCustomFooter(s);
                    activity.adapter.notifyItemChanged(position);
                    SyncManager.getInstance().markSettingsSynced();
                }
                return;
            }
            case 2: {
                wm_ShowActivity activity = (wm_ShowActivity) target;
                NumberPicker edit = (NumberPicker) view;
                int defaultCode = wm_ShowActivity.defaultCode;
                // The picker value is compared to the stored speed, so confirming without a change
                // neither refreshes the row nor marks settings synced.
                if (edit.getValue() != ReadingSettings.getInstance().readingSpeed) {
                    ReadingSettings.getInstance().setReadingSpeed(edit.getValue());
                    activity.adapter.notifyItemChanged(position);
                    SyncManager.getInstance().markSettingsSynced();
                }
                return;
            }
            case 3: {
                // Same rename as kind 0 for the fragment screen, which calls postLoad instead of
                // setupMainListener.
                AccountFragment fragment = (AccountFragment) target;
                EditText editText = (EditText) view;
                String text = editText.getText().toString();
                int end = text.length();
                int start = 0;
                int codePoint;
                for (; start < end; start += Character.charCount(codePoint)) {
                    codePoint = text.codePointAt(start);
                    if (!Character.isWhitespace(codePoint)) break;
                }
                for (; end > start; end -= Character.charCount(codePoint)) {
                    codePoint = Character.codePointBefore(text, end);
                    if (!Character.isWhitespace(codePoint)) break;
                }
                String newName = text.substring(start, end);
                if (newName.length() > 128)
                    newName = newName.substring(0, 128);
                if (!TextUtils.isEmpty(newName)) {
                    AccountManager.getInstance().setUsername(newName);
                    fragment.adapter.notifyItemChanged(position);
                    fragment.postLoad();
                }
                return;
            }
            // Fragment counterpart of kind 2.
            case 4: {
                AdvancedSettingsFragment fragment = (AdvancedSettingsFragment) target;
                NumberPicker edit = (NumberPicker) view;
                if (edit.getValue() != ReadingSettings.getInstance().readingSpeed) {
                    ReadingSettings.getInstance().setReadingSpeed(edit.getValue());
                    fragment.adapter.notifyItemChanged(position);
                    SyncManager.getInstance().markSettingsSynced();
                }
                return;
            }
            // Kind 5 and any other unlisted value take this fragment footer branch, the
            // counterpart of kind 1.
            default: {
                AdvancedSettingsFragment fragment = (AdvancedSettingsFragment) target;
                EditText edit = (EditText) view;
                String text = edit.getText().toString();
                int end = text.length();
                int start = 0;
                int codePoint;
                for (; start < end; start += Character.charCount(codePoint)) {
                    codePoint = text.codePointAt(start);
                    if (!Character.isWhitespace(codePoint)) break;
                }
                for (; end > start; end -= Character.charCount(codePoint)) {
                    codePoint = Character.codePointBefore(text, end);
                    if (!Character.isWhitespace(codePoint)) break;
                }
                String s = text.substring(start, end);
                if (!s.equals(ReadingSettings.getInstance().customFooter)) {
                    ReadingSettings.getInstance().setCustomFooter(s);
                    fragment.adapter.notifyItemChanged(position);
                    SyncManager.getInstance().markSettingsSynced();
                }
                return;
            }
        }
    }
}
