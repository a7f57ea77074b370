/*
 * Keeps the in-memory list of sheets for the group named by the session token, and routes sheet
 * writes such as create, rank, reorder and delete through SheetDatabase. reloadSheets queries the
 * database on the calling thread and posts the rows to the "main" task queue. Writes finish with
 * notifyChanged, which queues the caller's callback in listeners and then runs work on the sheet
 * thread or the main queue. sortSheets and diffIndexes turn a reordering into insert, delete and
 * move index lists, so the list view can update in place instead of redrawing everything. One
 * shared instance is reached through getInstance.
 */
package app.sheet;

import android.os.Looper;
import android.text.TextUtils;

import co.renbevio.android.wm_Application;

import com.google.common.util.concurrent.Monitor;

import app.document.DocumentParser;

import app.sync.ReadingSettings;
import app.sync.SessionState;
import app.sync.SheetDatabase;
import app.sync.TaskRunner;
import app.sync.AccountManager;

import app.ui.ActionRunnable2;
import app.ui.MultiTaskRunnable;

import markdown.MarkdownUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.stream.Collectors;

import pro.renbevio.android.R;

public final class SheetManager {
  /**
   * Callbacks waiting for the next change notification; notifyChanged adds to it only when called
   * on the main thread.
   */
  public final ArrayList<ActionCallback> listeners = new ArrayList<>(1);
  /**
   * First place findSheet looks before going to the database; clearAll empties it together with
   * sheets.
   */
  public final HashMap<String, Sheet> sheetsByGuid = new HashMap<>();
  /**
   * Filter passed to the database by reloadSheets: the prefix for the "search" group, otherwise
   * the search text for "fav" and folder groups.
   */
  public String searchText = null;
  /**
   * Reset by every reloadSheets call; set again for "all", "search" and "fav", and for folders
   * whose rank is 1 or 2.
   */
  public boolean rankEnabled = false;
  public final ArrayList<Sheet> sheets = new ArrayList<>();

  @SuppressWarnings("unchecked")
  public static HashMap<String, ArrayList<?>> diffIndexes(ArrayList<Sheet> oldArray, ArrayList<Sheet> newArray) {
    ArrayList<Integer> insertions = new ArrayList<>(), deletions = new ArrayList<>();
    ArrayList<ArrayList<Integer>> moves = new ArrayList<>();

    ArrayList<String> op = new ArrayList<>(oldArray.size()), np = new ArrayList<>(newArray.size());
    for (Sheet s : newArray) {
      np.add(s.guid);
    }

    for (int i = 0; i < oldArray.size(); i++) {
      Sheet sheet = oldArray.get(i);
      op.add(sheet.guid);
      if (!np.contains(sheet.guid)) {
        deletions.add(i);
      }
    }
    for (int i = 0; i < newArray.size(); i++) {
      Sheet s = newArray.get(i);
      // Position in the old list, or -1 when the guid is new.
      int old = op.indexOf(s.guid);
      int idx = i;

      if (old == -1) {
        insertions.add(idx);
      } else if (old != idx) {
        ArrayList<Integer> m = new ArrayList<>();
        m.add(old);
        m.add(idx);
        moves.add(m);
      }
    }
    HashMap<String, ArrayList<?>> results = new HashMap<>();
    // too many changes: report none so the whole list is refreshed
    if (insertions.size() > 5 || deletions.size() > 5 || moves.size() > 5) {
      return results;
    }
    results.put("ins", insertions);
    results.put("del", deletions);
    results.put("mov", moves);
    return results;
  }

  public static String toJson(ArrayList<String> array) {
    return SheetDatabase.getInstance().getContents(array);
  }

  public static String extractTitle(String str) {
    // The -1 limit keeps trailing empty lines, so every line break yields an entry.
    String[] lines = str.split("\n", -1);
    String title = "";
    // skip leading lines that are blank or hold only a list marker
    for (int i = 0; i < lines.length; i++) {
      String line = lines[i];
      int start = 0;
      int end = line.length();
      int codePoint;
      // Trims Unicode whitespace from both ends one code point at a time, so surrogate pairs are
      // never split.
      while (start < end && Character.isWhitespace(codePoint = line.codePointAt(start))) {
        start += Character.charCount(codePoint);
      }
      while (end > start && Character.isWhitespace(codePoint = Character.codePointBefore(line, end))) {
        end -= Character.charCount(codePoint);
      }
      // If no line passes the test, title ends up as the last line's trimmed text. For "\n-
      // \nHello" the first two lines are skipped and title is "Hello".
      title = line.substring(start, end);
      if (!(TextUtils.isEmpty(title) || title.equals("\n") || "*".equals(title) || "-".equals(title)
          || "+".equals(title) || MarkdownUtils.isHorizontalRule(title))) {
        break;
      }
    }
    String heading = DocumentParser.getInstance().parse(title).text.toString();
    // Falls back to the localized no-title string when parsing leaves no text.
    if (TextUtils.isEmpty(heading)) {
      heading = wm_Application.getResourceString(R.string.no_title);
    }
    return heading;
  }

