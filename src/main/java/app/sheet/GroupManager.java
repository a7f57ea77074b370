/*
 * Keeps an in-memory tree of sheet folders. rebuildTree reads the groups table under the database
 * monitor and adds built-in entries: all, muse, fav, intro, trash, a separator, inbox and, on
 * tablets, search. It then links children to their parents and flattens the tree depth-first
 * according to each group's expanded flag. byGuid indexes the known groups, roots holds the
 * top-level order, items holds the flattened order, and visibleItems holds a filtered copy of
 * items that buildVisible makes. moveItem, moveToFolder, createGroup and saveGroupGuids write
 * ranks or rows, then report through a SheetsChangeListener or a delayed task, while bus events
 * hand a copy of pendingIds to a task on a named thread.
 */
package app.sheet;

import android.os.Handler;
import android.text.TextUtils;

import co.renbevio.android.wm_Application;

import com.google.common.util.concurrent.Monitor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.event.FlagEvent;
import app.events.SyncEvent;

import app.ui.BackgroundTask;

import app.sync.SheetDatabase;
import app.sync.TaskRunner;
import app.sync.ReadingSettings;
import app.sync.DisplayUtils;
import app.sync.AccountManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import pro.renbevio.android.R;

public final class GroupManager {
    /**
     * Singleton that getInstance creates on first use; the constructor also registers it on the
     * default EventBus.
     */
    public static GroupManager instance;
    /**
     * Flattened groups in display order; flattenAndDiff refills this same list object, so any
     * holder of the reference sees the new contents.
     */
    public final ArrayList items = new ArrayList();
    /**
     * Top-level groups in display order, replaced on each rebuildTree; flatten walks these to
     * produce items.
     */
    public final ArrayList roots = new ArrayList();
    /**
     * Subset of items filled only by buildVisible; reset does not clear it.
     */
    public final ArrayList visibleItems = new ArrayList();
    /**
     * Keyed by guid; isHidden only checks that the stored value is non-null, and hasUnsyncedSheets
     * compares its size against one.
     */
    public final HashMap hiddenIds = new HashMap();
    /**
     * Guid index replaced on each rebuildTree; it includes the built-in trash, inbox, all and muse
     * entries, plus fav and search when they are built, but never the separator "-".
     */
    public final HashMap byGuid = new HashMap();
    /**
     * Only set true here, by reset; rebuildTree requires it, together with the "muse_folder"
     * launch setting, to preselect the muse entry.
     */
    public boolean ready;
    /**
     * Guids passed as snapshots to the bus-triggered tasks; rebuildTree drops any entry whose
     * group is missing or not locked.
     */
    public final HashSet pendingIds = new HashSet();

    public GroupManager() {
        this.reset();
        EventBus.getDefault().register(this);
    }

    // Compares two flattened lists by guid and returns the inserted, deleted and moved indexes.
    public static HashMap diffLists(ArrayList oldItems, ArrayList newItems) {
        // Deleted indexes refer to the old list, inserted indexes refer to the new list, and each
        // move is an [oldIndex, newIndex] pair. Example: old [a,b,c] and new [b,c,d] give del [0],
        // ins [2] and mov [[1,0],[2,1]]. Any shift of position counts as a move, so one insert at
        // the front marks every later item as moved.
        ArrayList inserted = new ArrayList();
        ArrayList deleted = new ArrayList();
        ArrayList moved = new ArrayList();
        ArrayList oldGuids = new ArrayList();
        ArrayList newGuids = new ArrayList();
        for(Object item: newItems) {
            newGuids.add(((Group)item).getGuid());
        }
        for(int i = 0; i < oldItems.size(); ++i) {
            Group group = (Group)oldItems.get(i);
            oldGuids.add(group.getGuid());
            if(!newGuids.contains(group.getGuid())) {
                deleted.add(i);
            }
        }
        for(int i = 0; i < newItems.size(); ++i) {
            // indexOf returns the first match, so with duplicate guids only the earliest old
            // position is used; the contains and indexOf scans are linear, so the diff is
            // quadratic in list length.
            int oldIndex = oldGuids.indexOf(((Group)newItems.get(i)).getGuid());
            if(oldIndex == -1) {
                inserted.add(i);
            }
            else if(oldIndex != i) {
                ArrayList move = new ArrayList();
                move.add(oldIndex);
                move.add(i);
                moved.add(move);
            }
        }
        HashMap diff = new HashMap();
        diff.put("ins", inserted);
        diff.put("del", deleted);
        diff.put("mov", moved);
        return diff;
    }

