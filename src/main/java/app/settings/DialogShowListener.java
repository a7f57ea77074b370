/*
 * When a text-entry dialog appears, enables its positive button only if the EditText already holds
 * something besides whitespace, and styles the negative button with the default theme's button
 * text color. The three kind branches perform identical steps, so kind does not change the result.
 * The check runs only at show time, so the button state reflects the text present when the dialog
 * opened.
 */
package app.settings;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import co.renbevio.android.activities.settings.wm_AccountActivity;
import co.renbevio.android.activities.settings.wm_SubscribeActivity;

import app.theme.ThemeManager;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final EditText editText;
    public final AlertDialog dialog;
    public final int kind;

    public DialogShowListener(EditText editText, AlertDialog dialog, int kind) {
        this.kind = kind;
        this.editText = editText;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        String s;
        switch (kind) {
            case 0: {
                int defaultCode = wm_AccountActivity.defaultCode;
                String str2 = editText.getText().toString();
                int m = str2.length();
                int start = 0;
                // Trims by code point with Character.isWhitespace, so Unicode spaces such as
                // U+2003 are removed too, unlike String.trim; two spaces, "ab" and a U+2003 become
                // "ab".
                for (;start < m;start += Character.charCount(str2.codePointAt(start))) {
                    if (!Character.isWhitespace(str2.codePointAt(start))) break;
                }
                // The back scan stops at start, so an all-whitespace string of length 3 ends with
                // start = m = 3 and yields an empty string, which disables the positive button.
                for (;m > start;m -= Character.charCount(str2.codePointBefore(m))) {
                    if (!Character.isWhitespace(str2.codePointBefore(m))) break;
                }
                s = str2.substring(start, m);
                // Index -1 is DialogInterface.BUTTON_POSITIVE; getButton returns null until the
                // dialog is shown, which is why this work lives in onShow.
                dialog.getButton(-1).setEnabled(!TextUtils.isEmpty(s));
                Button button = dialog.getButton(-2);
                // colorDialogButton gets the theme, the negative button (index -2), the dialog and
                // -1; the text color is then set on whatever view it returns.
                androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, dialog, -1)
                        .setTextColor(ThemeManager.getInstance().defaultTheme.getButtonTextColor());
                return;
            }
            case 1: {
                int defaultFlag = wm_SubscribeActivity.DEFAULT_FLAG;
                String str = editText.getText().toString();
                int m = str.length();
                int start = 0;
                for (;start < m;start += Character.charCount(str.codePointAt(start))) {
                    if (!Character.isWhitespace(str.codePointAt(start))) break;
                }
                for (;m > start;m -= Character.charCount(str.codePointBefore(m))) {
                    if (!Character.isWhitespace(str.codePointBefore(m))) break;
                }
                s = str.substring(start, m);
                dialog.getButton(-1).setEnabled(!TextUtils.isEmpty(s));
                Button button = dialog.getButton(-2);
                androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, dialog, -1)
                        .setTextColor(ThemeManager.getInstance().defaultTheme.getButtonTextColor());
                return;
            }
            default: {
                String str = editText.getText().toString();
                int m = str.length();
                int start = 0;
                for (;start < m;start += Character.charCount(str.codePointAt(start))) {
                    if (!Character.isWhitespace(str.codePointAt(start))) break;
                }
                for (;m > start;m -= Character.charCount(str.codePointBefore(m))) {
                    if (!Character.isWhitespace(str.codePointBefore(m))) break;
                }
                s = str.substring(start, m);
                dialog.getButton(-1).setEnabled(!TextUtils.isEmpty(s));
                Button button = dialog.getButton(-2);
                androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, dialog, -1)
                        .setTextColor(ThemeManager.getInstance().defaultTheme.getButtonTextColor());
                return;
            }
        }
    }
}