  public static String exportContent(String content, String group) {
    String key = group;
    // The virtual groups "all" and "fav", an empty group, and hidden or syncable-unlocked groups
    // all store the export in folder "0", never as a favorite.
    if ("all".equals(group) || "fav".equals(group) || TextUtils.isEmpty(group) || GroupManager.getInstance().isSyncableUnlocked(group) || GroupManager.getInstance().isHidden(group)) {
      key = "0";
    }
    return SheetDatabase.getInstance().createSheet(key, content, false);
  }

  public static String saveContent(String group, String content) {
    String key = group;
    // Favorite status is read from the requested group before that group is replaced by "0".
    boolean isFav = "fav".equals(group);
    if (TextUtils.isEmpty(group) || GroupManager.getInstance().isHidden(group) || group.equals("-") || group.equals("all") || group.equals("fav") || group.equals("2") || GroupManager.getInstance().isSyncableUnlocked(group)) {
      key = "0";
    }
    // All groups are collapsed first so that, once the sheet exists, only the target group is left
    // selected and pointing at the new sheet.
    GroupManager.getInstance().collapseAll();
    Group g = GroupManager.getInstance().findById(key);
    if (g != null) {
      g.setSelected(true);
    }
    if (content == null) {
      content = "";
    }
    String guid = SheetDatabase.getInstance().createSheet(key, content, isFav);
    if (g != null) {
      g.setCurSheet(guid);
    }
    return guid;
  }

  public static SheetManager getInstance() {
    if (instance == null) {
      instance = new SheetManager();
    }
    return instance;
  }

  /**
   * "all" and "fav" count across every syncable group, and the last argument selects favorites
   * only. "muse" counts folder "0"; any other value is used directly as a folder id.
   */
  public static int countRows(String group) {
    if ("all".equals(group)) {
      ArrayList<String> groups = GroupManager.getInstance().getSyncableGuids();
      return SheetDatabase.getInstance().countVisibleSheets(groups, ReadingSettings.getInstance().showIntro, false);
    } else if ("fav".equals(group)) {
      ArrayList<String> groups = GroupManager.getInstance().getSyncableGuids();
      return SheetDatabase.getInstance().countVisibleSheets(groups, ReadingSettings.getInstance().showIntro, true);
    } else if ("muse".equals(group)) {
      return SheetDatabase.getInstance().countSheetsInFolder("0");
    } else {
      return SheetDatabase.getInstance().countSheetsInFolder(group);
    }
  }

  @SuppressWarnings("unchecked")
  public void reloadSheets(boolean notify) {
    boolean notifyChanges = false;
    rankEnabled = false;
    ArrayList<Sheet> items;
    HashMap<String, Sheet> sheetMap;
    // With no session token the list becomes empty and no change notice is requested.
    if (TextUtils.isEmpty(SessionState.getInstance().token)) {
      items = new ArrayList<>();
      sheetMap = new HashMap<>();
    } else {
      String group = SessionState.getInstance().token;
      boolean isSubscribed = AccountManager.getInstance().isSubscribed();
      if (group.equals("all") || group.equals("search")) {
        rankEnabled = true;
        ArrayList<String> groups = GroupManager.getInstance().getSyncableGuids();
        String prefix = group.equals("search") ? searchText : null;
        // A null prefix for "all" means the search text is ignored there.
        items = SheetDatabase.getInstance().searchSheets(ReadingSettings.getInstance().showIntro, groups, prefix, false, false);
        notifyChanges = notify;
      } else if (group.equals("fav")) {
        rankEnabled = true;
        if (AccountManager.getInstance().isSubscribed()) {
          ArrayList<String> groups = GroupManager.getInstance().getSyncableGuids();
          items = SheetDatabase.getInstance().searchSheets(ReadingSettings.getInstance().showIntro, groups, searchText, true, isSubscribed);
        } else {
          items = new ArrayList<>();
        }
        notifyChanges = notify;
      } else if (group.equals("muse")) {
        int rank = GroupManager.getInstance().getRank("0");
        if (rank == 1 || rank == 2) {
          rankEnabled = true;
        }
        items = SheetDatabase.getInstance().getSheetsInFolder(rank, "0", searchText, isSubscribed);
        notifyChanges = notify;
      } else {
        // A syncable-unlocked group shows no sheets, and notifyChanges stays false for it.
        if (GroupManager.getInstance().isSyncableUnlocked(group)) {
          items = new ArrayList<>();
        } else {
          int rank = GroupManager.getInstance().getRank(group);
          if (rank == 1 || rank == 2) {
            rankEnabled = true;
          }
          items = SheetDatabase.getInstance().getSheetsInFolder(rank, group, searchText, isSubscribed);
          notifyChanges = notify;
        }
      }

      sheetMap = new HashMap<>();
      items.forEach(new SheetMapCollector(sheetMap));
    }
    // The query runs on the calling thread; only applying items and sheetMap is handed to the main
    // queue.
    TaskRunner.execute("main", new androidx.fragment.app.ResultApplyRunnable(this, notifyChanges, items, sheetMap, 4));
  }

