/*
 * Shows the sheets of one group through a SheetsFragment placed in content_frame, and handles the
 * lock view, the floating button, the menu and the theme around it. initViews takes its arguments
 * from saved state or intent extras. onPostSetup then picks the group, may open the editor at once
 * for a loaded sheet, stores the group guid in SessionState.token and installs the fragment. Bus
 * events are queued in the two pending lists and applied at once while the activity is not
 * stopped; otherwise onStartHook drains them. Back and home first leave the fragment's sort or
 * selection mode, and only then finish and clear the session token.
 */
package co.renbevio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.constraintlayout.core.state.ModeOnlyCallback;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.greenrobot.eventbus.Subscribe;

import app.ui.ThemedActivity;
import app.ui.SheetsFragment;
import app.ui.SheetsClickListener;
import app.ui.DeferredAction2;

import app.identity.IdentityProvider;

import app.sync.SessionState;
import app.sync.AccountManager;
import app.sync.SheetDatabase;
import app.sync.DisplayUtils;

import app.events.BusEvent;
import app.event.EventMessage;

import pro.renbevio.android.R;

import app.sheet.Group;
import app.sheet.GroupManager;
import app.sheet.Sheet;
import app.sheet.SheetManager;

import app.theme.ThemeManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

public class wm_SheetsActivity extends ThemedActivity {
    public static final int DEFAULT_INDEX = 0;
    public String groupGuid;
    /**
     * Queue of EventMessage objects, emptied by dispatchPendingEvents; messages wait here while
     * the activity is stopped.
     */
    public final ArrayList pendingGroupEvents = new ArrayList();
    /**
     * Queue of BusEvent objects; their contents are never read, only whether any are waiting.
     */
    public final ArrayList pendingSheetEvents = new ArrayList();

    public RelativeLayout sheetRoot;
    public ImageView lockView;
    public FloatingActionButton fabButton;
    public Group currentGroup;
    public SheetsFragment sheetListFragment;
    public Menu optionsMenu;
    /**
     * Either the restored state bundle or the launch extras; onPostSetup reads it and never writes
     * to it.
     */
    public Bundle arguments;


    @Override
    public final int getLayoutResId() {
        return R.layout.wm_activity_sheets;
    }

    @Override
    public final void initViews(Bundle savedInstanceState) {
        sheetRoot = findViewById(R.id.sheet_root);
        lockView = findViewById(R.id.lock_view);
        // The lock view and the floating button both start hidden; the button is shown later
        // through updateLockIcon or the delayed runnable posted in onResume.
        lockView.setVisibility(View.GONE);
        fabButton = findViewById(R.id.fab_btn);
        fabButton.hide();
        fabButton.setOnClickListener(new SheetsClickListener(this, 0));
        lockView.setOnClickListener(new SheetsClickListener(this, 1));
        // Saved state wins over the intent, so a recreated activity reads only the "group" key
        // written by onSaveInstanceState; "foldable" is then missing and defaults to false.
        if (savedInstanceState != null) {
            arguments = savedInstanceState;
            return;
        }
        arguments = this.getIntent().getExtras();
    }

