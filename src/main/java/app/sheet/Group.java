/*
 * Keeps the in-memory state of one group, which is a node in a tree of groups held in the raw
 * children list. Each setter writes its change through to SheetDatabase, and database writes are
 * done while holding the database Monitor lock. Built-in ids ("0", "1", "2", "all", "fav",
 * "search", "muse") are handled specially: some of their settings go to info keys instead of the
 * groups table, and getTitle takes their titles from string resources. For regular rows, changes
 * to icon, rank, title and placement read need_sync first and set it to 1 if it was 0.
 * moveToFolder and propagateSheet call each other to move descendants.
 */
package app.sheet;

import android.text.TextUtils;

import co.renbevio.android.wm_Application;

import com.google.common.util.concurrent.Monitor;

import java.util.ArrayList;

import app.sync.SheetDatabase;

import pro.renbevio.android.R;

public final class Group {
	/**
	 * Compared against the fixed built-in ids to decide where each setting is stored, so it cannot
	 * change after construction.
	 */
	public final String guid;
	public final boolean pinned;
	public final boolean locked;
	public String title;
	public String parentFolder;
	/**
	 * Set by moveToFolder: with the restore flag it keeps the previous parent, otherwise it equals
	 * the new parent.
	 */
	public String originalParent;
	public int rank;
	public int originalRank;
	public int sortOrder;
	public int sortKey;
	public boolean expanded;
	public boolean selected;
	public String icon;
	public String curSheet;
	/**
	 * -1 means no cached position yet.
	 */
	public int cachedIndex;
	public boolean loaded;
	/**
	 * Raw list of Group children, null until filled outside this class; propagateSheet and
	 * moveToFolder check it before walking it.
	 */
	public ArrayList children;

	public Group(String guid, String title, String parentFolder, String originalParent, int rank,
			int sortOrder, boolean pinned, boolean expanded, boolean selected, String icon, int originalRank,
			String curSheet, int sortKey, boolean locked) {
		super();
		this.guid = guid;
		this.title = title;
		this.parentFolder = parentFolder;
		this.originalParent = originalParent;
		this.icon = icon;
		this.rank = rank;
		this.originalRank = originalRank;
		this.sortOrder = sortOrder;
		this.pinned = pinned;
		this.expanded = expanded;
		children = null;
		cachedIndex = -1;
		loaded = false;
		this.curSheet = curSheet;
		this.sortKey = sortKey;
		this.selected = selected;
		this.locked = locked;

	}

	/**
	 * Walks all descendants depth-first. Each child that GroupManager reports as syncable-unlocked
	 * is moved to rank 0 under the given folder id. The recursion goes into every non-empty child
	 * list, even when that child was not moved. The caller must pass a group whose children list
	 * is non-null.
	 */
	public static void propagateSheet(Group group, String curSheet) {
		ArrayList list = group.children;
		for (int i = 0, n = list.size(); i < n; i++) {
			Group item = (Group) list.get(i);
			if (GroupManager.getInstance().isSyncableUnlocked(item.getGuid())) {
				// Restore is false, so the child's original parent and rank also become the new
				// ones, and each call writes its own database row.
				item.moveToFolder(0, curSheet, false);
			}
			ArrayList childList = item.children;
			if (childList != null && !childList.isEmpty()) {
				propagateSheet(item, curSheet);
			}
		}
	}

	/**
	 * Null-safe getter that returns "" instead of null, as getGuid and getParentFolder also do.
	 */
	public String getCurSheet() {
		if (curSheet != null) {
			return curSheet;
		}
		return "";
	}

	public String getGuid() {
		if (guid != null) {
			return guid;
		}
		return "";
	}

	/**
	 * Builds a tag from the icon name. With a hyphen it is lowercased, so "Star-Blue" gives
	 * "group_star_blue". Without a hyphen the case is kept, so "Star" gives "group_Star".
	 */
	public String getGroupTag() {
		String name;
		if (icon.contains("-")) {
			name = "group_" + icon.replace("-", "_").toLowerCase();
		} else {
			name = "group_" + icon;
		}
		return name;
	}

	public String getParentFolder() {
		if (parentFolder != null) {
			return parentFolder;
		}
		return "";
	}

	/**
	 * Always updates the field. Five built-in ids store the value under their own info key, and
	 * every other id updates its groups row. A null value is stored as "".
	 */
	public void setCurSheet(String pCurSheet) {
		curSheet = pCurSheet;
		String id = guid;
		if (id.equals("0")) {
			SheetDatabase.getInstance().setInfo(pCurSheet == null ? "" : pCurSheet,
					"sheet_inbox");
		} else if (id.equals("1")) {
			SheetDatabase.getInstance().setInfo(pCurSheet == null ? "" : pCurSheet,
					"sheet_trash");
		} else if (id.equals("all")) {
			SheetDatabase.getInstance().setInfo(pCurSheet == null ? "" : pCurSheet,
					"sheet_all");
		} else if (id.equals("fav")) {
			SheetDatabase.getInstance().setInfo(pCurSheet == null ? "" : pCurSheet,
					"sheet_fav");
		} else if (id.equals("search")) {
			SheetDatabase.getInstance().setInfo(pCurSheet == null ? "" : pCurSheet,
					"sheet_search");
		} else {
			SheetDatabase db = SheetDatabase.getInstance();
			Monitor monitor = db.lock;
			String[] args = {pCurSheet == null ? "" : pCurSheet, id};
			// The lock is taken only around the write, and the arguments are built before it.
			monitor.enter();
			db.query("UPDATE groups set cur_sheet = ? where guid = ?", args);
			monitor.leave();
		}
	}