    /**
     * Preorder depth-first walk: a group is always added, but its children are added only when it
     * is expanded and has a children list. cachedIndex receives the depth, which is 0 for roots.
     */
    public static void flatten(Group group, ArrayList out, int level) {
        group.cachedIndex = level;
        out.add(group);
        ArrayList children = group.children;
        if(children != null && group.expanded) {
            for(Object child: children) {
                GroupManager.flatten(((Group)child), out, level + 1);
            }
        }
    }

    public static GroupManager getInstance() {
        if(GroupManager.instance == null) {
            GroupManager.instance = new GroupManager();
        }
        return GroupManager.instance;
    }

    /**
     * Leaves visibleItems and pendingIds untouched, and sets ready back to true.
     */
    public final void reset() {
        this.items.clear();
        this.roots.clear();
        this.hiddenIds.clear();
        this.byGuid.clear();
        this.ready = true;
    }

    /**
     * All deletion marks go into one database transaction; listeners are notified only after
     * endTransaction.
     */
    public final void saveGroupGuids(ArrayList guids, SheetsChangeListener callback) {
        SheetDatabase database = SheetDatabase.getInstance();
        database.beginTransaction();
        for(Object guid: guids) {
            database.markFolderDeleted(((String)guid));
        }
        database.endTransaction();
        this.notifyChanged(callback);
    }

    /**
     * Clears the selected flag on every group in items that has it set; expansion state is not
     * touched.
     */
    public final void collapseAll() {
        for(Object item: this.items) {
            Group group = (Group)item;
            if(group.selected) {
                group.setSelected(false);
            }
        }
    }

    /**
     * Both guid and targetGuid must be in byGuid, since target is dereferenced at once and moving
     * is later compared by parent.
     */
    public final void moveItem(String guid, String targetGuid, int position, boolean intoFolder, SheetsChangeListener callback) {
        Group target = this.findById(targetGuid);
        Group moving = this.findById(guid);
        Group targetParent = this.findById(target.getParentFolder());
        ArrayList targetChildren = target.children;
        // Dropping onto an expanded folder that has children, with intoFolder set, becomes a move
        // into that folder; position -1 there keeps the rank if the group is already inside.
        if(targetChildren != null && !targetChildren.isEmpty() && target.expanded && intoFolder) {
            this.moveToFolder(guid, targetGuid, -1, callback);
            return;
        }
        // Ranks are rewritten over a copy of the whole flattened list, built-in entries included.
        // Example: [a,b,c,d] with d moved to position 1 gives [a,d,b,c]; a gets 0, and d, b and c
        // get 502, 503 and 504 before d is reset to 500 below.
        ArrayList reordered = new ArrayList(this.items);
        reordered.remove(moving);
        reordered.add(position, moving);
        int rank = 501;
        for(int i = 0; i < reordered.size(); ++i) {
            Group group = (Group)reordered.get(i);
            if(i < position) {
                group.setRank(i);
            }
            else {
                ++rank;
                group.setRank(rank);
            }
        }
        // A move within the same parent only sets rank 500. Otherwise the group moves into the
        // target's parent with rank 500, and an unknown target parent means top level ("").
        if(moving.getParentFolder().equals(target.getParentFolder())) {
            moving.setRank(500);
        }
        else {
            String parentGuid = targetParent == null ? "" : targetParent.getGuid();
            moving.moveToFolder(500, parentGuid, GroupManager.getInstance().isHidden(parentGuid));
        }
        callback.onChanged();
        // new Handler() binds to the calling thread's Looper, so this method must run on a thread
        // that has one; the worker starts 250 ms after the listener is told.
        new Handler().postDelayed(new GroupThreadStarter(this, 1), 250L);
    }

    public final HashMap flattenAndDiff() {
        ArrayList current = this.items;
        // Snapshot of the old order, taken before items is cleared, so that the diff can compare
        // old and new.
        ArrayList previous = new ArrayList(current);
        ArrayList flattened = new ArrayList();
        for(Object root: this.roots) {
            GroupManager.flatten(((Group)root), flattened, 0);
        }
        current.clear();
        current.addAll(flattened);
        return GroupManager.diffLists(previous, flattened);
    }

