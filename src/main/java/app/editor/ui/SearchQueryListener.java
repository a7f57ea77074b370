/*
 * Connects the search field to the editor: submitting a query passes it to the delegate's
 * insertText, and every text change disables both search arrow buttons.
 */
package app.editor.ui;

import androidx.appcompat.widget.SearchView;

import co.renbevio.android.editor.wm_KeyboardView;

public final class SearchQueryListener implements SearchView.OnQueryTextListener {
    public final wm_KeyboardView keyboardView;

    public SearchQueryListener(wm_KeyboardView keyboardView) {
        this.keyboardView = keyboardView;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returns true even with no delegate, so SearchView treats every submit as handled and
        // runs no default action.
        if (this.keyboardView.delegate != null && this.keyboardView.delegate.get() != null) {
            ((EditorActions) this.keyboardView.delegate.get()).insertText(query);
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning true tells SearchView the change was handled.
        this.keyboardView.searchLeftButton.setEnabled(false);
        this.keyboardView.searchRightButton.setEnabled(false);
        return true;
    }
}
