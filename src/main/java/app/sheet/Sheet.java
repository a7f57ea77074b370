/*
 * Holds one sheet's metadata and text in memory and keeps it in step with the sheets and
 * sheets_history tables. Edits arrive through updateContent, which stores the text, re-parses
 * markdown into styled content through loadContent when the edit falls at or before the offset in
 * counter, posts EventBus messages and schedules a delayed task for this sheet. saveToDatabase
 * writes the text inside a transaction, sets sync flags or resolves a conflict, and snapshots the
 * replaced version into history. The loaded flag gates editing and saving, and modified marks
 * unsaved text between those calls.
 */
package app.sheet;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.google.common.util.concurrent.Monitor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import app.document.DocumentParser;
import app.event.EventMessage;
import markdown.AttributedString;
import markdown.MarkdownParser;
import app.sync.DisplayUtils;
import app.sync.IntHolder;
import app.sync.MainHandler;
import app.sync.SheetDatabase;
import app.text.WordCounter;
import org.greenrobot.eventbus.EventBus;

public final class Sheet {
    public final String guid;
    /**
     * Never null: the constructor stores an empty string for a null title, and does the same for
     * summary.
     */
    public final String title;
    public final String summary;
    public final int type;
    public final Date createTime;
    /**
     * Set by loadContent to the parser's pageStart, or 0 for an empty sheet; updateContent
     * compares edit offsets against it to decide whether to re-parse.
     */
    public final IntHolder counter = new IntHolder();
    /**
     * Null until loadContent parses non-empty text; unload, setText and loadContent on an empty
     * sheet reset it to null, and mergeFrom can leave two sheets sharing one instance.
     */
    public SpannableStringBuilder styledContent;
    public int localVersion;
    public Date updateTime;
    public int version;
    public int wordCount;
    public int priority;
    /**
     * Set by updateContent and cleared at the end of saveToDatabase once the text is written.
     */
    public boolean modified;
    public boolean shared;
    /**
     * Not assigned within this class; while false, updateContent and saveToDatabase return at once
     * and mergeFrom treats the sheet as having no content.
     */
    public boolean loaded;
    public boolean empty;
    public boolean favorite;
    public boolean pinned;
    /**
     * Starts false; PendingPredicate reads it.
     */
    public boolean pending;
    public String text;

    /**
     * A new sheet starts with no content: text null, empty true, not modified, not pending, and
     * loaded left false.
     */
    public Sheet(final String guid, final String title, final String summary, final int version, final int type,
                 final int localVersion, final Date updateTime, final Date createTime, final int wordCount,
                 final int priority, final boolean shared, final boolean favorite, final boolean pinned) {
        this.guid = guid;
        this.title = title == null ? "" : title;
        this.summary = summary == null ? "" : summary;
        this.version = version;
        this.type = type;
        this.localVersion = localVersion;
        this.updateTime = updateTime;
        this.createTime = createTime;
        this.wordCount = wordCount;
        this.priority = priority;
        this.shared = shared;
        this.favorite = favorite;
        this.pinned = pinned;
        this.text = null;
        this.empty = true;
        this.modified = false;
        this.pending = false;
    }

    /**
     * Folds another sheet's state into this one, choosing among three cases by which sheets are
     * loaded and whether the other holds text.
     */
    public final void mergeFrom(final Sheet s) {
        // Both loaded and the other has text: take its text, styled content and modified flag,
        // keep the later update time and the higher priority. Both updateTime values must be
        // non-null here.
        if (s.loaded && this.loaded && !s.empty) {
            this.modified = s.modified;
            this.updateTime = (this.updateTime.getTime() > s.updateTime.getTime()) ? this.updateTime : s.updateTime;
            this.text = s.text;
            // Parses the other sheet first so its styled content is not copied as null.
            if (s.styledContent == null) {
                s.loadContent();
            }
            this.styledContent = s.styledContent;
            this.priority = Math.max(this.priority, s.priority);
            this.empty = s.empty;
        } else if (!s.loaded && this.loaded) {
        } else {
            // Every other case copies only the modified flag.
            this.modified = s.modified;
        }
    }