	public void setExpanded(boolean pExpanded) {
		// Acts only on a real change, so calling it with the same value writes nothing.
		if (pExpanded != expanded) {
			expanded = pExpanded;
			String id = guid;
			// Only trash ("1") uses an info key here. Every other id, built-in or not, updates the
			// groups table.
			if (id.equals("1")) {
				SheetDatabase.getInstance().setInfo(expanded ? "1" : "0", "exp_trash");

			} else {
				SheetDatabase db = SheetDatabase.getInstance();
				String[] args = new String[2];
				args[0] = String.valueOf(expanded ? 1 : 0);
				args[1] = id;
				Monitor monitor = db.lock;
				monitor.enter();
				db.query("UPDATE groups set expanded = ? where guid = ?", args);
				monitor.leave();
			}
		}
	}

	public void setIcon(String iconParam) {
		if (iconParam == null) {
			return;
		}
		if (!iconParam.equals(icon)) {
			icon = iconParam;
			SheetDatabase db = SheetDatabase.getInstance();
			String value = icon;
			Monitor monitor = db.lock;
			// The lock is held from the need_sync read through the update, so both happen as one
			// step for other users of the same Monitor.
			monitor.enter();
			String id = guid;
			ArrayList rows = db.query("SELECT need_sync FROM groups where guid = ?", new String[]{id});
			// If the guid has no row, the field has still changed but nothing is written.
			if (!rows.isEmpty()) {
				int needSync = 0;
				String cell = (String) ((ArrayList) rows.get(0)).get(0);
				try {
					// A cell of "1" updates only the icon. A cell of "0" or a non-numeric one also
					// sets need_sync to 1.
					needSync = Integer.parseInt(cell);
				} catch (Exception e) {
					// not a number: treat as not yet marked for sync
				}
				db.query(needSync == 0 ? "UPDATE groups set icon = ?, need_sync = 1 where guid = ?"
						: "UPDATE groups set icon = ? where guid = ?", new String[]{value == null ? "" : value, id});
			}
			monitor.leave();
		}
	}

	/**
	 * Unlike the other setters this one writes even when the rank is unchanged.
	 */
	public void setRank(int rankParam) {
		rank = rankParam;
		SheetDatabase db = SheetDatabase.getInstance();
		int value = rank;
		Monitor monitor = db.lock;
		monitor.enter();
		String id = guid;
		ArrayList rows = db.query("SELECT need_sync FROM groups where guid = ?", new String[]{id});
		if (!rows.isEmpty()) {
			int needSync = 0;
			String cell = (String) ((ArrayList) rows.get(0)).get(0);
			try {
				needSync = Integer.parseInt(cell);
			} catch (Exception e) {
				// not a number: treat as not yet marked for sync
			}
			db.query(needSync == 0 ? "UPDATE groups set rank = ?, need_sync = 1 where guid = ?"
					: "UPDATE groups set rank = ? where guid = ?", new String[]{String.valueOf(value), id});
		}
		monitor.leave();
	}

	public void setSelected(boolean pSelected) {
		if (pSelected != selected) {
			selected = pSelected;
			String id = guid;
			// Each built-in id, including "muse", stores its flag as "1" or "0" under its own sel_
			// info key. Other ids update the groups row.
			if (id.equals("all")) {
				SheetDatabase.getInstance().setInfo(selected ? "1" : "0",
						"sel_all");
			} else if (id.equals("0")) {
				SheetDatabase.getInstance().setInfo(selected ? "1" : "0",
						"sel_inbox");
			} else if (id.equals("1")) {
				SheetDatabase.getInstance().setInfo(selected ? "1" : "0",
						"sel_trash");
			} else if (id.equals("fav")) {
				SheetDatabase.getInstance().setInfo(selected ? "1" : "0", "sel_fav");
			} else if (id.equals("search")) {
				SheetDatabase.getInstance().setInfo(selected ? "1" : "0",
						"sel_search");
			} else if (id.equals("muse")) {
				SheetDatabase.getInstance().setInfo(selected ? "1" : "0",
						"sel_muse");
			} else {
				SheetDatabase db = SheetDatabase.getInstance();
				String[] args = {String.valueOf(selected ? 1 : 0), id};
				Monitor monitor = db.lock;
				monitor.enter();
				db.query("UPDATE groups set selected = ? where guid = ?", args);
				monitor.leave();
			}
		}
	}