  public void saveRanks(ActionCallback callback) {
    // Ranks are written from a snapshot, so changes to sheets during the loop do not affect which
    // rows are updated.
    ArrayList<Sheet> sheetsCopy = new ArrayList<>(sheets.size());
    sheetsCopy.addAll(sheets);

    SheetDatabase.getInstance().beginTransaction();
    for (int i = 0; i < sheetsCopy.size(); i++) {
      Sheet sheet2 = sheetsCopy.get(i);
      // Ranks start at 200 and follow list order: index 0 gets 200 and index 3 gets 203. The value
      // is kept both in the object and in the rank column.
      sheet2.version = i + 200;
      SheetDatabase db = SheetDatabase.getInstance();
      String guid = sheet2.guid;
      int rank = sheet2.version;
      Monitor lock = db.lock;
      // Each read-then-update runs under the database monitor, and the whole loop runs inside one
      // transaction.
      lock.enter();
      ArrayList rows = db.query("SELECT need_sync from sheets where guid = ?", new String[]{guid});
      int needSync;
      if (!rows.isEmpty()) {
        String value = (String) ((ArrayList) rows.get(0)).get(0);
        // A null or non-numeric need_sync value is treated as 0 and becomes 1 after the update.
        if (value == null) {
          value = "";
        }
        try {
          needSync = Integer.parseInt(value);
        } catch (Exception e) {
          needSync = 0;
        }
      } else {
        needSync = 0;
      }
      // a sheet still waiting to be created keeps its pending state
      if (needSync == 2) {
        db.query("UPDATE sheets set rank = ? where guid = ?", new String[]{String.valueOf(rank), guid});
      } else {
        db.query("UPDATE sheets set rank = ?, need_sync = 1 where guid = ?", new String[]{String.valueOf(rank), guid});
      }
      lock.leave();
    }
    SheetDatabase.getInstance().endTransaction();
    notifyChanged(false, callback);
  }