    public final void loadContent() {
        if (this.empty) {
            this.styledContent = null;
            this.counter.value = 0;
        } else {
            final DocumentParser documentParser = DocumentParser.getInstance();
            final MarkdownParser parser = documentParser.parser;
            final AttributedString parsed = parser.parseDocument(this.text);
            // Read after parseDocument so it reflects the text just parsed.
            this.counter.value = parser.pageStart;
            this.styledContent = parsed.getSpannable(false);
        }
    }

    /**
     * Drops the parsed styled content while an editable editor works on the plain text; the next
     * loadContent parses it again. The text and the loaded flag stay.
     */
    public final void unload() {
        this.styledContent = null;
    }

    /**
     * Replaces the text after an edit at the given offset; a negative offset or an unloaded sheet
     * leaves everything unchanged.
     */
    public final void updateContent(final int offset, final String text) {
        if (!this.loaded || offset < 0) {
            return;
        }
        this.text = text;
        this.modified = true;
        this.updateTime = new Date();
        this.empty = TextUtils.isEmpty(this.text);
        // Re-parses when the edit is at or before counter, or counter is 0. With counter 120, an
        // edit at offset 80 re-parses and posts a reload message; one at offset 300 only posts the
        // plain message below.
        if (offset <= this.counter.value || this.counter.value == 0) {
            this.loadContent();
            final EventBus bus = EventBus.getDefault();
            final EventMessage reloadMessage = new EventMessage();
            (reloadMessage.data = new HashMap<>()).put("guid", this.guid);
            reloadMessage.reload = true;
            bus.post(reloadMessage);
        }
        final EventBus bus = EventBus.getDefault();
        final EventMessage message = new EventMessage();
        (message.data = new HashMap<>()).put("guid", this.guid);
        bus.post(message);
        // Cancels and then re-posts the same task with a 600 ms delay, so, if cancel matches such
        // tasks, a run of quick edits keeps pushing it back.
        MainHandler.cancel(new androidx.constraintlayout.helper.widget.TargetActionRunnable(28, this));
        MainHandler.postDelayed(new androidx.constraintlayout.helper.widget.TargetActionRunnable(28, this), 600L);
    }

