/*
 * Live search for the sheet list. Every text change stores the raw query in the fragment and runs
 * a lowercase search on the sheet background thread. Results come back through a
 * MainScreenRefreshCallback of kind 0. Submitting does nothing extra, because the list already
 * updates as the user types.
 */
package app.ui2;

import androidx.appcompat.widget.SearchView;

import app.sheet.SheetManager;
import app.sync.TaskRunner;
import app.ui.ActionRunnable2;

import java.util.Locale;

public final class SearchQueryListener implements SearchView.OnQueryTextListener {
    public final SheetFragment fragment;
    public SearchQueryListener(SheetFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public final boolean onQueryTextChange(String newText) {
        fragment.searchQuery = newText;
        // searchQuery keeps the user's casing; only the copy sent to the search is lowercased,
        // using the device locale.
        final String query = newText.toLowerCase(Locale.getDefault());
        SheetManager manager = SheetManager.getInstance();
        final MainScreenRefreshCallback loadedCallback = new MainScreenRefreshCallback(fragment, 0);
        TaskRunner.execute("co.renbevio.android.sheet_thread", new ActionRunnable2(manager, query, loadedCallback, 15));
        return true;
    }
}
