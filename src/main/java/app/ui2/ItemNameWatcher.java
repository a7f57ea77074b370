/*
 * Keeps a dialog's positive button enabled only while the edited text contains something other
 * than whitespace. Both modes run the same check on every edit: they trim leading and trailing
 * whitespace by code point and test what remains for emptiness.
 */
package app.ui2;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

public final class ItemNameWatcher implements TextWatcher {

	public final int mode;
	public final BaseFragment fragment;
	public final AlertDialog dialog;

	public ItemNameWatcher(BaseFragment fragment, AlertDialog dialog, int mode) {
		this.mode = mode;
		this.fragment = fragment;
		this.dialog = dialog;
	}

	/**
	 * Only the text after each change matters, so the two earlier callbacks do nothing.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		switch (mode) {
			case 0: {
				Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				String text = s.toString();
				int start = 0;
				int end = text.length();
				// Example: "  a b " trims to "a b" and enables the button, while "   " trims to an
				// empty string and disables it.
				while (end > start) {
					int ch = text.codePointAt(start);
					if (!Character.isWhitespace(ch)) {
						break;
					}
					start += Character.charCount(ch);
				}
				while (end > start) {
					int ch = text.codePointBefore(end);
					if (!Character.isWhitespace(ch)) {
						break;
					}
					end -= Character.charCount(ch);
				}
				text = text.substring(start, end);
				button.setEnabled(!TextUtils.isEmpty(text));
				break;
			}
			default: {
				// Same check as mode 0; every mode other than 0 lands here.
				Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				String text = s.toString();
				int start = 0;
				int end = text.length();
				while (end > start) {
					int ch = text.codePointAt(start);
					if (!Character.isWhitespace(ch)) {
						break;
					}
					start += Character.charCount(ch);
				}
				while (end > start) {
					int ch = text.codePointBefore(end);
					if (!Character.isWhitespace(ch)) {
						break;
					}
					end -= Character.charCount(ch);
				}
				text = text.substring(start, end);
				button.setEnabled(!TextUtils.isEmpty(text));
				break;
			}
		}
	}
}
