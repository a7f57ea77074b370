/*
 * Hosts a SheetsFragment that shows search results and styles the SearchView that feeds it through
 * SearchQueryListener. EventBus messages are queued in pendingEvents and drained by
 * processPendingEvents, at once when the activity is not stopped and otherwise in onStartHook. A
 * guid result posts a switchGroup event and leaves the screen, while row and list events reload or
 * update the fragment. Back and the up button first leave the fragment's sort or selection mode;
 * leaving the screen clears SheetManager's search text and calls notifyChanged.
 */
package co.renbevio.android.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;
import androidx.savedstate.UiHelpers;


import app.sheet.Group;
import app.sheet.GroupManager;
import app.sheet.SheetManager;
import app.theme.ThemeManager;
import app.ui.SearchQueryListener;
import app.ui.SheetsFragment;
import app.ui.ThemedActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import app.event.EventMessage;

import pro.renbevio.android.R;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class wm_SearchActivity extends ThemedActivity {

    public LinearLayout rootLayout;

    public SearchView searchView;
    public SearchView.SearchAutoComplete searchInput;
    public ImageView closeButton;
    public SheetsFragment searchFragment;

    public View dividerView;

    /**
     * Holds EventMessage objects despite the Object element type; the cast in processPendingEvents
     * depends on that.
     */
    public final ArrayList<Object> pendingEvents = new ArrayList<>();

    @Override
    public final String getScreenTitle() {
        return getString(R.string.search);
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_activity_search;
    }

    @Override
    public final boolean isAccountScreen() {
        return true;
    }

    @Override
    public final void initViews(Bundle b) {
        rootLayout = findViewById(R.id.search_root);
        dividerView = findViewById(R.id.diver_view);
        searchView = findViewById(R.id.search_text);

        searchView.setIconifiedByDefault(false);

        // 34 is Spannable.SPAN_EXCLUSIVE_INCLUSIVE; the span colors the whole hint with the
        // disabled icon color.
        SpannableString ss = new SpannableString(getString(R.string.search));
        ss.setSpan(
                new ForegroundColorSpan(ThemeManager.getInstance().defaultTheme.disabledIconColor()), 0,
                ss.length(), 34);
        searchView.setQueryHint(ss);

        ImageView searchIcon = searchView.findViewById(R.id.search_mag_icon);

        // With adjustViewBounds, a max width of 0, wrap-content (-2) params and no drawable, the
        // magnifier icon takes no space; the search plate background is removed as well.
        searchIcon.setAdjustViewBounds(true);
        searchIcon.setMaxWidth(0);
        searchIcon.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        searchIcon.setImageDrawable(null);
        searchView.findViewById(R.id.search_plate).setBackground(null);

        searchInput = searchView.findViewById(R.id.search_src_text);
        searchInput.setTextColor(ThemeManager.getInstance().defaultTheme.contrastColor());
        show_keyboard(searchInput);

        closeButton = searchView.findViewById(R.id.search_close_btn);
        closeButton.setOnClickListener(new androidx.navigation.ScreenButtonClickListener(4, this));
        UiHelpers.tintBarIcon(ThemeManager.getInstance().defaultTheme, closeButton);

        SearchQueryListener mSearchQueryListener = new SearchQueryListener(this);
        searchView.setOnQueryTextListener(mSearchQueryListener);
    }

    @Override
    public final void onPostSetup() {
        // With no extras the fragment gets "search"; with extras but no "group" key it gets an
        // empty string.
        String groupGuid = "search";
        Bundle bundleSS = getIntent().getExtras();
        if (bundleSS != null) {
            groupGuid = bundleSS.getString("group", "");
        }

        searchFragment = SheetsFragment.newInstance(groupGuid, false, null, true);
        // commitAllowingStateLoss lets the replace go through even after state has been saved, at
        // the cost of that change being lost on restore.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_view, searchFragment, "search_list")
                .commitAllowingStateLoss();
    }

    @Override
    public final void onStartHook() {
        // Events queued while stopped are drained with isNotification false, so their data is
        // dropped and list diffs cause a single applyChanges(null).
        processPendingEvents(false);
    }

    @Override
    public final void refreshTheme() {
        super.refreshTheme();

        rootLayout.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getBackgroundColor());

        if (dividerView != null) {
            dividerView.setBackgroundColor(ThemeManager.getInstance().defaultTheme
                    .borderStrongColor());
        }

        if (searchFragment != null) {
            searchFragment.refreshTheme();
        }

        if (searchInput != null) {
            searchInput.setTextColor(ThemeManager.getInstance().defaultTheme.contrastColor());
        }

        // requireNonNull throws if there is no support action bar; the status and navigation bars
        // take the same background color.
        Objects.requireNonNull(getSupportActionBar())
                .setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance()
                        .defaultTheme
                        .getBackgroundColor()));
        getWindow().setStatusBarColor(ThemeManager.getInstance().defaultTheme.getBackgroundColor());
        getWindow().setNavigationBarColor(ThemeManager.getInstance().defaultTheme.getBackgroundColor());
    }

    public final void clearSearchFocus() {
        searchInput.clearFocus();
    }

    /**
     * Before the list is dragged or a sheet is acted on, the search field gives up the keyboard.
     */
    public final void prepareForSheetAction() {
        hideKeyboard();
        searchInput.clearFocus();
    }

    /**
     * Drains the whole queue, then empties it. Guid events finish the screen. Row events (reload,
     * changed) cause at most one adapter reload per batch, and none while the fragment is in
     * search or selection mode, though they still count as handled. List diffs (sheetsChanged,
     * sheetsReloaded) go to applyChanges: each with its own data when isNotification is true,
     * otherwise once with null.
     */
    public final void processPendingEvents(boolean isNotification) {
        boolean reloaded = false;
        boolean refreshed = false;
        int size = pendingEvents.size();
        for (int i = 0; i < size; i++) {
            // Example with isNotification false and a queue of changed, reload, sheetsReloaded,
            // sheetsChanged: the adapter reloads once for changed, reload is skipped, and
            // applyChanges(null) runs once.
            EventMessage event = (EventMessage) pendingEvents.get(i);
            if (event.guidResult) {
                HashMap data = event.data;
                // A missing map or guid passes "", which finishWithGuid ignores, so the screen
                // stays open.
                finishWithGuid(data != null && data.get("guid") != null ? (String) event.data.get("guid") : "");
                continue;
            }

            if (!event.sheetsChanged && !event.sheetsReloaded) {
                if ((!event.reload && !event.changed) || refreshed) {
                    continue;
                }
                if (!searchFragment.sortMode && !searchFragment.selectionMode) {
                    searchFragment.adapter.reload();
                }
                refreshed = true;
                continue;
            }

            // Without notification data only the first reset reloads the list.
            if (reloaded && !isNotification) {
                continue;
            }
            if (isNotification) {
                searchFragment.applyChanges(event.data);
            } else {
                searchFragment.applyChanges(null);
            }
            reloaded = true;
        }
        pendingEvents.clear();
    }

    /**
     * Does nothing for an empty guid; otherwise posts a switchGroup event carrying it and closes
     * through onBackPressed, which also clears the search text.
     */
    public final void finishWithGuid(String guid) {
        if (!TextUtils.isEmpty(guid)) {
            EventBus eventBus = EventBus.getDefault();
            EventMessage event = new EventMessage();
            event.data = new HashMap<>();
            event.data.put("guid", guid);
            // the folder list behind switches to the guid (wm_SheetsActivity's switchGroup)
            event.switchGroup = true;
            eventBus.post(event);
            onBackPressed();
        }
    }

    /**
     * Filtered mode colors the text and close icon black on a dark theme and white on a light one,
     * and the hint with inputBackgroundColor; unfiltered mode restores the initViews colors, with
     * the close icon in the scrollbar color.
     */
    public final void updateSearchStyle(boolean filtered) {
        SpannableString ss = new SpannableString(getString(R.string.search));
        if (filtered) {
            if (ThemeManager.getInstance().defaultTheme.isDarkTheme()) {
                searchInput.setTextColor(ThemeManager.getInstance().getBlackColor());
                closeButton.setColorFilter(ThemeManager.getInstance().getBlackColor());
            } else {
                searchInput.setTextColor(ThemeManager.getInstance().getWhiteColor());
                closeButton.setColorFilter(ThemeManager.getInstance().getWhiteColor());
            }
            ss.setSpan(
                    new ForegroundColorSpan(ThemeManager.getInstance().defaultTheme.inputBackgroundColor()), 0,
                    ss.length(), 34);
        } else {
            searchInput.setTextColor(ThemeManager.getInstance().defaultTheme.contrastColor());

            closeButton.setColorFilter(ThemeManager.getInstance().defaultTheme.scrollbarColor());
            ss.setSpan(new ForegroundColorSpan(
                            ThemeManager.getInstance().defaultTheme.disabledIconColor()), 0,
                    ss.length(), 34);
        }
        searchView.setQueryHint(ss);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request 600, the returned "group_guid" is looked up in GroupManager and the group is
        // passed to the fragment's sortSheets.
        if (requestCode == 600) {
            if (resultCode == RESULT_OK && data != null) {
                String guid = data.getStringExtra("group_guid");
                if (guid != null) {
                    Group collection = GroupManager.getInstance()
                            .findById(guid);
                    searchFragment.sortSheets(collection);
                }
            }
        }
    }

    @Override
    public final void onBackPressed() {
        // The home button path repeats this cleanup. Keep the two in step. The search text is
        // cleared before the reload, which reads it on the sheet thread.
        SheetManager.getInstance().searchText = null;
        SheetManager.getInstance().notifyChanged(false, null);
        hideKeyboard();
        super.onBackPressed();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // The fragment keeps the menu; the sort item is visible only when searchFragment.canSort()
        // is true.
        searchFragment.menu = menu;
        getMenuInflater().inflate(R.menu.wm_search_menu, menu);
        menu.findItem(R.id.sort_sheet).setVisible(searchFragment.canSort());

        return super.onCreateOptionsMenu(menu);
    }

    @Subscribe
    public void onEvent(EventMessage event) {
        // Each event is queued first, so live and deferred events take the same drain path.
        pendingEvents.add(event);

        if (!isStopped) {
            processPendingEvents(true);
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // In sort or selection mode super is not called, so this back key-down only leaves that
        // mode and the default back handling is skipped.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (searchFragment.sortMode) {
                searchFragment.toggleSortMode();
                return false;
            }
            if (searchFragment.selectionMode) {
                searchFragment.exitSelection();
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up leaves sort mode, then selection mode, and only otherwise clears the search and
            // finishes with the transition.
            if (searchFragment.sortMode) {
                searchFragment.toggleSortMode();
            } else if (searchFragment.selectionMode) {
                searchFragment.exitSelection();
            } else {
                SheetManager.getInstance().searchText = null;
                SheetManager.getInstance().notifyChanged(false, null);
                hideKeyboard();
                supportFinishAfterTransition();
            }
            return true;
        }
        // Toggling sort mode still falls through to super, whose result is returned.
        if (item.getItemId() == R.id.sort_sheet) {
            hideKeyboard();
            searchFragment.toggleSortMode();
        }
        return super.onOptionsItemSelected(item);
    }
}