    /**
     * Writes the current text to the sheets table and may add the replaced content to history, all
     * between beginTransaction and endTransaction.
     */
    public final void saveToDatabase() {
        if (!this.loaded) {
            return;
        }
        // The cancel runs before the modified check, so even a sheet with nothing to save drops
        // its pending delayed task.
        MainHandler.cancel(new androidx.constraintlayout.helper.widget.TargetActionRunnable(28, this));
        if (!this.modified) {
            return;
        }
        final SheetDatabase instance = SheetDatabase.getInstance();
        final String text = this.text;
        final Date updateTime = this.updateTime;
        instance.beginTransaction();
        // Newest history entry for this sheet; with none, time 0 and empty content are used.
        final ArrayList<ArrayList<String>> historyRows = instance.query("SELECT update_time, content from sheets_history where sheet_guid = ? ORDER BY update_time DESC limit 1", new String[]{this.guid});
        long historyTime;
        String historyContent;
        if (!historyRows.isEmpty()) {
            historyTime = SheetDatabase.parseLong(historyRows.get(0).get(0));
            historyContent = trimWhitespace(historyRows.get(0).get(1));
        } else {
            historyContent = "";
            historyTime = 0L;
        }
        // Reads the stored content before it is overwritten, since that version is what a history
        // entry records.
        final ArrayList<ArrayList<String>> sheetRows = instance.query("SELECT need_sync, need_sync_content, content, update_time from sheets where guid = ?", new String[]{this.guid});
        int needSync;
        int needSyncContent;
        String currentContent;
        long currentTime;
        if (!sheetRows.isEmpty()) {
            needSync = parseIntOrZero(sheetRows.get(0).get(0));
            needSyncContent = parseIntOrZero(sheetRows.get(0).get(1));
            currentContent = trimWhitespace(sheetRows.get(0).get(2));
            final String updateValue = sheetRows.get(0).get(3);
            currentTime = SheetDatabase.parseLong(updateValue == null ? "" : updateValue);
        } else {
            needSync = 0;
            needSyncContent = 0;
            currentContent = "";
            currentTime = 0L;
        }
        // A null updateTime falls back to the current time.
        final long time = ((updateTime == null) ? new Date() : updateTime).getTime();
        boolean conflict = false;
        // With need_sync 2 or a guid in the introduction set, need_sync_content becomes 0;
        // otherwise 2 or 4 sends the text to resolveConflict, and any other value writes it with
        // need_sync_content 1.
        if (needSync != 2 && !((HashSet) instance.getIntroductionGuids()).contains(this.guid)) {
            if (needSyncContent == 2 || needSyncContent == 4) {
                instance.resolveConflict(this.guid, text);
                conflict = true;
            } else {
                instance.query("UPDATE sheets set content = ?, need_sync_content = 1, update_time = ? where guid = ?", new String[]{text, String.valueOf(time), this.guid});
            }
        } else {
            instance.query("UPDATE sheets set content = ?, need_sync_content = 0, update_time = ? where guid = ?", new String[]{text, String.valueOf(time), this.guid});
        }
        // History is skipped after a conflict and when the stored content, trimmed, has three
        // characters or fewer.
        if (!conflict && currentContent.length() > 3) {
            final long elapsedSeconds = (time - historyTime) / 1000L;
            final String previous = TextUtils.isEmpty(currentContent) ? "" : currentContent;
            final String newContent = trimWhitespace(text);
            String lastHistory = "";
            if (!TextUtils.isEmpty(historyContent)) {
                lastHistory = historyContent;
            }
            // If the stored content already matches the newest history entry it is saved there, so
            // nothing is added.
            if (!previous.equals(lastHistory)) {
                // Small, recent edits do not get a separate history entry
                boolean record = true;
                // A change of at most 30 characters in length and edit distance at most 50 counts
                // as small; small changes within 30 seconds of the last entry, or whose stored
                // content is within distance 10 of it, are not recorded.
                if (Math.abs(newContent.length() - previous.length()) <= 30 && DisplayUtils.editDistance(50, previous, newContent) <= 50) {
                    if (elapsedSeconds < 30L || DisplayUtils.editDistance(10, lastHistory, previous) < 10) {
                        record = false;
                    } else {
                        final int distance = DisplayUtils.editDistance(100, lastHistory, newContent);
                        // The allowed distance shrinks with age: at 2000 seconds the limits are 70
                        // and 90, so distance 60 is not recorded while 80 is. Past 10800 seconds
                        // only distance 30 or less is skipped.
                        if (distance <= 100 && (elapsedSeconds <= 10800L || distance <= 30) && (elapsedSeconds <= 3600L || distance <= 50)
                                && (elapsedSeconds <= 1800L || distance <= 70) && (elapsedSeconds <= 600L || distance <= 90)) {
                            record = false;
                        }
                    }
                }
                if (record) {
                    final String historyGuid = DisplayUtils.generateId().toLowerCase();
                    final IntHolder characters = new IntHolder();
                    final IntHolder words = new IntHolder();
                    WordCounter.count(currentContent, 0, characters, words);
                    // Stores the stored content with its own update_time, not the new text, so
                    // history holds the versions being replaced.
                    instance.execute("INSERT INTO sheets_history (guid, sheet_guid, content, word_count, update_time) Values (?, ?, ?, ?, ?)", new String[]{historyGuid, this.guid, currentContent, String.valueOf(words.value), String.valueOf(currentTime)});
                    // Deletes the single oldest entry when the sheet has more than ten, so after
                    // each insert the count stays at ten once reached.
                    instance.execute("DELETE FROM sheets_history WHERE rowid IN (SELECT rowid FROM sheets_history WHERE sheet_guid = ? ORDER BY update_time ASC LIMIT 1) and (SELECT count(*) FROM sheets_history WHERE sheet_guid = ?) > 10", new String[]{this.guid, this.guid});
                }
            }
        }
        instance.endTransaction();
        // A conflict notifies the manager; otherwise the list is re-sorted only when ranking is
        // enabled.
        if (conflict) {
            SheetManager.getInstance().notifyChanged(true, null);
        } else if (SheetManager.getInstance().rankEnabled) {
            SheetManager.getInstance().sortSheets();
        }
        this.modified = false;
    }

