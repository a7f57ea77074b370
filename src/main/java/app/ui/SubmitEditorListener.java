/*
 * Handles the editor action of a dialog's text field. When the action id is 6
 * (EditorInfo.IME_ACTION_DONE), it dismisses the dialog and trims leading and trailing whitespace
 * by code point. It then passes the stored text and the trimmed entry to a password method on the
 * host activity. Mode 0 casts the host to wm_MainActivity, mode 1 to wm_SheetsActivity, and any
 * other mode to wm_Tablet_MainActivity. Any other action id returns false, so the default handling
 * still runs.
 */
package app.ui;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.activities.wm_SheetsActivity;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

public final class SubmitEditorListener implements TextView.OnEditorActionListener {
	/**
	 * Chooses which activity type the host is cast to and which password method is called.
	 */
	public final int mode;
	public final AppCompatActivity activity;
	public final AlertDialog dialog;
	public final EditText input;
	/**
	 * Passed unchanged as the first argument of the password method.
	 */
	public final String text;

	public SubmitEditorListener(AppCompatActivity activity, AlertDialog dialog, EditText input, String text, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.dialog = dialog;
		this.input = input;
		this.text = text;
	}

	@Override
	public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		int mode = this.mode;
		boolean handled = true;
		int start = 0;
		String text = this.text;
		EditText input = this.input;
		AppCompatDialog dialog = this.dialog;
		AppCompatActivity host = this.activity;
		switch (mode) {
			case 0: {
				wm_MainActivity activity = (wm_MainActivity)host;
				if (actionId == 6) {
					dialog.dismiss();
					String entered = input.getText().toString();
					int length = entered.length();
					// Moves start past leading whitespace one code point at a time, so a surrogate
					// pair is skipped whole. Character.isWhitespace also catches Unicode spaces
					// that String.trim keeps. For example, "  ab " stops with start at 2.
					for (; start < length; ) {
						int codePointAt = entered.codePointAt(start);
						if (!Character.isWhitespace(codePointAt)) break;
						start += Character.charCount(codePointAt);
					}
					// Moves length back over trailing whitespace without passing start, so "  ab "
					// ends with length 4 and yields "ab", and an entry of only whitespace yields
					// "".
					while (length > start) {
						int codePointBefore = Character.codePointBefore(entered, length);
						if (!Character.isWhitespace(codePointBefore)) break;
						length -= Character.charCount(codePointBefore);
					}
					activity.checkGroupPassword(text, entered.substring(start, length));
					return handled;
				}
				return false;
			}
			case 1: {
				wm_SheetsActivity activity = (wm_SheetsActivity)host;
				if (actionId == 6) {
					dialog.dismiss();
					String entered = input.getText().toString();
					int length = entered.length();
					// Uses the same code-point trimming as mode 0; only the receiving method
					// differs.
					for (; start < length; ) {
						int codePointAt = entered.codePointAt(start);
						if (!Character.isWhitespace(codePointAt)) break;
						start += Character.charCount(codePointAt);
					}
					while (length > start) {
						int codePointBefore = Character.codePointBefore(entered, length);
						if (!Character.isWhitespace(codePointBefore)) break;
						length -= Character.charCount(codePointBefore);
					}
					activity.unlockWithPassword(text, entered.substring(start, length));
					return handled;
				}
				return false;
			}
			default: {
				wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity)host;
				if (actionId == 6) {
					dialog.dismiss();
					String entered = input.getText().toString();
					int length = entered.length();
					// Uses the same code-point trimming as mode 0; only the receiving method
					// differs.
					for (; start < length; ) {
						int codePointAt = entered.codePointAt(start);
						if (!Character.isWhitespace(codePointAt)) break;
						start += Character.charCount(codePointAt);
					}
					while (length > start) {
						int codePointBefore = Character.codePointBefore(entered, length);
						if (!Character.isWhitespace(codePointBefore)) break;
						length -= Character.charCount(codePointBefore);
					}
					activity.verifyFolderPassword(text, entered.substring(start, length));
					return handled;
				}
				return false;
			}
		}
	}
}