    @Override
    public final void finalize() {
        // Stops event delivery from the bus to this instance.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Returns the guids of locked rows that are neither pending nor hidden. The result is empty
     * whenever the account is not subscribed, because that check runs for each guid.
     */
    public final ArrayList getSyncableGuids() {
        ArrayList result = new ArrayList();
        SheetDatabase database = SheetDatabase.getInstance();
        ArrayList lockedGuids = new ArrayList();
        Monitor lock = database.lock;
        // The monitor is held only for the query; the rows are read after leaving it.
        lock.enter();
        ArrayList rows = database.query("SELECT guid FROM groups where locked = 1", null);
        lock.leave();
        if(!rows.isEmpty()) {
            for(Object row: rows) {
                lockedGuids.add((String)((ArrayList)row).get(0));
            }
        }
        if(!lockedGuids.isEmpty()) {
            for(Object item: lockedGuids) {
                String guid = (String)item;
                if(!this.pendingIds.contains(guid) && !this.isHidden(guid) && AccountManager.getInstance().isSubscribed()) {
                    result.add(guid);
                }
            }
        }
        return result;
    }

    public final Group findById(String guid) {
        // Returns null for unknown guids, including the separator, which is never put in byGuid.
        return (Group)this.byGuid.get(guid);
    }

    public final Group getItemAt(int index) {
        // Bounds-checked: a negative index, an empty list or an index past the end gives null
        // instead of throwing.
        return index < 0 || this.items.isEmpty() || index >= this.items.size() ? null : ((Group)this.items.get(index));
    }

    public final int getRank(String guid) {
        Group group = (Group)this.byGuid.get(guid);
        // Returns the group's sortOrder field, or 0 when the guid is unknown.
        return group == null ? 0 : group.sortOrder;
    }

    public final String getSelectedId() {
        // Falls back to "muse" or "all" according to the launch folder setting, and is used only
        // when no group in items is selected.
        String fallback = "muse_folder".equals(ReadingSettings.getInstance().launchFolder) ? "muse" : "all";
        // Scans items in display order, so the first selected group wins if more than one is
        // flagged.
        for(int i = 0; i < this.items.size(); ++i) {
            Group group = (Group)this.items.get(i);
            if(group != null && group.selected) {
                return group.getGuid();
            }
        }
        return fallback;
    }

    // Returns one less than the lowest rank among the folder's children, or among all items for no folder.
    public final int getRankBefore(String guid) {
        // A guid that is not empty but unknown also falls through to the whole items list; a known
        // folder without children leaves siblings null.
        Group parent = TextUtils.isEmpty(guid) ? null : ((Group)this.byGuid.get(guid));
        ArrayList siblings = null;
        if(parent != null) {
            ArrayList children = parent.children;
            if(children != null && !children.isEmpty()) {
                siblings = parent.children;
            }
        }
        else {
            siblings = this.items;
        }
        // Starting at 500 caps the result at 499, so built-ins at rank 1000 never raise it.
        // Example: child ranks 480 and 495 give 479, and a folder with no children gives 499.
        int rank = 500;
        if(siblings != null) {
            for(Object item: siblings) {
                Group group = (Group)item;
                // the introduction group at rank 1 is not counted
                if(group.getGuid().equals("2") && group.rank == 1) {
                    continue;
                }
                if(group.rank < rank) {
                    rank = group.rank;
                }
            }
        }
        return rank - 1;
    }

    public final Group getVisibleAt(int index) {
        // Same bounds rule as getItemAt, but over visibleItems.
        return index < 0 || this.visibleItems.isEmpty() || index >= this.visibleItems.size() ? null : ((Group)this.visibleItems.get(index));
    }

    public final boolean isPendingLocked(String guid) {
        Group group = this.findById(guid);
        // True only for an existing, locked, pending, non-hidden group while subscribed.
        return group != null && group.locked && this.pendingIds.contains(guid) && !this.isHidden(guid) && AccountManager.getInstance().isSubscribed();
    }

    public final boolean isSyncableUnlocked(String guid) {
        Group group = this.findById(guid);
        // Same as isPendingLocked except that the guid must not be pending; isBlocked returns
        // exactly the negation of this.
        return group != null && group.locked && !this.pendingIds.contains(guid) && !this.isHidden(guid) && AccountManager.getInstance().isSubscribed();
    }

    @Subscribe
    public void onEvent(SyncEvent event) {
        // Other sync events are ignored; the task gets a copy so that later changes to pendingIds
        // here do not reach it.
        if(event.subscriptionChanged) {
            HashSet pending = new HashSet(this.pendingIds);
            TaskRunner.execute("co.renbevio.android.group_thread", new GroupTask(this, pending, 0));
        }
    }

    public final boolean isBlocked(String guid) {
        Group group = this.findById(guid);
        // Unknown guids count as blocked, as do unlocked, pending or hidden ones, and every guid
        // is blocked when not subscribed.
        return group == null || !group.locked || this.pendingIds.contains(guid) || this.isHidden(guid) || !AccountManager.getInstance().isSubscribed();
    }

    public final boolean hasAnyLocked() {
        // Scans byGuid, so it reflects the last rebuildTree; the built-in entries are constructed
        // unlocked.
        for(Object item: this.byGuid.values()) {
            if(((Group)item).locked) {
                return true;
            }
        }
        return false;
    }

    public final boolean hasUnsyncedSheets() {
        SheetDatabase database = SheetDatabase.getInstance();
        Monitor lock = database.lock;
        lock.enter();
        // Folder "1" is the guid that rebuildTree uses for the trash entry; rows with need_sync
        // below 0 are ignored.
        ArrayList rows = database.query("SELECT guid FROM sheets where folder = ? and need_sync >= 0", new String[]{"1"});
        lock.leave();
        // More than one entry in hiddenIds also makes this true, even with no matching sheet rows.
        return !rows.isEmpty() || this.hiddenIds.size() > 1;
    }

    public final boolean isHidden(String guid) {
        return (Group)this.hiddenIds.get(guid) != null;
    }

    /**
     * withDiff decides whether a diff against the current items is passed on. unlockedGuids must
     * be non-null whenever a locked, non-root parent is met while subscribed, because it is
     * consulted only in that case.
     */
    public final void rebuildTree(boolean withDiff, HashSet unlockedGuids) {
        SheetDatabase database = SheetDatabase.getInstance();
        ArrayList groups = new ArrayList();
        Monitor lock = database.lock;
        // The monitor covers the main query and every per-row count query, and is left after the
        // loop.
        lock.enter();
        // Column positions used below: 0 guid, 1 parent_folder, 2 original_parent, 3 title, 4
        // sort_type, 5 rank, 6 can_delete, 7 expanded, 10 icon, 11 selected, 12 original_rank, 13
        // cur_sheet, 14 locked; create_time and update_time are not read.
        ArrayList rows = database.query("SELECT guid, parent_folder, original_parent, title, sort_type, rank, can_delete, expanded, create_time, update_time, icon, selected, original_rank, cur_sheet, locked FROM groups where need_sync >= 0 order by parent_folder, rank desc, id", null);
        if(!rows.isEmpty()) {
            for(Object item: rows) {
                ArrayList row = (ArrayList)item;
                // One count query per folder row gives the sheet count stored on the group.
                ArrayList countRows = database.query("SELECT count(*) FROM sheets where folder = ? and need_sync >= 0", new String[]{(String)row.get(0)});
                int sheetCount = 0;
                if(!countRows.isEmpty()) {
                    String countText = (String)((ArrayList)countRows.get(0)).get(0);
                    try {
                        // Values come back as text; unparsable or null text leaves 0, and the same
                        // rule applies to rank, sort type and original rank.
                        sheetCount = Integer.parseInt(countText);
                    }
                    catch(Exception ignored) {
                    }
                }
                String guid = (String)row.get(0);
                String title = (String)row.get(3);
                String parentFolder = (String)row.get(1);
                String originalParent = (String)row.get(2);
                String rankText = (String)row.get(5);
                int rank = 0;
                try {
                    rank = Integer.parseInt(rankText);
                }
                catch(Exception ignored) {
                }
                String sortText = (String)row.get(4);
                int sortType = 0;
                try {
                    sortType = Integer.parseInt(sortText);
                }
                catch(Exception ignored) {
                }
                boolean canDelete = SheetDatabase.toBoolean((String)row.get(6));
                boolean expanded = SheetDatabase.toBoolean((String)row.get(7));
                boolean selected = SheetDatabase.toBoolean((String)row.get(11));
                String icon = (String)row.get(10);
                String originalRankText = (String)row.get(12);
                int originalRank = 0;
                try {
                    originalRank = Integer.parseInt(originalRankText);
                }
                catch(Exception ignored) {
                }
                String curSheet = (String)row.get(13);
                boolean locked = SheetDatabase.toBoolean((String)row.get(14));
                groups.add(new Group(guid, title, parentFolder, originalParent, rank, sortType, canDelete, expanded, selected, icon, originalRank, curSheet, sheetCount, locked));
            }
        }
        lock.leave();
        ArrayList rootFolderGuids = SheetDatabase.getInstance().getRootFolderGuids();
        ArrayList topLevel = new ArrayList();
        HashMap groupsById = new HashMap();
        HashMap rootGroups = new HashMap();
        // The stored "0" row only lends its sortOrder to the built-in inbox; rows "0" and "1" stay
        // out of groupsById so that the built-in objects take those keys.
        int inboxSortOrder = 0;
        for(Object item: groups) {
            Group group = (Group)item;
            if(group.getGuid().equals("0")) {
                inboxSortOrder = group.sortOrder;
                continue;
            }
            if(group.getGuid().equals("1")) {
                continue;
            }
            groupsById.put(group.getGuid(), group);
            // Root folders attach their children even when locked (see the parent check below).
            if(rootFolderGuids.contains(group.getGuid())) {
                rootGroups.put(group.getGuid(), group);
            }
        }
        boolean selAll = SheetDatabase.getInstance().getInfoBoolean("sel_all");
        boolean selInbox = SheetDatabase.getInstance().getInfoBoolean("sel_inbox");
        boolean selFav = SheetDatabase.getInstance().getInfoBoolean("sel_fav");
        boolean selTrash = SheetDatabase.getInstance().getInfoBoolean("sel_trash");
        boolean selSearch = SheetDatabase.getInstance().getInfoBoolean("sel_search");
        boolean selMuse = SheetDatabase.getInstance().getInfoBoolean("sel_muse");
        // && binds before ||, so a stored sel_muse alone is enough to select muse.
        boolean museSelected = "muse_folder".equals(ReadingSettings.getInstance().launchFolder) && this.ready || selMuse;
        boolean trashExpanded = SheetDatabase.toBoolean(SheetDatabase.getInstance().getInfo("exp_trash"));
        String inboxSheet = SheetDatabase.getInstance().getInfo("sheet_inbox");
        String trashSheet = SheetDatabase.getInstance().getInfo("sheet_trash");
        String allSheet = SheetDatabase.getInstance().getInfo("sheet_all");
        String searchSheet = SheetDatabase.getInstance().getInfo("sheet_search");
        String favSheet = SheetDatabase.getInstance().getInfo("sheet_fav");
        // a selected built-in folder clears the other built-in selections and any folder selection
        boolean hasSelection = true;
        boolean keepFolderSelection = false;
        // Priority runs muse, all, fav, inbox, trash, search; the chosen branch writes "0" for
        // each set lower-priority key and clears its local flag. Example: stored sel_all and
        // sel_trash both "1" leave only all selected, with sel_trash written as "0".
        if(museSelected) {
            if(selAll) {
                SheetDatabase.getInstance().setInfo("0", "sel_all");
                selAll = false;
            }
            if(selInbox) {
                SheetDatabase.getInstance().setInfo("0", "sel_inbox");
                selInbox = false;
            }
            if(selFav) {
                SheetDatabase.getInstance().setInfo("0", "sel_fav");
                selFav = false;
            }
            if(selTrash) {
                SheetDatabase.getInstance().setInfo("0", "sel_trash");
                selTrash = false;
            }
            if(selSearch) {
                SheetDatabase.getInstance().setInfo("0", "sel_search");
                selSearch = false;
            }
            if(!selMuse) {
                // Stores the muse selection when it came only from the launch setting.
                SheetDatabase.getInstance().setInfo("1", "sel_muse");
            }
        }
        else if(selAll) {
            if(selInbox) {
                SheetDatabase.getInstance().setInfo("0", "sel_inbox");
                selInbox = false;
            }
            if(selFav) {
                SheetDatabase.getInstance().setInfo("0", "sel_fav");
                selFav = false;
            }
            if(selTrash) {
                SheetDatabase.getInstance().setInfo("0", "sel_trash");
                selTrash = false;
            }
            if(selSearch) {
                SheetDatabase.getInstance().setInfo("0", "sel_search");
                selSearch = false;
            }
            if(selMuse) {
                SheetDatabase.getInstance().setInfo("0", "sel_muse");
            }
        }
        else if(selFav) {
            if(selInbox) {
                SheetDatabase.getInstance().setInfo("0", "sel_inbox");
                selInbox = false;
            }
            if(selTrash) {
                SheetDatabase.getInstance().setInfo("0", "sel_trash");
                selTrash = false;
            }
            if(selSearch) {
                SheetDatabase.getInstance().setInfo("0", "sel_search");
                selSearch = false;
            }
            if(selMuse) {
                SheetDatabase.getInstance().setInfo("0", "sel_muse");
            }
        }
        else if(selInbox) {
            if(selTrash) {
                SheetDatabase.getInstance().setInfo("0", "sel_trash");
                selTrash = false;
            }
            if(selSearch) {
                SheetDatabase.getInstance().setInfo("0", "sel_search");
                selSearch = false;
            }
            if(selMuse) {
                SheetDatabase.getInstance().setInfo("0", "sel_muse");
            }
        }
        else if(selTrash) {
            // A selected trash clears only the local search flag.
            selSearch = false;
        }
        else if(!selSearch) {
            // Only when no built-in is selected do folders keep their stored selection, and
            // hasSelection turns true again if one of them is selected.
            hasSelection = false;
            keepFolderSelection = true;
        }
        // Built-ins take rank 1000 and an empty parent; search counts the same rows as all, and
        // fav exists only when the showFav setting is on.
        Group allGroup = new Group("all", wm_Application.getResourceString(R.string.all), "", null, 1000, 2, false, true, selAll, "all", 0, allSheet, SheetManager.getInstance().countRows("all"), false);
        Group inboxGroup = new Group("0", wm_Application.getResourceString(R.string.inbox), "", null, 1000, inboxSortOrder, false, false, selInbox, "inbox", 0, inboxSheet, SheetManager.getInstance().countRows("0"), false);
        Group favGroup = ReadingSettings.getInstance().showFav ? new Group("fav", wm_Application.getResourceString(R.string.fav), "", null, 1000, 2, false, true, selFav, "fav", 0, favSheet, SheetManager.getInstance().countRows("fav"), false) : null;
        Group trashGroup = new Group("1", wm_Application.getResourceString(R.string.trash), "", null, 1000, 2, false, trashExpanded, selTrash, "trash", 0, trashSheet, SheetManager.getInstance().countRows("1"), false);
        Group separator = new Group("-", "_", "", null, 1000, 0, false, false, false, "", 0, "", 0, false);
        Group searchGroup = new Group("search", wm_Application.getResourceString(R.string.search), "", null, 1000, 0, false, false, selSearch, "search", 0, searchSheet, SheetManager.getInstance().countRows("all"), false);
        Group museGroup = new Group("muse", wm_Application.getResourceString(R.string.muse), "", null, 1000, 2, false, false, museSelected, "muse", 0, "", 0, false);
        // Trash is registered as a root group, so its children attach regardless of lock state.
        rootGroups.put("1", trashGroup);
        groupsById.put("1", trashGroup);
        groupsById.put("0", inboxGroup);
        groupsById.put("all", allGroup);
        groupsById.put("muse", museGroup);
        if(DisplayUtils.isTablet()) {
            groupsById.put("search", searchGroup);
        }
        if(favGroup != null) {
            groupsById.put("fav", favGroup);
        }
        // A pair of folders naming each other is found from both sides, so each member is added
        // twice.
        ArrayList cyclicGuids = new ArrayList();
        Group introGroup = null;
        for(Object item: groups) {
            Group group = (Group)item;
            // Rows "0", "1" and "search" are skipped; intro "2" is processed only when the
            // showIntro setting is on.
            if(!group.getGuid().equals("0") && !group.getGuid().equals("1") && (!group.getGuid().equals("2") || ReadingSettings.getInstance().showIntro) && !group.getGuid().equals("search")) {
                // Clears every folder's selection unless keepFolderSelection was set above.
                group.setSelected(group.selected && keepFolderSelection);
                if(!TextUtils.isEmpty(group.getParentFolder())) {
                    Group parent = (Group)groupsById.get(group.getParentFolder());
                    if(parent != null) {
                        String childGuid = group.getGuid();
                        String childParent = group.getParentFolder();
                        String parentGuid = parent.getGuid();
                        String parentParent = parent.getParentFolder();
                        // two folders that name each other as parent
                        if(childParent.equals(parentGuid) && childGuid.equals(parentParent)) {
                            cyclicGuids.add(group.getGuid());
                            cyclicGuids.add(parent.getGuid());
                        }
                    }
                }
                // A selected folder cancels the default selection applied after the loop.
                if(group.selected) {
                    hasSelection = true;
                    // expand every ancestor of the selected folder
                    Group ancestor = group;
                    // Tracking visited groups ends the walk on longer parent cycles that the pair
                    // check does not detect.
                    HashSet visitedAncestors = new HashSet();
                    // Walks up through groupsById and stops at a group with an empty parent, an
                    // unknown parent guid, or a group already visited.
                    while(ancestor != null && visitedAncestors.add(ancestor)) {
                        if(TextUtils.isEmpty(ancestor.getParentFolder())) {
                            break;
                        }
                        ancestor = (Group)groupsById.get(ancestor.getParentFolder());
                        if(ancestor != null && !ancestor.expanded) {
                            ancestor.setExpanded(true);
                        }
                    }
                }
                // Intro is retitled and kept out of topLevel, then inserted at a fixed slot later.
                if(group.getGuid().equals("2")) {
                    group.setTitle(wm_Application.instance.getResources().getString(R.string.introduction));
                    introGroup = group;
                }
                else if(TextUtils.isEmpty(group.getParentFolder())) {
                    // Normalizes a null parent to "" so that later equals checks on the parent
                    // folder do not fail.
                    group.parentFolder = "";
                    topLevel.add(group);
                }
                else {
                    Group parent = (Group)groupsById.get(group.getParentFolder());
                    // Children of locked parents attach only if unlocked, root, or not subscribed.
                    // A group whose parent is missing or refused is in no list, so it stays in
                    // byGuid but is left out of the flattened list.
                    if(parent != null && (!parent.locked || unlockedGuids.contains(parent.getGuid()) || rootGroups.containsKey(parent.getGuid()) || !AccountManager.getInstance().isSubscribed())) {
                        ArrayList children = parent.children;
                        if(children == null) {
                            (parent.children = new ArrayList()).add(group);
                        }
                        else {
                            children.add(group);
                            parent.children.sort(new androidx.constraintlayout.core.utils.ListSortComparator(4));
                            Collections.reverse(parent.children);
                        }
                    }
                }
            }
        }
        // With nothing selected, the launch setting picks muse or all as the default.
        if(!hasSelection) {
            if("muse_folder".equals(ReadingSettings.getInstance().launchFolder)) {
                museGroup.setSelected(true);
            }
            else {
                allGroup.setSelected(true);
            }
        }
        // Each add(0, …) goes in front of the previous one, giving: search (on tablets), all,
        // muse, fav, intro, trash, separator, inbox, then the sorted folders.
        topLevel.sort(new androidx.constraintlayout.core.utils.ListSortComparator(5));
        Collections.reverse(topLevel);
        topLevel.add(0, inboxGroup);
        topLevel.add(0, separator);
        topLevel.add(0, trashGroup);
        if(introGroup != null) {
            topLevel.add(0, introGroup);
        }
        if(favGroup != null) {
            topLevel.add(0, favGroup);
        }
        topLevel.add(0, museGroup);
        topLevel.add(0, allGroup);
        if(DisplayUtils.isTablet()) {
            topLevel.add(0, searchGroup);
        }
        // roots and byGuid are replaced here, but items is not; the flattened list is handed to
        // the main-thread task instead.
        this.roots.clear();
        this.roots.addAll(topLevel);
        this.byGuid.clear();
        this.byGuid.putAll(groupsById);
        ArrayList flattened = new ArrayList();
        for(Object item: topLevel) {
            GroupManager.flatten(((Group)item), flattened, 0);
        }
        // Iterates a copy because entries are removed from pendingIds inside the loop.
        for(Object item: new HashSet(this.pendingIds)) {
            String guid = (String)item;
            Group group = this.findById(guid);
            if(group != null && group.locked) {
                continue;
            }
            this.pendingIds.remove(guid);
        }
        // Diffs against items as they stood before this rebuild; without withDiff the task gets
        // null.
        HashMap diff = withDiff ? GroupManager.diffLists(this.items, flattened) : null;
        if(!cyclicGuids.isEmpty()) {
            // Each cyclic guid still found in the new index gets its own main-thread runnable.
            for(Object item: new ArrayList(cyclicGuids)) {
                Group group = this.findById(((String)item));
                if(group != null) {
                    TaskRunner.execute("main", new androidx.constraintlayout.helper.widget.TargetActionRunnable(27, group));
                }
            }
        }
        // Hands the root groups, the new flattened list and the optional diff to a main-thread
        // task.
        TaskRunner.execute("main", new BackgroundTask(this, rootGroups, flattened, diff, 5));
    }

    public final void moveToFolder(String guid, String folderGuid, int position, SheetsChangeListener callback) {
        // Opening the target folder makes the moved group visible after the next flatten.
        Group folder = (Group)this.byGuid.get(folderGuid);
        ArrayList siblings = null;
        String parentGuid;
        if(folder != null) {
            folder.setExpanded(true);
            parentGuid = folder.getGuid();
            ArrayList children = folder.children;
            if(children != null && !children.isEmpty()) {
                siblings = folder.children;
            }
        }
        else {
            parentGuid = "";
        }
        // With existing children, rank is two below their lowest rank, because getRankBefore
        // already subtracts one. Example: children at 480 and 495 give 478. An empty or unknown
        // folder gives 500 and parent "".
        int rank = siblings != null ? this.getRankBefore(parentGuid) - 1 : 500;
        Group group = (Group)this.byGuid.get(guid);
        if(group != null) {
            // Inside the same folder the rank changes only for position >= 0, so moveItem's -1
            // leaves it as it is.
            if(group.getParentFolder().equals(parentGuid)) {
                if(position >= 0) {
                    group.setRank(rank);
                }
            }
            else {
                group.moveToFolder(rank, parentGuid, GroupManager.getInstance().isHidden(parentGuid));
            }
        }
        // The listener and the delayed worker run even when guid is unknown and nothing changed.
        callback.onChanged();
        new Handler().postDelayed(new GroupThreadStarter(this, 0), 250L);
    }

    public final void createGroup(String title, String icon, String parentGuid, SheetsChangeListener callback) {
        // The rank is taken before the insert; a null or empty parentGuid ranks against all items.
        int rank = this.getRankBefore(parentGuid);
        SheetDatabase database = SheetDatabase.getInstance();
        String guid = DisplayUtils.generateId().toLowerCase();
        long now = new Date().getTime();
        Monitor lock = database.lock;
        lock.enter();
        // Unselects every stored folder and every built-in key except sel_search, so the new row,
        // inserted with selected = 1, is the one that shows as selected.
        database.execute("UPDATE groups set selected = 0", null);
        lock.leave();
        database.setInfo("0", "sel_all");
        database.setInfo("0", "sel_trash");
        database.setInfo("0", "sel_inbox");
        database.setInfo("0", "sel_fav");
        database.setInfo("0", "sel_muse");
        String parent = parentGuid == null ? "" : parentGuid;
        // The nine values fill the ? placeholders in order; can_delete 1, expanded 0, selected 1,
        // need_sync 2 and usn 0 are fixed in the SQL text.
        String[] values = new String[]{guid, parent, parent, title, String.valueOf(0), String.valueOf(rank), String.valueOf(now), String.valueOf(now), icon};
        lock.enter();
        database.query("INSERT INTO groups (guid, parent_folder, original_parent, title, sort_type, rank, can_delete, create_time, update_time, expanded, selected, icon, need_sync, usn) VALUES (?, ?, ?, ?, ?, ?, 1, ?, ?, 0, 1, ?, 2, 0)", values);
        lock.leave();
        this.notifyChanged(callback);
    }

    public final void notifyChanged(SheetsChangeListener callback) {
        // Posts to the "main" runner; the listener is passed along to the posted runnable.
        TaskRunner.execute("main", new androidx.browser.trusted.DispatchRunnable(29, this, callback));
    }

    public final void buildVisible(SheetsChangeListener callback) {
        ArrayList visible = this.visibleItems;
        visible.clear();
        for(Object item: this.items) {
            Group group = (Group)item;
            // Only the inbox "0" and non-hidden folder entries pass. Example: items [search, all,
            // muse, inbox, f1] with f1 hidden yield [inbox].
            if(!group.getGuid().equals("2") && !group.getGuid().equals("-") && !group.getGuid().equals("all") && !group.getGuid().equals("fav") && !group.getGuid().equals("1") && !this.isHidden(group.getGuid()) && !group.getGuid().equals("search") && !group.getGuid().equals("muse")) {
                visible.add(group);
            }
        }
        callback.onChanged();
    }

    public final void persistGuids(ArrayList groups) {
        // Nothing happens unless the account is logged in.
        if(AccountManager.getInstance().isLoggedIn()) {
            TaskRunner.runOnMain(new androidx.browser.trusted.DispatchRunnable(28, this, groups));
        }
    }

    @Subscribe
    public void onEvent(FlagEvent event) {
        // Other flag events are ignored; as with sync events, the task gets a snapshot of
        // pendingIds.
        if(event.refreshLayout) {
            HashSet pending = new HashSet(this.pendingIds);
            TaskRunner.execute("co.renbevio.android.group_thread", new GroupTask(this, pending, 3));
        }
    }
}
