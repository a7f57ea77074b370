/*
 * Keeps an EditText masked as a password while it is edited: after each change it reapplies the
 * shared password transformation and moves the cursor past the last character.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

public final class PasswordVisibilityWatcher implements TextWatcher {


    /**
     * The field this watcher both listens to and changes; it is fixed at construction.
     */
    public final EditText editText;

    public PasswordVisibilityWatcher(EditText et, int kind) {
        this.kind = kind;
        editText = et;
    }

    public final int kind;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every kind masks the input again and keeps the cursor at the end
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // Putting the selection at the text length places the caret after the last character.
        editText.setSelection(editText.getText().length());
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

}
