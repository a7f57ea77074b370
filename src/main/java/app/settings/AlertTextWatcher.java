/*
 * Watches an EditText inside an AlertDialog and keeps the dialog's positive button in step with
 * its content. Mode 0 and every other mode run identical code. Only afterTextChanged does any
 * work; the other two callbacks return at once.
 */
package app.settings;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

public final class AlertTextWatcher implements TextWatcher {
    public final int mode;
    /**
     * The positive button is fetched from this dialog on every edit, so the dialog must have been
     * created before the watcher sees text changes.
     */
    public final AlertDialog dialog;

    public AlertTextWatcher(AlertDialog alertDialog, int mode) {
        this.mode = mode;
        this.dialog = alertDialog;
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Nothing is recorded before an edit in any mode, and the arguments are not read.
        switch(this.mode)
        {
            case 0: return;
            default: return;
        }
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Likewise nothing happens during the change itself; all the work waits for
        // afterTextChanged.
        switch(this.mode)
        {
            case 0: return;
            default: return;
        }
    }

    // Enables the positive button only while the text is non-blank after trimming whitespace
    @Override
    public final void afterTextChanged(Editable editable) {
        switch(this.mode)
        {
            case 0:
                Button loginButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                String username = editable.toString();
                // Trims by code point with Character.isWhitespace rather than String.trim.
                // Surrogate pairs are therefore stepped over whole, and Unicode space characters
                // count as blank.
                int start = 0;
                for (int end = username.length(); start < end; )
                {
                    int c = username.codePointAt(start);
                    if (!Character.isWhitespace(c))
                    {
                        break;
                    }
                    start += Character.charCount(c);
                }
                // The backward scan stops at start, so an all-whitespace string leaves start and
                // end equal and yields an empty substring. Example: "  bob " gives start 2, end 5
                // and "bob", so the button is enabled; "   " gives an empty result, so the button
                // is disabled.
                int end = username.length();
                while (end > start)
                {
                    int c = Character.codePointBefore(username, end);
                    if (!Character.isWhitespace(c))
                    {
                        break;
                    }
                    end -= Character.charCount(c);
                }
                loginButton.setEnabled(!TextUtils.isEmpty(username.substring(start, end)));
                return;
            default:
                // Same trimming as mode 0, written out separately, so a change made to one branch
                // does not reach the other.
                Button loginButton1 = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                String username1 = editable.toString();
                int start1 = 0;
                for (int end1 = username1.length(); start1 < end1; )
                {
                    int c = username1.codePointAt(start1);
                    if (!Character.isWhitespace(c))
                    {
                        break;
                    }
                    start1 += Character.charCount(c);
                }
                int end1 = username1.length();
                while (end1 > start1)
                {
                    int c = Character.codePointBefore(username1, end1);
                    if (!Character.isWhitespace(c))
                    {
                        break;
                    }
                    end1 -= Character.charCount(c);
                }
                loginButton1.setEnabled(!TextUtils.isEmpty(username1.substring(start1, end1)));
                return;
        }
    }
}