    /**
     * Unlike updateContent, this sets neither modified nor updateTime and posts no events; styled
     * content is dropped so the next loadContent parses the new text.
     */
    public final void setText(final String text) {
        this.text = text;
        this.empty = TextUtils.isEmpty(text);
        this.styledContent = null;
    }

    /**
     * Sets the in-memory flag at once, then persists it. A sheet with need_sync 2 keeps that
     * value; any other, including a missing row read as 0, has need_sync set to 1.
     */
    public final void setFavorite(final boolean favorite) {
        this.favorite = favorite;
        final SheetDatabase instance = SheetDatabase.getInstance();
        final Monitor monitor = instance.lock;
        final String value = favorite ? "1" : "0";
        // The need_sync read and the UPDATE both run between monitor.enter() and monitor.leave().
        monitor.enter();
        final ArrayList<ArrayList<String>> rows = instance.query("SELECT need_sync from sheets where guid = ?", new String[]{this.guid});
        int needSync = 0;
        if (!rows.isEmpty()) {
            needSync = parseIntOrZero(rows.get(0).get(0));
        }
        if (needSync == 2) {
            instance.query("UPDATE sheets set fav = ? where guid = ?", new String[]{value, this.guid});
        } else {
            instance.query("UPDATE sheets set fav = ?, need_sync = 1 where guid = ?", new String[]{value, this.guid});
        }
        monitor.leave();
    }

    public final void setPinned(final boolean pinned) {
        this.pinned = pinned;
        final SheetDatabase instance = SheetDatabase.getInstance();
        final Monitor monitor = instance.lock;
        final String value = pinned ? "1" : "0";
        // Same locking and need_sync rule as setFavorite, applied to the pin column.
        monitor.enter();
        final ArrayList<ArrayList<String>> rows = instance.query("SELECT need_sync from sheets where guid = ?", new String[]{this.guid});
        int needSync = 0;
        if (!rows.isEmpty()) {
            needSync = parseIntOrZero(rows.get(0).get(0));
        }
        if (needSync == 2) {
            instance.query("UPDATE sheets set pin = ? where guid = ?", new String[]{value, this.guid});
        } else {
            instance.query("UPDATE sheets set pin = ?, need_sync = 1 where guid = ?", new String[]{value, this.guid});
        }
        monitor.leave();
    }

    // Strips leading and trailing whitespace code points; null becomes an empty string.
    private static String trimWhitespace(final String value) {
        final String s = value == null ? "" : value;
        int start = 0;
        int end = s.length();
        while (start < end) {
            final int codePoint = s.codePointAt(start);
            if (!Character.isWhitespace(codePoint)) {
                break;
            }
            start += Character.charCount(codePoint);
        }
        while (end > start) {
            // Stepping back by code point treats a trailing surrogate pair as one character.
            // Character.isWhitespace decides what is cut, unlike String.trim, which cuts every
            // char up to U+0020.
            final int codePoint = Character.codePointBefore(s, end);
            if (!Character.isWhitespace(codePoint)) {
                break;
            }
            end -= Character.charCount(codePoint);
        }
        return s.substring(start, end);
    }

    // Parses a database column as an int, falling back to 0.
    private static int parseIntOrZero(final String value) {
        try {
            return Integer.parseInt(value == null ? "" : value);
        } catch (Exception ex) {
            return 0;
        }
    }
}