	/**
	 * For "all", "fav", "search" and "muse" the value is overwritten with 2 and not stored. For
	 * example, setSortOrder(5) on "fav" leaves sortOrder at 2, and a later call with 2 does
	 * nothing.
	 */
	public void setSortOrder(int pSortOrder) {
		if (sortOrder != pSortOrder) {
			sortOrder = pSortOrder;
			String id = guid;
			// we do not update default items
			if (id.equals("all") || id.equals("fav") || id.equals("search")
					|| id.equals("muse")) {
				sortOrder = 2;
				return;
			}
			if (id.equals("0")) {
				SheetDatabase.getInstance().setGroupSortType(sortOrder, "0");
			} else {
				SheetDatabase.getInstance().setGroupSortType(sortOrder, id);
			}
		}
	}

	/**
	 * Built-in ids ignore the stored title and return a localized resource string. "2" is the only
	 * id here that has a title but no special storage in the other setters.
	 */
	public String getTitle() {
		String id = getGuid();
		if (id.equals("all")) {
			return wm_Application.getResourceString(R.string.all);
		}
		if (id.equals("fav")) {
			return wm_Application.getResourceString(R.string.fav);
		}
		if (id.equals("0")) {
			return wm_Application.getResourceString(R.string.inbox);
		}
		if (id.equals("1")) {
			return wm_Application.getResourceString(R.string.trash);
		}
		if (id.equals("2")) {
			return wm_Application.getResourceString(R.string.introduction);
		}
		if (id.equals("muse")) {
			return wm_Application.getResourceString(R.string.muse);
		}
		return title;
	}

	public void setTitle(String title) {
		// A null or empty title becomes the no_title resource string, so the stored title is never
		// empty.
		if (TextUtils.isEmpty(title)) {
			title = wm_Application.getResourceString(R.string.no_title);
		}
		if (!title.equals(this.title)) {
			this.title = title;
			// do not allow updating default items
			String id = guid;
			// The field is still updated for these ids, but no row is written. "search" is not in
			// this list, so its title is persisted.
			if (id.equals("2") || id.equals("0") || id.equals("fav")
					|| id.equals("1") || id.equals("all") || id.equals("muse")) {
				return;
			}
			SheetDatabase db = SheetDatabase.getInstance();
			String value = this.title;
			Monitor monitor = db.lock;
			monitor.enter();
			ArrayList rows = db.query("SELECT need_sync FROM groups where guid = ?", new String[]{id});
			if (!rows.isEmpty()) {
				int needSync = 0;
				String cell = (String) ((ArrayList) rows.get(0)).get(0);
				try {
					needSync = Integer.parseInt(cell);
				} catch (Exception e) {
					// not a number: treat as not yet marked for sync
				}
				db.query(needSync == 0 ? "UPDATE groups set title = ?, need_sync = 1 where guid = ?"
						: "UPDATE groups set title = ? where guid = ?", new String[]{value == null ? "" : value, id});
			}
			monitor.leave();
		}
	}

	/**
	 * Does nothing when asked to move a group into itself. If GroupManager reports the target as
	 * hidden, unlocked syncable descendants are first moved to this group's current parent. After
	 * that, parent and rank are replaced and written together with the original values.
	 */
	public void moveToFolder(int pRank, String pParentFolder, boolean pRestore) {
		String id = guid;
		if (id.equals(pParentFolder)) {
			return;
		}
		if (GroupManager.getInstance().isHidden(pParentFolder)) {
			ArrayList list = children;
			if (list != null && !list.isEmpty()) {
				propagateSheet(this, getParentFolder());
			}
		}
		// Example: a group in "A" at rank 3, moved with moveToFolder(0, "B", true), ends with
		// originalParent "A", originalRank 3, parentFolder "B" and rank 0.
		if (pRestore) {
			originalParent = parentFolder;
			originalRank = rank;
		} else {
			originalParent = pParentFolder;
			originalRank = pRank;
		}
		parentFolder = pParentFolder;
		rank = pRank;
		SheetDatabase db = SheetDatabase.getInstance();
		// The new values are copied into locals before locking, so the update uses exactly what
		// was just assigned.
		String parent = parentFolder;
		int newRank = rank;
		String origParent = originalParent;
		int origRank = originalRank;
		Monitor monitor = db.lock;
		monitor.enter();
		ArrayList rows = db.query("SELECT need_sync FROM groups where guid = ?", new String[]{id});
		if (!rows.isEmpty()) {
			int needSync = 0;
			String cell = (String) ((ArrayList) rows.get(0)).get(0);
			try {
				needSync = Integer.parseInt(cell);
			} catch (Exception e) {
				// not a number: treat as not yet marked for sync
			}
			db.query(needSync == 0
					? "UPDATE groups set parent_folder = ?, original_parent = ?, rank = ?, original_rank = ?, need_sync = 1 where guid = ?"
					: "UPDATE groups set parent_folder = ?, original_parent = ?, rank = ?, original_rank = ? where guid = ?",
					new String[]{parent == null ? "" : parent, origParent == null ? "" : origParent,
							String.valueOf(newRank), String.valueOf(origRank), id});
		}
		monitor.leave();
	}

}
