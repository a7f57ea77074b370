/*
 * Runs a sheet search on every keystroke: the query is lower-cased and handed, with the shared
 * SheetManager, to a task on the sheet thread, together with a DeferredAction2 bound to the
 * activity's search fragment. Returning true marks each change as handled, while submit returns
 * false so the SearchView keeps its default submit behavior.
 */
package app.ui;

import androidx.appcompat.widget.SearchView;

import app.sheet.SheetManager;
import app.sync.TaskRunner;

import co.renbevio.android.activities.wm_SearchActivity;

public final class SearchQueryListener
        implements SearchView.OnQueryTextListener {
    public final wm_SearchActivity activity;

    public SearchQueryListener(wm_SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onQueryTextChange(String query) {
        // toLowerCase() uses the default locale, so case folding follows the device language.
        query = query.toLowerCase();
        SheetsFragment searchFragment =
            activity.searchFragment;
        /* Search the sheets for text on the sheet thread. */
        final SheetManager manager = SheetManager.getInstance();
        DeferredAction2 resultAction = new DeferredAction2(0, searchFragment);
        TaskRunner.execute("co.renbevio.android.sheet_thread",
                           new ActionRunnable2(manager, query, resultAction, 15));
        return true;
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        return false;
    }
}