    @Override
    public final void onPostSetup() {
        // If arguments is null these defaults hold and groupGuid keeps its field value, so both
        // the session token and the fragment get that value.
        boolean createSheet = false;
        String groupContent = "";
        if (this.arguments != null) {
            // Foldable launch: the editor opens directly only when sheet_guid names a sheet that
            // is found and already loaded; the group title falls back to "" if the group is
            // unknown. The sheet list below is installed in either case.
            if (this.arguments.getBoolean("foldable", false)) {
                this.groupGuid = this.arguments.getString("group_guid", "");
                String sheetGuid = this.arguments.getString("sheet_guid", "");
                Sheet sheet = SheetManager.getInstance().findSheet(sheetGuid);
                if (sheet != null && sheet.loaded) {
                    String groupTitle = "";
                    Group group = GroupManager.getInstance().findById(this.groupGuid);
                    if (group != null) {
                        groupTitle = group.getTitle();
                    }
                    hideFloatingButton(this.fabButton);
                    this.setupMainListener();
                    Bundle bundle = new Bundle();
                    bundle.putString("sheet_id", sheetGuid);
                    bundle.putString("group_title", groupTitle);
                    this.launchActivityWithExtras(this, wm_EditorActivity.class, bundle, 0);
                }
            } else {
                // Normal launch keys; create_sheet and sheet_conent are passed straight through to
                // SheetsFragment.newInstance.
                this.groupGuid = this.arguments.getString("group", "");
                createSheet = this.arguments.getBoolean("create_sheet", false);
                groupContent = this.arguments.getString("sheet_conent", "");
            }
            // May be null for an unknown id, in which case getScreenTitle returns "".
            this.currentGroup = GroupManager.getInstance().findById(this.groupGuid);
        }
        SessionState.getInstance().token = this.groupGuid;
        sheetListFragment = SheetsFragment.newInstance(this.groupGuid, createSheet, groupContent, false);
        // commitAllowingStateLoss lets the transaction go through even if state has already been
        // saved; the fragment is registered under the tag "sheet_list".
        this.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, sheetListFragment, "sheet_list").commitAllowingStateLoss();
    }

    @Override
    public final boolean isAccountScreen() {
        return true;
    }

    @Override
    public final String getScreenTitle() {
        if (this.currentGroup != null) {
            return this.currentGroup.getTitle();
        }
        return "";
    }

    @Override
    public final void refreshTheme() {
        super.refreshTheme();
        ActionBar actionBar = this.getSupportActionBar();
        // requireNonNull throws if the theme gives no action bar, and the status bar, navigation
        // bar and background all use the same default background color.
        Objects.requireNonNull(actionBar).setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getBackgroundColor()));
        this.getWindow().setStatusBarColor(ThemeManager.getInstance().defaultTheme.getBackgroundColor());
        this.getWindow().setNavigationBarColor(ThemeManager.getInstance().defaultTheme.getBackgroundColor());
        this.tintMenuIcons();
        if (this.fabButton != null) {
            this.fabButton.setBackgroundTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.accentColor()));
        }
        // sheetRoot is not null-checked, so this relies on initViews having run before any theme
        // refresh.
        this.sheetRoot.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getBackgroundColor());
        if (this.lockView != null) {
            this.lockView.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getBackgroundColor());
        }
        if (this.sheetListFragment != null) {
            this.sheetListFragment.refreshTheme();
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the menu; it is called from both
     * refreshTheme and menu creation so that icons follow the theme whichever runs last.
     */
    public final void tintMenuIcons() {
        if (optionsMenu != null) {
            for (int i = 0; i < optionsMenu.size(); i++) {
                Drawable d = optionsMenu.getItem(i).getIcon();
                if (d != null) {
                    DrawableCompat.setTint(d, ThemeManager.getInstance().defaultTheme.idleIconColor());
                }
            }
        }
    }

    /**
     * Hashes the entered text with DisplayUtils.md5 and compares it with the stored lock hash. On
     * a match the guid is queued in pendingIds only when isSyncableUnlocked is true, and listeners
     * are notified either way; on a mismatch only a toast is shown.
     */
    public final void unlockSheet(String groupGuid, String md5) {
        String passwordHash = DisplayUtils.md5(md5);
        if (passwordHash.equals(AccountManager.getInstance().getLockPasswordMd5())) {
            if (GroupManager.getInstance().isSyncableUnlocked(groupGuid)) {
                GroupManager.getInstance().pendingIds.add(groupGuid);
            }
            GroupManager.getInstance().notifyChanged(new ModeOnlyCallback(21));
        } else {
            Toast.makeText(this, this.getString(R.string.password_error4), Toast.LENGTH_SHORT).show();
        }
    }

    public final void unlockWithPassword(String groupGuid, String password) {
        // An empty password is ignored without any feedback.
        if (TextUtils.isEmpty(password)) {
            return;
        }
        // With no stored hash, or with the forget_folder_password flag set, the check is handed to
        // a user info fetch whose callback carries the guid and password; otherwise the password
        // is compared locally at once.
        if (TextUtils.isEmpty(AccountManager.getInstance().getLockPasswordMd5()) || SheetDatabase.toBoolean(SheetDatabase.getInstance().getInfo("forget_folder_password"))) {
            IdentityProvider.getMainProvider().fetchUserInfo(new androidx.transition.ThreeValueCallback(this, groupGuid, password, 4));
        } else {
            this.unlockSheet(groupGuid, password);
        }

    }

    /**
     * Each message takes one branch, with flags checked in order: switchGroup, then
     * sheetsChanged/sheetsReloaded, then changed/reload/listReset. With checkChanges true every
     * sheet message applies its own data. With false, only the first one triggers
     * applyChanges(null), for example three queued sheetsChanged messages give one full refresh. A
     * group-list reload happens at most once per call and is skipped while the fragment is sorting
     * or selecting, although the flag is still set.
     */
    public final void dispatchPendingEvents(boolean checkChanges) {
        boolean dataUpdated = false;
        boolean foundDeletedGroup = false;
        int size = this.pendingGroupEvents.size();
        for (int index = 0; index < size; index++) {
            EventMessage msg = (EventMessage) this.pendingGroupEvents.get(index);
            if (msg.switchGroup) {
                String guid = "";
                // Missing data or a missing "guid" leaves "", which openGroup ignores.
                if (msg.data != null && msg.data.get("guid") != null) {
                    guid = (String) msg.data.get("guid");
                }
                openGroup(guid);
            } else if (msg.sheetsChanged || msg.sheetsReloaded) {
                if (!dataUpdated || checkChanges) {
                    if (checkChanges) {
                        sheetListFragment.applyChanges(msg.data);
                    } else {
                        sheetListFragment.applyChanges(null);
                    }
                    dataUpdated = true;
                }
            } else if (msg.changed || msg.reload || msg.listReset) {
                if (!foundDeletedGroup) {
                    if (!this.sheetListFragment.sortMode && !this.sheetListFragment.selectionMode) {
                        this.sheetListFragment.adapter.reload();
                    }
                    foundDeletedGroup = true;
                }
            }
        }
        // The queue is emptied after the loop, so messages skipped by the once-per-call flags are
        // dropped, not retried.
        this.pendingGroupEvents.clear();
    }

    public final void updateLockIcon() {
        // The button is hidden for the guids "1" and "2", for hidden groups and for groups where
        // isSyncableUnlocked is true; every other group shows it.
        if (this.groupGuid.equals("1") || GroupManager.getInstance().isHidden(this.groupGuid) || (this.groupGuid.equals("2")) || GroupManager.getInstance().isSyncableUnlocked(this.groupGuid)) {
            hideFloatingButton(this.fabButton);
        } else {
            showFloatingButton(this.fabButton);
        }
    }

    public final void openGroup(String groupId) {
        // The switch happens only for a non-empty id that GroupManager can find; otherwise the
        // current group stays unchanged.
        if (!TextUtils.isEmpty(groupId)) {
            Group group = GroupManager.getInstance().findById(groupId);
            if (group != null) {
                this.groupGuid = groupId;
                this.currentGroup = group;
                Objects.requireNonNull(this.getSupportActionBar()).setTitle(this.getScreenTitle());
                if (this.sheetListFragment != null) {
                    String groupGuidCopy = this.groupGuid;
                    if (!TextUtils.isEmpty(groupGuidCopy)) {
                        this.sheetListFragment.groupId = groupGuidCopy;
                        SessionState.getInstance().token = groupGuidCopy;
                        if (!this.sheetListFragment.searchSheet) {
                            // Cached sheets are cleared before the new group loads, except while
                            // the fragment is in search.
                            SheetManager.getInstance().clearAll();
                        }
                        // 8 is View.GONE, which hides the empty-state view until the reload
                        // finishes.
                        this.sheetListFragment.noDataView.setVisibility(8);
                        if (sheetListFragment.adapter != null) {
                            // The deferred refresh is requested only once the fragment's adapter
                            // exists.
                            SheetManager.getInstance().notifyChanged(false, new DeferredAction2(4, this.sheetListFragment));
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on request code 600 with RESULT_OK and a data intent; the looked-up group,
        // which is null when the guid is unknown, is passed to sortSheets.
        if (requestCode == 600 && resultCode == Activity.RESULT_OK && data != null) {
            String guid = data.getStringExtra("group_guid");
            if (guid != null) {
                Group group = GroupManager.getInstance().findById(guid);
                this.sheetListFragment.sortSheets(group);
            }
        }
    }

    @Override
    public final void onBackPressed() {
        // Clearing the token detaches the session from this group before the activity finishes.
        SessionState.getInstance().token = null;
        this.finish();
        super.onBackPressed();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // The menu is shared with the fragment. This needs sheetListFragment, which is set in
        // onPostSetup, to exist before the menu is created.
        this.optionsMenu = menu;
        this.sheetListFragment.menu = menu;
        this.getMenuInflater().inflate(R.menu.wm_sheet_menu, this.optionsMenu);
        this.optionsMenu.findItem(R.id.sort_sheet).setVisible(this.sheetListFragment.canSort());
        // Search is hidden for groups where isSyncableUnlocked is true.
        this.optionsMenu.findItem(R.id.search_item).setVisible(!GroupManager.getInstance().isSyncableUnlocked(this.groupGuid));
        this.tintMenuIcons();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Action 0 is ACTION_DOWN. A back press first leaves sort mode, then selection mode, and
        // does not call super for that press.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == 0) {
            if (this.sheetListFragment.sortMode) {
                this.sheetListFragment.toggleSortMode();
                return false;
            }
            if (this.sheetListFragment.selectionMode) {
                this.sheetListFragment.exitSelection();
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Home works like back: it leaves sort mode, then selection mode, and only when neither is
        // active hides the button, clears the token and finishes.
        if (item.getItemId() == android.R.id.home) {
            if (this.sheetListFragment.sortMode) {
                this.sheetListFragment.toggleSortMode();
            } else if (this.sheetListFragment.selectionMode) {
                this.sheetListFragment.exitSelection();
            } else {
                if ((this.fabButton != null) && this.fabButton.isShown()) {
                    hideFloatingButton(this.fabButton);
                }
                SessionState.getInstance().token = null;
                this.finish();
            }
            return true;
        } else if (item.getItemId() == R.id.search_item) {
            if (this.fabButton != null && this.fabButton.isShown()) {
                hideFloatingButton(this.fabButton);
            }
            Intent intent = new Intent(this, wm_SearchActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("group", this.groupGuid);
            intent.putExtras(bundle);
            // The search screen receives the current group guid under "group".
            this.launchActivityWithExtras(this, wm_SearchActivity.class, bundle, 0);
        } else if (item.getItemId() == R.id.sort_sheet) {
            this.sheetListFragment.toggleSortMode();
        }
        // Search and sort also fall through to super, but home returns true before reaching it.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // When the button is not showing, a runnable is posted on it with a 100 ms delay.
        if (this.fabButton != null && !this.fabButton.isShown()) {
            int fabDelay = 100;
            this.fabButton.postDelayed(new androidx.constraintlayout.helper.widget.TargetActionRunnable(16, this), fabDelay);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the group guid is saved; initViews hands this bundle to onPostSetup, which reads it
        // through the non-foldable branch.
        outState.putString("group", this.groupGuid);
    }

    @Subscribe
    public void onEvent(EventMessage msg) {
        // Always queued first. While started, the message is dispatched at once with checkChanges
        // true so its data is applied; while stopped it waits for onStartHook.
        this.pendingGroupEvents.add(msg);
        if (!this.isStopped) {
            this.dispatchPendingEvents(true);
        }
    }

    @Subscribe
    public void onEvent(BusEvent msg) {
        this.pendingSheetEvents.add(msg);
        if (!this.isStopped) {
            // a single refresh covers all queued sheet events
            Iterator iterator = this.pendingSheetEvents.iterator();
            if (iterator.hasNext()) {
                iterator.next();
                this.sheetListFragment.applyChanges(null);
            }
            this.pendingSheetEvents.clear();
        }
    }

    @Override
    public final void onStartHook() {
        // Drains the backlog gathered while stopped. Passing false collapses any number of sheet
        // messages into one full refresh, and any number of waiting BusEvents likewise trigger a
        // single applyChanges(null).
        this.dispatchPendingEvents(false);
        Iterator iterator = this.pendingSheetEvents.iterator();
        if (iterator.hasNext()) {
            iterator.next();
            this.sheetListFragment.applyChanges(null);
        }
        this.pendingSheetEvents.clear();
    }
}