  public void notifyChanged(final boolean reloadSheets, ActionCallback callback) {
    // On the main thread the callback is queued and the work moves to the sheet thread. From any
    // other thread, the callback and flag are passed to a task on the main queue.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      if (callback != null) {
        listeners.add(callback);
      }
      TaskRunner.execute("co.renbevio.android.sheet_thread", new BoolActionTask(this, reloadSheets, 0));
      return;
    }
    TaskRunner.execute("main", new MultiTaskRunnable(3, this, callback, reloadSheets));
  }

  public void clearNeedSyncFlags() {
    // Changes only the objects in memory; nothing is written to the database here.
    for (Sheet s : sheets) {
      if (s.pending) {
        s.pending = false;
      }
    }
  }

  public void clearAll() {
    sheets.clear();
    sheetsByGuid.clear();
  }

  public void sortSheets() {
    ArrayList<Sheet> beforeList = new ArrayList<>(sheets);
    ArrayList<Sheet> afterList = new ArrayList<>(beforeList);
    // The copies are taken before the null check, so leaving early changes nothing.
    if (SessionState.getInstance().token == null)
      return;

    String groupId = SessionState.getInstance().token;
    int rank = GroupManager.getInstance().getRank(groupId);

    // "all" and "search" always use the same comparator whatever their rank; other groups choose
    // by rank 1, 2 or 3, or a default.
    if (groupId.equals("all") || "search".equals(groupId)) {
      afterList.sort(new androidx.constraintlayout.core.utils.ListSortComparator(7));
    } else if (rank == 1) {
      afterList.sort(new androidx.constraintlayout.core.utils.ListSortComparator(8));
    } else if (rank == 2) {
      afterList.sort(new androidx.constraintlayout.core.utils.ListSortComparator(9));
    } else if (rank == 3) {
      afterList.sort(new androidx.constraintlayout.core.utils.ListSortComparator(10));
    } else {
      afterList.sort(new androidx.constraintlayout.core.utils.ListSortComparator(6));
    }
    HashMap<String, ArrayList<?>> actions = new HashMap<>();
    // Both lists hold the same sheets, so in practice only moves appear. If there are more than
    // five, the diff is empty and no actions are posted.
    HashMap<String, ArrayList<?>> diff = diffIndexes(beforeList, afterList);
    ArrayList<?> dels = diff.get("del");
    ArrayList<?> ins = diff.get("ins");
    ArrayList<?> movs = diff.get("mov");
    if (dels != null && !dels.isEmpty()) {
      actions.put("del", dels);
    }
    if (ins != null && !ins.isEmpty()) {
      actions.put("ins", ins);
    }
    if (movs != null && !movs.isEmpty()) {
      actions.put("mov", movs);
    }
    // The sorted list is posted even when actions is empty.
    TaskRunner.execute("main", new ActionRunnable2(this, afterList, actions, 14));
  }


  public void syncSheets(HashMap<String, Object> updateAndDeletes) {
    // Nothing is queued when no account is logged in.
    if (AccountManager.getInstance().isLoggedIn()) {
      TaskRunner.execute("co.renbevio.android.sheet_thread", new SheetActionTask(0, this, updateAndDeletes));
    }
  }

  public Sheet findSheet(String guid) {
    // An empty guid returns null without touching the database; otherwise memory is checked first.
    if (TextUtils.isEmpty(guid)) {
      return null;
    }
    Sheet sheet = sheetsByGuid.get(guid);
    if (sheet == null) {
      sheet = SheetDatabase.getInstance().getSheet(guid);
    }
    return sheet;
  }

  public int indexOfGuid(String guid) {
    // A linear scan that skips null entries and returns -1 when the guid is not found.
    for (int i = 0; i < sheets.size(); i++) {
      Sheet sheet = sheets.get(i);
      if (sheet == null) {
        continue;
      }
      if (sheet.guid.equals(guid)) {
        return i;
      }
    }
    return -1;
  }

  public Sheet getSheetAt(int index) {
    // Out-of-range indexes, including negative ones, give null instead of throwing.
    if (index < 0 || index >= sheets.size()) {
      return null;
    }
    return sheets.get(index);
  }

  @SuppressWarnings("unchecked")
  public void reorderSheets(ArrayList<Sheet> contact, ActionCallback callback) {
    // The list is copied before it is reversed, so the caller's list keeps its order.
    contact = new ArrayList<>(contact);
    Collections.reverse(contact);
    ArrayList<String> deletes = new ArrayList<>();
    SheetDatabase.getInstance().beginTransaction();
    for (Sheet s : contact) {
      String title = s.title;
      String guid = s.guid;
      // Sheets whose title is "1" are left where they are.
      if (title.equals("1")) {
        continue;
      }
      // loaded sheets without text are deleted instead of moved
      if (s.loaded && (s.text == null || s.text.length() == 0)) {
        deletes.add(guid);
        continue;
      }
      // Moves the sheet into folder "1", keeping its title and version.
      SheetDatabase.getInstance().moveSheet(guid, "1", s.title, s.version);
    }
    if (deletes.size() > 0) {
      // Deletions are marked inside the same transaction as the moves, so both are committed
      // together.
      SheetDatabase.getInstance().markSheetsDeleted(deletes);
    }
    SheetDatabase.getInstance().endTransaction();
    notifyChanged(true, callback);
  }

  /**
   * The parameter hides the field of the same name; only the passed sheets are marked deleted, and
   * the list is reloaded when the notice runs.
   */
  public void removeSheets(ArrayList<Sheet> sheets, ActionCallback action) {
    ArrayList<String> guids = new ArrayList<>();
    for (Sheet s : sheets) {
      guids.add(s.guid);
    }
    SheetDatabase.getInstance().markSheetsDeleted(guids);
    ActionCallback callback = action;
    notifyChanged(true, callback);
  }

  public ArrayList<Sheet> getVisibleSheets() {
    // Returns a new filtered list; the sheets field itself is not changed.
    return (ArrayList<Sheet>) sheets.stream().filter(new PendingPredicate(0)).collect(Collectors.toList());
  }

  /**
   * Set on the first getInstance call and reused after that.
   */
  public static SheetManager instance = null;
}
