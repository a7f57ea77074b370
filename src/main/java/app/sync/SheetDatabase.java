/*
 * Stores folders (the groups table), sheets, sheet history, key/value info, messages, attachments
 * and AI requests in one SQLCipher database, and merges server data into them. The constructor
 * opens the file with a decoded key and creates or migrates every table, and getInstance hands out
 * one shared object. Most methods run their SQL through query, which returns each row as a list of
 * column strings, then parse numbers themselves, using 0 when the text is bad. A need_sync column
 * carries sync state: createSheet and upsertAttachment write 2, local edits write 1, server merges
 * write 0, and the delete paths write negative marks that reads skip with need_sync >= 0. The
 * Guava Monitor lock guards most work, and beginTransaction and endTransaction enter and leave it
 * around a database transaction.
 */
package app.sync;

import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;

import app.ai.AiChatManager;
import app.ai.ChatSession;
import app.sheet.Sheet;
import app.sheet.SheetInfo;
import app.text.WordCounter;
import app.util.BoolRef;

import co.renbevio.android.wm_Application;

import com.google.common.util.concurrent.Monitor;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import pro.renbevio.android.R;

public final class SheetDatabase
{
	/**
	 * Both values come from app resources passed through Util.decode when the class loads. The key
	 * opens the encrypted file, and the name is the file's name under the app's files directory.
	 */
	public static final String databaseKey = Util.decode(wm_Application.getResourceString(R.string.app_dbkey));
	public static final String databaseName = Util.decode(wm_Application.getResourceString(R.string.app_dbname));

	/**
	 * Filled by getIntroductionGuids on its first call. No shown code sets it back to null, so the
	 * set is built once per process.
	 */
	public static HashSet introductionGuids = null;

	/**
	 * Guava's Monitor is reentrant, so a thread that holds it can enter it again. The constructor
	 * relies on this when it calls setInfo while holding the lock. Every enter must be matched by
	 * a leave on the same thread.
	 */
	public final Monitor lock;
	/**
	 * Created lazily by getInstance.
	 */
	public static SheetDatabase instance = null;
	public final SQLiteDatabase database;
	/**
	 * microsecondDateFormat parses server timestamps first and formats upload times. dateFormat is
	 * the seconds-only fallback. Both use the device's default locale and time zone.
	 */
	public final SimpleDateFormat microsecondDateFormat;
	public final SimpleDateFormat dateFormat;

	public SheetDatabase()
	{
		lock = new Monitor();
		try
		{
			System.loadLibrary("sqlcipher");
		}
		catch (final UnsatisfiedLinkError ex)
		{
			// No native SQLCipher on the host JVM (Robolectric): the stand-in under stubs/ opens the
			// database through android.database.sqlite instead.
		}

		// The database lives in the app's files directory under databaseName.
		File dbFile = new File(wm_Application.instance.getFilesDir(), databaseName);
		dbFile.mkdirs();
		SQLiteDatabase openedDatabase;
		try
		{
			// If opening throws for any reason, the file is deleted and an empty database is
			// created with the same key, so all local data in the old file is lost. A second
			// failure propagates out of the constructor.
			openedDatabase = SQLiteDatabase.openOrCreateDatabase(dbFile, databaseKey, null, null, null);
		}
		catch (final Exception ex)
		{
			dbFile.delete();
			openedDatabase = SQLiteDatabase.openOrCreateDatabase(dbFile, databaseKey, null, null, null);
		}
		database = openedDatabase;

		// All schema setup runs under the lock. Every CREATE uses IF NOT EXISTS, so running this
		// block on every start leaves existing tables and indexes as they are.
		lock.enter();
		database.rawExecSQL("CREATE TABLE IF NOT EXISTS info "
				+ " (id INTEGER PRIMARY KEY ASC, "
				+ " key, "
				+ " value, "
				+ " UNIQUE (key)"
				+ ") ", null);

		database.rawExecSQL("CREATE TABLE IF NOT EXISTS groups "
				+ " (id INTEGER PRIMARY KEY ASC, "
				+ " parent_folder, "
				+ " original_parent, "
				+ " title, "
				+ " can_delete BOOLEAN, "
				+ " sort_type INTEGER default 0, "
				+ " rank INTEGER default 0, "
				+ " original_rank INTEGER default 0, "
				+ " create_time INTEGER, "
				+ " update_time INTEGER, "
				+ " expanded BOOLEAN, "
				+ " selected BOOLEAN, "
				+ " guid, "
				+ " icon, "
				+ " need_sync INTEGER, "
				+ " usn INTEGER, "
				+ " cur_sheet INTEGER, "
				+ " locked BOOLEAN default 0, "
				+ " UNIQUE (guid))", null);
		database.rawExecSQL("CREATE INDEX IF NOT EXISTS idx_folders_parent_folder on groups (parent_folder)", null);
		database.rawExecSQL("CREATE INDEX IF NOT EXISTS idx_folders_parent_folder_rank on groups (parent_folder, rank)", null);

		ArrayList cursor = query("PRAGMA table_info(groups)", null);
		int count = cursor.size();
		if (count == 17) // schema change
			database.rawExecSQL("ALTER TABLE groups ADD COLUMN locked BOOLEAN default 0", null);

		database.rawExecSQL("CREATE TABLE IF NOT EXISTS sheets "
				+ " (id INTEGER PRIMARY KEY ASC,"
				+ " content TEXT, "
				+ " folder ,"
				+ " original_folder, "
				+ " create_time INTEGER, "
				+ " update_time INTEGER, "
				+ " rank INTEGER default 0, "
				+ " original_rank INTEGER default 0, "
				+ " guid, "
				+ " version INTEGER, "
				+ " version_content INTEGER, "
				+ " pos INTEGER, "
				+ " fav BOOLEAN, "
				+ " scroll_pos INTEGER, "
				+ " tags, "
				+ " notes, "
				+ " keywords, "
				+ " need_sync INTEGER, "
				+ " need_sync_content INTEGER, "
				+ " summary TEXT, "
				+ " get_api_ver INTEGER default 1, "
				+ " used_ai INTEGER default 0, "
				+ " pin BOOLEAN default 0, "
				+ " UNIQUE (guid))", null);
		database.rawExecSQL("CREATE INDEX IF NOT EXISTS idx_sheets_date ON sheets (update_time)", null);
		database.rawExecSQL("CREATE INDEX IF NOT EXISTS idx_sheets_folder_rank_date ON sheets (folder, rank, update_time)", null);
		database.rawExecSQL("CREATE INDEX IF NOT EXISTS idx_sheets_folder_rank_create_time ON sheets (folder, rank, create_time)", null);
		database.rawExecSQL("CREATE INDEX IF NOT EXISTS idx_sheets_sync ON sheets (need_sync)", null);
		database.rawExecSQL("CREATE INDEX IF NOT EXISTS idx_sheets_sync ON sheets (need_sync_content)", null);

		// The sheets migrations must run in this order, each after a fresh count. A fresh table
		// has 23 columns. A table at 20 gains get_api_ver (21), then used_ai (22), then pin (23),
		// all in one start. A table already at 23 matches none of the checks.
		cursor = query("PRAGMA table_info(sheets)", null);
		count = cursor.size();
		if (count == 20) // schema change
			database.rawExecSQL("ALTER TABLE sheets ADD COLUMN get_api_ver INTEGER default 1", null);

		cursor = query("PRAGMA table_info(sheets)", null);
		count = cursor.size();
		if (count == 21) // schema change
			database.rawExecSQL("ALTER TABLE sheets ADD COLUMN used_ai INTEGER default 0", null);

		cursor = query("PRAGMA table_info(sheets)", null);
		count = cursor.size();
		if (count == 22) // schema change
			database.rawExecSQL("ALTER TABLE sheets ADD COLUMN pin BOOLEAN default 0", null);

		// Rows are unique by msg_id. getLatestMessage reads them by timestamp and build, which the
		// index below covers.
		database.rawExecSQL("CREATE TABLE IF NOT EXISTS messages "
				+ " (id INTEGER PRIMARY KEY ASC, "
				+ " msg_id, "
				+ " timestamp INTEGER, "
				+ " build INTEGER, "
				+ " content, "
				+ " format, "
				+ " once BOOLEAN, "
				+ " shown BOOLEAN, "
				+ " UNIQUE (msg_id)"
				+ ") ", null);

		database.rawExecSQL("CREATE INDEX IF NOT EXISTS idx_messages_time ON messages (timestamp, build)", null);

		// One row per attachment key, with its own need_sync and an error counter.
		database.rawExecSQL("CREATE TABLE IF NOT EXISTS attachments "
				+ " (id INTEGER PRIMARY KEY ASC, "
				+ " key, "
				+ " original_filename, "
				+ " need_sync INTEGER, "
				+ " err_count INTEGER default 0, "
				+ " UNIQUE (key)"
				+ ") ", null);
		database.rawExecSQL("CREATE INDEX IF NOT EXISTS idx_attachments_sync ON attachments (need_sync)", null);

		// Stored AI requests keyed by key. getAiRequest turns the msg text into chat messages and
		// maps need_sync to session flags.
		database.rawExecSQL("CREATE TABLE IF NOT EXISTS ai "
				+ " (id INTEGER PRIMARY KEY ASC, "
				+ " key, "
				+ " msg, "
				+ " type, "
				+ " need_sync INTEGER, "
				+ " err_count INTEGER default 0, "
				+ " timestamp INTEGER, "
				+ " UNIQUE(key)"
				+ ") ", null);
		database.rawExecSQL("CREATE INDEX IF NOT EXISTS idx_ai_requests_sync ON ai (need_sync)", null);
		database.rawExecSQL("CREATE INDEX IF NOT EXISTS idx_ai_requests_ts ON ai (timestamp)", null);

		// History snapshots point at their sheet through sheet_guid, not the sheet's id. Every
		// delete path removes history by that guid before the sheet row goes.
		database.rawExecSQL("CREATE TABLE IF NOT EXISTS sheets_history "
				+ " (id INTEGER PRIMARY KEY ASC, "
				+ " guid, "
				+ " sheet_guid, "
				+ " content TEXT, "
				+ " word_count INTEGER, "
				+ " update_time INTEGER, "
				+ " need_sync INTEGER, "
				+ " UNIQUE (guid))", null);
		database.rawExecSQL("CREATE INDEX IF NOT EXISTS idx_sheets_history_sheet_guid ON sheets_history (sheet_guid)", null);
		database.rawExecSQL("CREATE INDEX IF NOT EXISTS idx_sheets_history_update_time ON sheets_history (update_time)", null);

		// Sheets left at need_sync 3 are put back to 2, the state getSheetsToSync selects, so they
		// are offered for upload again.
		database.rawExecSQL("UPDATE sheets set need_sync = 2 where need_sync = 3", null);

		// Attachments marked -3 are dropped at each start. upsertAttachment leaves a -3 row
		// untouched, so such a row stays until this runs.
		database.rawExecSQL("DELETE FROM attachments WHERE need_sync = -3", null);

		// setInfo takes the value first and the key second. It enters the lock again, which the
		// reentrant Monitor allows.
		setInfo("1", "forget_folder_password");

		// Cache settings apply to this connection, so they are set every time the database opens.
		database.rawExecSQL("PRAGMA cache_size=128", null);
		database.rawExecSQL("PRAGMA cache_spill=2500", null);
		database.rawExecSQL("PRAGMA default_cache_size=128", null);

		lock.leave();

		// The formatters are built after schema setup because nothing in the constructor uses
		// them.
		microsecondDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSSSSS", Locale.getDefault());
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	}

	/**
	 * The first call opens and migrates the database on the calling thread. Later calls return the
	 * same object.
	 */
	public static SheetDatabase getInstance()
	{
		if (instance == null)
			instance = new SheetDatabase();

		return instance;
	}

	/**
	 * Only text that parses as a non-zero int gives true. For example, "2" gives true, while "0",
	 * null, "" and "true" give false because parsing fails and the value stays 0.
	 */
	public static boolean toBoolean(String Int)
	{
		int value = 0;

		try
		{
			value = Integer.parseInt(Int);
		}
		catch (final Exception ex)
		{
		}   // do nothing

		return value != 0;
	}

	/**
	 * Null or non-numeric text gives 0, so a missing timestamp turns into the epoch when a caller
	 * wraps it in a Date.
	 */
	public static long parseLong(final String Value)
	{
		try
		{
			return Long.parseLong(Value);
		}
		catch (final Exception ex)
		{
			return 0;
		}
	}

	/**
	 * Picks the single newest message by timestamp whose build is above the fixed threshold and
	 * that is either repeatable (once = 0) or not yet shown. It returns null when nothing matches.
	 * NULL columns become empty strings in the map. The lock covers only the query.
	 */
	public HashMap getLatestMessage()
	{
		HashMap result = null;
		lock.enter();
		ArrayList data = query("SELECT content, format, msg_id FROM messages WHERE build > ?"
				+ " and ((once = 0) or (shown = 0)) ORDER BY timestamp DESC limit 1", new String[]{String.valueOf(86)});
		lock.leave();
		if (!data.isEmpty())
		{
			String content = (String) ((ArrayList) data.get(0)).get(0);
			if (content == null)
				content = "";
			String format = (String) ((ArrayList) data.get(0)).get(1);
			if (format == null)
				format = "";
			String msgId = (String) ((ArrayList) data.get(0)).get(2);
			if (msgId == null)
				msgId = "";

			result = new HashMap();
			result.put("format", format);
			result.put("content", content);
			result.put("msg_id", msgId);
		}

		return result;
	}

	/**
	 * Puts a new sheet at the top of its folder and returns its lowercased guid.
	 */
	public String createSheet(final String Folder, final String Content, final boolean Favorite)
	{
		final String guid = DisplayUtils.generateId().toLowerCase();
		final Date date = new Date();
		final long currentTime = date.getTime();

		lock.enter();

		// MIN returns one row even for an empty folder. In that case the value is null, parsing
		// fails, minRank stays 0 and the rank becomes -1. Otherwise the new sheet goes one above
		// the current top. For example, ranks 3, 4 and 7 give rank 2.
		final ArrayList dbInfo = query("SELECT MIN(rank) FROM sheets where folder = ?", new String[]{
				Folder
		});
		int rank = 1;
		if (!dbInfo.isEmpty())
		{
			String str = (String) ((ArrayList) dbInfo.get(0)).get(0);
			int minRank = 0;
			try
			{
				minRank = Integer.parseInt(str);
			}
			catch (final Exception ex)
			{
			}
			rank = minRank - 1;
		}
		// need_sync 2 marks a sheet created here, version counters start at 0, get_api_ver is 2
		// and pin is off. original_folder and original_rank repeat the starting place. A null
		// folder or content is stored as an empty string.
		query("INSERT INTO sheets (guid, folder, original_folder, rank, original_rank, create_time, update_time,"
						+ " need_sync, version, need_sync_content, version_content, content, get_api_ver, fav, pin)"
						+ " VALUES (?, ?, ?, ?, ?, ?, ?, 2, 0, 0, 0, ?, 2, ?, ?)",
				new String[]{
						guid,
						Folder != null ? Folder : "",
						Folder != null ? Folder : "",
						String.valueOf(rank),
						String.valueOf(rank),
						String.valueOf(currentTime),
						String.valueOf(currentTime),
						Content != null ? Content : "",
						Favorite ? "1" : "0",
						"0"
				});

		lock.leave();

		return guid;
	}

	/**
	 * Splits a conflicted sheet in two. The existing row takes a fresh guid and becomes a new
	 * unsynced copy whose text starts with a conflict header. A row with the old guid, no content,
	 * need_sync 0 and need_sync_content 2 is re-inserted at the old rank. History is copied to the
	 * new guid. This method enters no lock of its own, and nothing happens for an unknown guid.
	 */
	public void resolveConflict(final String Guid, String Content)
	{
		String str;

		ArrayList dbInfo = query("SELECT content, folder, original_folder, create_time, update_time, rank, original_rank,"
						+ " pos, fav, scroll_pos, tags, notes, keywords, need_sync_content, pin from sheets where guid = ?",
				new String[]{
						Guid
				});
		if (!dbInfo.isEmpty())
		{
			// Rank and original_rank fall back to 0 when the column is null or not numeric.
			str = (String) ((ArrayList) dbInfo.get(0)).get(5);
			if (str == null)
				str = "";
			int rank = 0;
			try
			{
				rank = Integer.parseInt(str);
			}
			catch (final Exception ex)
			{
			}

			final String folder = (String) ((ArrayList) dbInfo.get(0)).get(1);

			str = (String) ((ArrayList) dbInfo.get(0)).get(6);
			if (str == null)
				str = "";
			int originalRank = 0;
			try
			{
				originalRank = Integer.parseInt(str);
			}
			catch (final Exception ex)
			{
			}

			final long createTime = parseLong((String) ((ArrayList) dbInfo.get(0)).get(3));
			long updateTime = parseLong((String) ((ArrayList) dbInfo.get(0)).get(4));

			str = (String) ((ArrayList) dbInfo.get(0)).get(13);
			int needSyncContent = 0;
			try
			{
				needSyncContent = Integer.parseInt(str);
			}
			catch (final Exception ex)
			{
			}

			final String newGuid = DisplayUtils.generateId();

			// The caller's text wins only when it is non-empty, the local row has no pending
			// content upload (need_sync_content not 1), and the stored text is no longer than it;
			// update_time then becomes now. Otherwise the stored text is kept with its stored
			// time. For example, stored 120 characters and incoming 150 with need_sync_content 0
			// means the incoming text is used.
			if (Content != null && !TextUtils.isEmpty(Content)
					&& (needSyncContent != 1))
			{
				str = (String) ((ArrayList) dbInfo.get(0)).get(0);
				if (str == null)
					str = "";
				if (str.length() <= Content.length())
				{
					Date date = new Date();
					updateTime = date.getTime();
				}
				else
					Content = (String) ((ArrayList) dbInfo.get(0)).get(0);
			}
			else
				Content = (String) ((ArrayList) dbInfo.get(0)).get(0);

			// The header is a resource template with #time replaced by the chosen update time and
			// #device by the model name. When the model name is empty, a resource string is used
			// instead. "%% " and a blank line wrap the header before the text.
			Date date = new Date(updateTime);
			String strDate = microsecondDateFormat.format(date);
			String model = Build.MODEL;
			if (TextUtils.isEmpty(model))
				model = wm_Application.getResourceString(R.string.my_device);
			final String strHeader = wm_Application.getResourceString(R.string.conflict_comment).replace("#time", strDate).replace("#device", model);
			str = "%% " + strHeader + "\n\n" + Content;
			// The old row is turned into the copy: it gets the new guid and the merged text, both
			// version counters go to 0, and need_sync becomes 2 so it is uploaded as a new sheet.
			// It is given rank + 1 before the shifts below.
			query("UPDATE sheets set guid = ?,"
							+ " need_sync_content = 0, content = ?, need_sync = 2, version = 0, version_content = 0, rank = ?"
							+ " where guid = ?",
					new String[]{
							newGuid,
							str,
							String.valueOf(rank + 1),
							Guid
					});

			// Sheets at or after the old rank move down one place. Rows already synced are flagged
			// 1 so the new order is uploaded. Rows still at 2 or marked deleted keep that state. For rank 5: the
			// copy is set to 6 above, the second shift moves it to 7, and the re-created original
			// takes 5.
			query("UPDATE sheets set rank = rank + 1, need_sync = 1 WHERE folder = ? and rank >= ? and need_sync >= 0 and need_sync <> 2",
					new String[]{
							folder,
							String.valueOf(rank)
					});

			// A row whose need_sync is NULL meets neither condition and keeps its rank.
			query("UPDATE sheets set rank = rank + 1 WHERE folder = ? and rank >= ? and (need_sync = 2 or need_sync < 0)",
					new String[]{
							folder,
							String.valueOf(rank)
					});
			// The old guid comes back with the stored folder, original folder, original rank and
			// creation time. It takes the update time chosen above, and its content is left NULL.
			query("INSERT INTO sheets (guid, folder, original_folder, rank, original_rank, create_time, update_time,"
							+ " need_sync, version, need_sync_content, version_content)"
							+ " VALUES"
							+ " (?, ?, ?, ?, ?, ?, ?, 0, 0, 2, 0)",
					new String[]{
							Guid,
							folder,
							(String) ((ArrayList) dbInfo.get(0)).get(2),
							String.valueOf(rank),
							String.valueOf(originalRank),
							String.valueOf(createTime),
							String.valueOf(updateTime)
					});

			// Each history entry of the old guid is duplicated for the copy. The new id is built
			// in SQL in the version-4 UUID layout (8-4-4-4-12 hex digits, a '4' version digit, a
			// variant digit from 89AB), lowercased. The source rows stay with the old guid.
			query("INSERT INTO sheets_history (guid, sheet_guid, content, word_count, update_time, need_sync)"
							+ " SELECT lower(hex(randomblob(4)) || '-' || hex(randomblob(2)) || '-' || '4'"
							+ " || substr(hex(randomblob(2)), 2) || '-' || substr('89AB', abs(random()) % 4 + 1, 1)"
							+ " || substr(hex(randomblob(2)), 2) || '-' || hex(randomblob(6))), ?, content, word_count, update_time, need_sync"
							+ " FROM sheets_history WHERE sheet_guid = ?",
					new String[]{
							newGuid,
							Guid
					});
		}
	}

	/**
	 * Sends any SQL through rawQuery with string bindings and reads every column with getString,
	 * so numbers come back as text and NULL as null. Callers use it for writes too. An empty list
	 * means no rows. No lock is taken here; the public methods enter it around their calls.
	 */
	public ArrayList query(String sql, String[] parameters)
	{
		ArrayList output = new ArrayList();
		ArrayList record;
		Cursor cursor = database.rawQuery(sql, parameters);
		if (cursor.getCount() > 0)
		{
			cursor.moveToFirst();

			do
			{
				record = new ArrayList();
				for (int index = 0; index < cursor.getColumnCount(); index++)
					record.add(cursor.getString(index));
				output.add(record);
			}
			while (cursor.moveToNext());
		}
		cursor.close();

		return output;
	}

	/**
	 * Removes only the attachments row for the key.
	 */
	public void deleteAttachment(final String Key)
	{
		lock.enter();
		query("DELETE from attachments WHERE key = ?",
				new String[]{
						Key
				});
		lock.leave();
	}

	/**
	 * Removes rows the delete methods have already marked. With DontMarkForSync it takes the -2
	 * marks left by deleteFolder, otherwise the -1 marks left by markFolderDeleted. History goes
	 * first because its subquery needs the sheet rows still present. Folders go only when
	 * can_delete is 1. Sheets marked -3 by markSheetsDeleted are left alone.
	 */
	public void purgeDeleted(final boolean DontMarkForSync)
	{
		lock.enter();
		if (DontMarkForSync)
		{
			query("DELETE FROM sheets_history WHERE sheet_guid IN " +
					"(SELECT guid FROM sheets WHERE need_sync = -2)", null);
			query("DELETE from sheets where need_sync = -2", null);

			query("DELETE from groups where need_sync = -2 and can_delete = 1", null);
		}
		else
		{
			query("DELETE FROM sheets_history WHERE sheet_guid IN " +
					"(SELECT guid FROM sheets WHERE need_sync = -1)", null);
			query("DELETE from sheets where need_sync = -1", null);
			query("DELETE from groups where need_sync = -1 and can_delete = 1", null);
		}
		lock.leave();

		lock.enter();
		// VACUUM rebuilds the file to give back the space the deletes freed. It runs in its own
		// lock section after the deletes.
		execute("VACUUM", null);
		lock.leave();
	}

	/**
	 * Deletes rows outright whatever their need_sync, so nothing is marked for the server. The
	 * transaction also holds the lock. Each sheet's history is removed before the sheet row.
	 */
	public void deleteSheets(final ArrayList Guids)
	{
		beginTransaction();
		for (final String guid : (ArrayList<String>) Guids)
		{
			query("DELETE FROM sheets_history WHERE sheet_guid = ?", new String[]{
					guid
			});
			query("DELETE from sheets where guid = ?",
					new String[]{
							guid
					});
		}
		endTransaction();

		lock.enter();
		execute("VACUUM", null);
		lock.leave();
	}

	/**
	 * Upserts into info: a lookup decides between insert and update, because UNIQUE(key) would
	 * reject a second insert of an existing key. A null value is stored as "". Note the argument
	 * order is value, then key.
	 */
	public void setInfo(String value, final String Key)
	{
		String sql;
		ArrayList parameters;

		lock.enter();
		final ArrayList records = query("select key from info where key = ?", new String[]{
				String.valueOf(Key)
		});
		if (records.isEmpty())
		{ // insert
			sql = "insert into info (key, value) values (?, ?)";
			parameters = new ArrayList();
			parameters.add(Key);
			if (value == null)
				value = "";
			parameters.add(value);
		}
		else
		{ // update
			sql = "update info set value = ? where key = ?";
			parameters = new ArrayList();

			if (value == null)
				value = "";
			parameters.add(value);
			parameters.add(String.valueOf(Key));
		}

		execute(sql, (String[]) parameters.toArray(new String[0]));
		lock.leave();
	}

	/**
	 * Counts live sheets whose folder is outside an exclusion list. The list holds the literal
	 * '1', every folder in the tree under parent "1", and each folder in Folders with its
	 * subfolders. When ShowTutorial is false, introduction sheets are dropped as well, and
	 * FavoritesSelected keeps only fav = 1. The result is 0 when the count cannot be parsed.
	 */
	public int countVisibleSheets(final ArrayList Folders, final boolean ShowTutorial, final boolean FavoritesSelected)
	{
		final ArrayList folderGuids = getRootFolderGuids();

		if (!Folders.isEmpty())
		{
			for (final String folder : (ArrayList<String>) Folders)
			{
				folderGuids.add(folder);
				// This recursion runs outside the lock; getRootFolderGuids above held it only for
				// its own walk.
				collectSubfolderGuids(folder, folderGuids);
			}
		}

		final ArrayList<String> parameters = new ArrayList<String>();
		// Placeholders and parameters are added in the same order: folder guids first, then
		// introduction guids. For example, root folder A with child B and Folders = [C] give
		// "folder not in ('1',?,?,?)" bound to A, B, C.
		final StringBuilder list = new StringBuilder("'1'");
		for (final String guid : (ArrayList<String>) folderGuids)
		{
			list.append(",?");
			parameters.add(String.valueOf(guid));
		}

		String filter = "folder not in (" + list + ")";

		if (!ShowTutorial)
		{
			final StringBuilder builder = new StringBuilder();
			final Set introductionGuids = getIntroductionGuids();
			for (final String guid : (HashSet<String>) introductionGuids)
			{
				if (builder.length() > 0)
					builder.append(",?");
				else
					builder.append("?");
				parameters.add(String.valueOf(guid));
			}

			// With no introduction sheets the clause becomes "guid not in ()". SQLite accepts an
			// empty list there, and it excludes nothing.
			filter += " and guid not in (" + builder + ")";
		}

		if (FavoritesSelected)
			filter += " and (fav = 1)";

		lock.enter();
		final ArrayList dbInfo = query("SELECT count(*) FROM sheets where need_sync >= 0" + " and " + filter,
				parameters.toArray(new String[0]));
		lock.leave();

		if (!dbInfo.isEmpty())
		{
			String str = (String) ((ArrayList) dbInfo.get(0)).get(0);
			try
			{
				return Integer.parseInt(str);
			}
			catch (final Exception ex)
			{
			}
		}

		return 0;
	}

	/**
	 * Counts only the sheets directly in the folder, leaving out rows marked deleted. Unparseable
	 * results give 0.
	 */
	public int countSheetsInFolder(final String Guid)
	{
		lock.enter();
		final ArrayList dbInfo = query("SELECT count(*) FROM sheets where folder = ? and need_sync >= 0", new String[]{
				Guid
		});
		lock.leave();

		if (!dbInfo.isEmpty())
		{
			String str = (String) ((ArrayList) dbInfo.get(0)).get(0);
			try
			{
				return Integer.parseInt(str);
			}
			catch (final Exception ex)
			{
			}
		}

		return 0;
	}

	/**
	 * Merges the server's folder list into groups inside one transaction and returns true when any
	 * row was inserted, updated or deleted. serverGroups holds maps of strings keyed local_id,
	 * name, usn, and so on. localGroups, when given, supplies the name, icon and parent for each
	 * local_id, and these are compared with the stored row before a pending local edit is
	 * overwritten.
	 */
	@SuppressWarnings("unchecked")
	public boolean syncGroups(final ArrayList serverGroups, ArrayList localGroups)
	{
		boolean modified = false;
		String guid, sql = null;
		String[] parameters = null;
		HashMap<String, String[]> localHashMap = null;
		String localId;
		String name;
		ArrayList original;
		String primaryDirectoryId;
		String historyPrimaryDirectoryId;
		boolean canDelete;
		int sortType = 0;
		int sort = 0;
		Date created = null;
		Date updated = null;
		String icon;
		int usn = 0;
		int needSync = 0;
		int originalUsn = 0;
		int locked = 0;

		// make a hashmap of the original information:
		if (localGroups != null)
		{
			localHashMap = new HashMap<String, String[]>();
			for (final HashMap<String, String> group : (ArrayList<HashMap<String, String>>) localGroups)
			{
				localId = group.get("local_id");
				// Ids "0", "1" and "2" are kept out of the map, so pending rows with those ids
				// take the branch for rows with no local entry.
				if ((localId != null) && (!localId.equals("0")) && (!localId.equals("1")) && (!localId.equals("2")))
					localHashMap.put(localId, new String[]{
							group.get("name"), group.get("icon"), group.get("primary_directory_local_id")
					});
			}
		}

		beginTransaction();

		// Records every server id seen, so the pass after the loop can delete local folders the
		// server no longer lists.
		final HashMap currentHashMap = new HashMap(serverGroups.size());

		for (final HashMap serverGroup : (ArrayList<HashMap>) serverGroups)
		{
			guid = (String) serverGroup.get("local_id");
			// A missing id or the text "null" skips the entry completely, including from
			// currentHashMap.
			if ((guid != null) && (!guid.equals("null")))
			{
				currentHashMap.put(guid, "1");

				String val = (String) serverGroup.get("usn");

				usn = 0;
				try
				{
					usn = Integer.parseInt(val);
				}
				catch (final Exception ex)
				{
				}    // used below

				name = (String) serverGroup.get("name");
				if (name == null)
					name = "";

				primaryDirectoryId = (String) serverGroup.get("primary_directory_local_id");
				if (primaryDirectoryId == null)
					primaryDirectoryId = "";

				historyPrimaryDirectoryId = (String) serverGroup.get("history_primary_directory_id");
				if (historyPrimaryDirectoryId == null)
					historyPrimaryDirectoryId = "";

				// Only ids "0" and "1" are stored with can_delete 0, which the delete paths check.
				if (guid.equals("0") || guid.equals("1"))
					canDelete = false;
				else
					canDelete = true;

				val = (String) serverGroup.get("is_locked");
				locked = 0;
				try
				{
					locked = Integer.parseInt(val);
				}
				catch (final Exception ex)
				{
				}

				val = (String) serverGroup.get("sort_type");
				sortType = 0;
				try
				{
					sortType = Integer.parseInt(val);
				}
				catch (final Exception ex)
				{
				}

				val = (String) serverGroup.get("sort");
				sort = 0;
				try
				{
					sort = Integer.parseInt(val);
				}
				catch (final Exception ex)
				{
				}

				// Each timestamp is tried with the microsecond format first, then the seconds-only
				// one. A missing or unparseable value becomes null and is stored as 0.
				val = (String) serverGroup.get("created_at");
				try
				{
					if (val != null)
						created = microsecondDateFormat.parse(val);
					else
						created = null;
				}
				catch (final ParseException e)
				{
					try
					{
						if (val != null)
							created = dateFormat.parse(val);
						else
							created = null;
					}
					catch (final ParseException e1)
					{
						created = null;
					}
				}

				long createdDate = 0;
				if (created != null)
					createdDate = created.getTime();

				val = (String) serverGroup.get("updated_at");
				try
				{
					if (val != null)
						updated = microsecondDateFormat.parse(val);
					else
						updated = null;
				}
				catch (final ParseException e)
				{
					try
					{
						if (val != null)
							updated = dateFormat.parse(val);
						else
							updated = null;
					}
					catch (final ParseException e1)
					{
						updated = null;
					}
				}

				long updatedDate = 0;
				if (updated != null)
					updatedDate = updated.getTime();

				icon = (String) serverGroup.get("icon");
				if (icon == null)
					icon = "";

				// Reset for each entry, so a branch that picks no statement cannot rerun the
				// previous entry's SQL.
				sql = null;

				original = query("SELECT parent_folder, original_parent, title, sort_type, rank, create_time,"
						+ " update_time, icon, usn, need_sync, locked FROM groups where guid = ?", new String[]{
						guid
				});
				if (!original.isEmpty())
				{
					val = (String) ((ArrayList) original.get(0)).get(8);
					originalUsn = 0;
					try
					{
						originalUsn = Integer.parseInt(val);
					}
					catch (final Exception ex)
					{
					}

					val = (String) ((ArrayList) original.get(0)).get(9);
					needSync = 0;
					try
					{
						needSync = Integer.parseInt(val);
					}
					catch (final Exception ex)
					{
					}

					// Rows marked deleted locally (negative need_sync) are not rewritten from the
					// server entry.
					if (needSync >= 0)
					{
						// Pending rows (1 or 2) are handled as follows. If the stored title, icon
						// and parent still match localGroups, the server values replace the row
						// and need_sync becomes 0. If they differ and the row is at 2, it moves to
						// 1 with the server usn. A differing row at 1 is left as it is. Without
						// localGroups, pending rows are not touched.
						if ((needSync == 1) || (needSync == 2))
						{
							if (localHashMap != null)
							{
								final String[] fields = localHashMap.get(guid);
								if ((fields != null) && (fields.length == 3))
								{
									if ((fields[0].equals((String) ((ArrayList) original.get(0)).get(2))) &&
											(fields[1].equals((String) ((ArrayList) original.get(0)).get(7))) &&
											(fields[2].equals((String) ((ArrayList) original.get(0)).get(0))))
									{
										sql = "UPDATE groups set parent_folder = ?, original_parent = ?, title = ?,"
												+ " sort_type = ?, rank = ?, can_delete = ?,"
												+ " create_time = ?, update_time = ?, icon = ?,"
												+ " need_sync = 0, usn = ?, locked = ?"
												+ " where guid = ?";

										parameters = new String[]{
												primaryDirectoryId,
												historyPrimaryDirectoryId,
												name,
												String.valueOf(sortType),
												String.valueOf(sort),
												String.valueOf(canDelete ? "1" : "0"),
												String.valueOf(createdDate),
												String.valueOf(updatedDate),
												icon,
												String.valueOf(usn),
												String.valueOf(locked),
												guid
										};

										if (!modified)
											modified = true;
									}
									else if (needSync == 2)
									{
										sql = "UPDATE groups set need_sync = 1, usn = ? where guid = ?";

										parameters = new String[]{
												String.valueOf(usn),
												guid
										};

										if (!modified)
											modified = true;
									}
								}
								else
								{ // no local record of this guid
									// When localGroups has no entry for this id, only sort_type,
									// usn and locked come from the server. The local title, parent
									// and icon stay.
									sql = "UPDATE groups set sort_type = ?, need_sync = 0, usn = ?, locked = ?" +
											" where guid = ?";

									parameters = new String[]{
											String.valueOf(sortType),
											String.valueOf(usn),
											String.valueOf(locked),
											guid
									};

									if (!modified)
										modified = true;
								}
							}
						}
						else
						{
							// Rows that are in step are rewritten only when some field differs, so
							// an unchanged list writes nothing for them. For example, everything
							// equal except a server usn of 41 against a stored 40 leads to a full
							// UPDATE with usn 41 and need_sync 0.
							val = (String) ((ArrayList) original.get(0)).get(3);
							int originalSortType = 0;
							try
							{
								originalSortType = Integer.parseInt(val);
							}
							catch (final Exception ex)
							{
							}

							val = (String) ((ArrayList) original.get(0)).get(4);
							int originalSort = 0;
							try
							{
								originalSort = Integer.parseInt(val);
							}
							catch (final Exception ex)
							{
							}

							val = (String) ((ArrayList) original.get(0)).get(10);
							int originalLocked = 0;
							try
							{
								originalLocked = Integer.parseInt(val);
							}
							catch (final Exception ex)
							{
							}

							if ((!primaryDirectoryId.equals((String) ((ArrayList) original.get(0)).get(0))) ||
									(!historyPrimaryDirectoryId.equals((String) ((ArrayList) original.get(0)).get(1))) ||
									(!name.equals((String) ((ArrayList) original.get(0)).get(2))) ||
									(sortType != originalSortType) ||
									(sort != originalSort) ||
									(createdDate != parseLong((String) ((ArrayList) original.get(0)).get(5))) ||
									(updatedDate != parseLong((String) ((ArrayList) original.get(0)).get(6))) ||
									(!icon.equals((String) ((ArrayList) original.get(0)).get(7))) ||
									(usn != originalUsn) ||
									(locked != originalLocked))
							{
								sql = "UPDATE groups set parent_folder = ?, original_parent = ?, title = ?,"
										+ " sort_type = ?, rank = ?, can_delete = ?,"
										+ " create_time = ?, update_time = ?, icon = ?,"
										+ " need_sync = 0, usn = ?, locked = ?"
										+ " where guid = ?";

								parameters = new String[]{
										primaryDirectoryId,
										historyPrimaryDirectoryId,
										name,
										String.valueOf(sortType),
										String.valueOf(sort),
										String.valueOf(canDelete ? "1" : "0"),
										String.valueOf(createdDate),
										String.valueOf(updatedDate),
										icon,
										String.valueOf(usn),
										String.valueOf(locked),
										guid
								};

								if (!modified)
									modified = true;
							}
							else
								sql = null;
						}
					}
					else
						sql = null;
				}
				else
				{
					// A guid not stored yet is inserted collapsed and unselected, with need_sync
					// 0.
					sql = "INSERT INTO groups (guid, parent_folder, original_parent, title, sort_type, rank,"
							+ " can_delete, create_time, update_time, expanded, selected, icon, need_sync, usn, locked)"
							+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 0, 0, ?, 0, ?, ?)";

					parameters = new String[]{
							guid, primaryDirectoryId, historyPrimaryDirectoryId,
							name, String.valueOf(sortType), String.valueOf(sort),
							String.valueOf(canDelete ? "1" : "0"),
							String.valueOf(createdDate), String.valueOf(updatedDate),
							icon, String.valueOf(usn), String.valueOf(locked)
					};

					if (!modified)
						modified = true;
				}

				if (sql != null)
					query(sql, parameters);
			}
		}

		// Rows at 2 survive even when the server did not list them. Rows at 1, 0 or negative
		// values that the server did not send are deleted. Sheets in those folders are not touched
		// here.
		final ArrayList groups = query("SELECT guid FROM groups where need_sync <= 1", null);
		if (!groups.isEmpty())
		{
			for (final ArrayList row : (ArrayList<ArrayList>) groups)
			{
				if (currentHashMap.get(row.get(0)) == null) // non-existent on server
				{
					// delete it:
					query("DELETE FROM groups WHERE guid = ?", new String[]{
							(String) row.get(0)
					});
					if (!modified)
						modified = true;
				}
			}
		}

		endTransaction();

		return modified;
	}

	/**
	 * Applies one server sheet's metadata to the local row under the lock. Content is compared
	 * with DisplayUtils.md5 of the stored text; when they are equal, need_sync_content is cleared.
	 * The server's content_usn and usn are stored either way. The return value is true when the
	 * stored content_usn differed from the server's. An unknown guid writes nothing and returns
	 * false.
	 */
	public boolean syncSheet(HashMap sheet, final String Content, BoolRef outDex)
	{
		boolean modified = false;

		String dbValue;
		String localId = (String) sheet.get("local_id");

		String sheetVersionContent = (String) sheet.get("content_usn");
		if (sheetVersionContent == null)
			sheetVersionContent = "";
		int intSheetVersionContent = 0;
		try
		{
			intSheetVersionContent = Integer.parseInt(sheetVersionContent);
		}
		catch (final Exception ex)
		{
		}

		String sheetVersion = (String) sheet.get("usn");
		if (sheetVersion == null)
			sheetVersion = "";
		int intSheetVersion = 0;
		try
		{
			intSheetVersion = Integer.parseInt(sheetVersion);
		}
		catch (final Exception ex)
		{
		}

		String serverFav = (String) sheet.get("fav");

		String serverPin = (String) sheet.get("pin");

		outDex.value = false;

		lock.enter();
		try
		{
		ArrayList original = query("SELECT need_sync_content, version_content, content, fav, need_sync, pin FROM sheets where guid = ?",
				new String[]{
						localId
				});

		if (!original.isEmpty())
		{
			final String localContent = (String) ((ArrayList) original.get(0)).get(2);
			String localContentHash = DisplayUtils.md5(localContent);

			dbValue = (String) ((ArrayList) original.get(0)).get(1);
			if (dbValue == null)
				dbValue = "";
			int originalVersionContent = 0;
			try
			{
				originalVersionContent = Integer.parseInt(dbValue);
			}
			catch (final Exception ex)
			{
			}

			String localFav = (String) ((ArrayList) original.get(0)).get(3);
			if (localFav == null)
				localFav = "";

			dbValue = (String) ((ArrayList) original.get(0)).get(4);
			if (dbValue == null)
				dbValue = "";
			int localNeedSync = 0;
			try
			{
				localNeedSync = Integer.parseInt(dbValue);
			}
			catch (final Exception ex)
			{
			}

			String localPin = (String) ((ArrayList) original.get(0)).get(5);
			if (localPin == null)
				localPin = "";

			// When the hashes differ, need_sync_content keeps its value, so a pending local
			// content change stays pending.
			if (localContentHash.equals(Content)) // the contents are the same:
				query("UPDATE sheets set version_content = ?, version =?, need_sync_content = 0 where guid = ?",
						new String[]{
								String.valueOf(intSheetVersionContent),
								String.valueOf(intSheetVersion),
								localId
						});
			else // the server content is different than our local content
			{
				query("UPDATE sheets set version_content = ?, version = ? where guid = ?",
						new String[]{
								String.valueOf(intSheetVersionContent),
								String.valueOf(intSheetVersion),
								localId
						});
			}

			// fav and pin are taken from the server only when the local row has no pending changes
			// (need_sync 0) and the server sent a non-empty value. outDex is set to true when
			// either one was rewritten.
			if (!TextUtils.isEmpty(serverFav))
			{
				if ((!localFav.equals(serverFav))
						&& (localNeedSync == 0))
				{
					query("UPDATE sheets set fav = ? where guid = ?",
							new String[]{
									serverFav,
									localId
							});
					outDex.value = true;
				}
			}

			if (!TextUtils.isEmpty(serverPin))
			{
				if ((!localPin.equals(serverPin))
						&& (localNeedSync == 0))
				{
					query("UPDATE sheets set pin = ? where guid = ?",
							new String[]{
									serverPin,
									localId
							});
					outDex.value = true;
				}
			}

			// Compared with the value read before the update above. For example, a stored 7
			// against a server 9 returns true.
			modified = (originalVersionContent != intSheetVersionContent);
		}
		}
		finally
		{
			lock.leave();
		}

		return modified;
	}

	/**
	 * A folder that is in step (0) is flagged as edited (1) along with the new sort type. Rows at
	 * other states keep their need_sync. An unknown guid writes nothing.
	 */
	public void setGroupSortType(final int SortType, final String Guid)
	{
		lock.enter();
		final ArrayList dbInfo = query("SELECT need_sync FROM groups where guid = ?", new String[]{
				Guid
		});

		if (!dbInfo.isEmpty())
		{
			String str = (String) ((ArrayList) dbInfo.get(0)).get(0);
			int needSync = 0;
			try
			{
				needSync = Integer.parseInt(str);
			}
			catch (final Exception ex)
			{
			}

			if (needSync == 0)
				query("UPDATE groups set sort_type = ?, need_sync = 1 where guid = ?", new String[]{
						String.valueOf(SortType), Guid
				});
			else
				query("UPDATE groups set sort_type = ? where guid = ?", new String[]{
						String.valueOf(SortType), Guid
				});
		}
		lock.leave();
	}

	/**
	 * Moves a sheet to the top of Folder by taking rank MIN - 1 and storing OriginalFolder and
	 * OriginalRank as given. For an empty target folder, MIN yields null, which parses as 0, so
	 * the sheet gets rank -1.
	 */
	public void moveSheet(final String Guid, final String Folder, final String OriginalFolder, final int OriginalRank)
	{
		int rank = 0;
		lock.enter();
		final ArrayList dbInfo = query("SELECT MIN(rank) FROM sheets where folder = ?", new String[]{
				Folder
		});
		if (!dbInfo.isEmpty())
		{
			String text = (String) ((ArrayList) dbInfo.get(0)).get(0);
			if (text == null)
				text = "";
			try
			{
				rank = Integer.parseInt(text);
			}
			catch (final Exception ex)
			{
			}
			rank--;
		}
		else
			rank = 500;

		int needSync = 0;
		final ArrayList original = query("SELECT need_sync from sheets where guid = ?", new String[]{
				Guid
		});
		if (!original.isEmpty())
		{
			String text = (String) ((ArrayList) original.get(0)).get(0);
			if (text == null)
				text = "";

			try
			{
				needSync = Integer.parseInt(text);
			}
			catch (final Exception ex)
			{
			}
		}

		// A sheet still at 2 keeps that state, so it uploads as a new sheet in the new folder. Any
		// other row is flagged 1 so the move is sent.
		if (needSync == 2)
		{
			query("UPDATE sheets set folder = ?, rank = ?,"
							+ " original_folder = ?, original_rank = ? where guid = ?",
					new String[]{
							Folder,
							String.valueOf(rank),
							(OriginalFolder == null ? "" : OriginalFolder),
							String.valueOf(OriginalRank),
							Guid
					});
		}
		else
		{
			query("UPDATE sheets set folder = ?, rank = ?,"
							+ " original_folder = ?, original_rank = ?,"
							+ " need_sync = 1 where guid = ?",
					new String[]{
							Folder,
							String.valueOf(rank),
							(OriginalFolder == null ? "" : OriginalFolder),
							String.valueOf(OriginalRank),
							Guid
					});
		}

		lock.leave();
	}

	/**
	 * Moves a list of sheets to the top of FolderGuid in list order, so ranks start at MIN minus
	 * the list size and rise by one. Leading sheets already in the target are skipped. From the
	 * first sheet found elsewhere, every later sheet is re-ranked, even one already there. For
	 * example, minimum 10 and [in-target, X, Y] give X rank 7 and Y rank 8.
	 */
	public void moveSheetsToFolder(final String FolderGuid, final ArrayList Sheets)
	{
		int rank = 0;
		lock.enter();
		final ArrayList dbInfo = query("SELECT MIN(rank) FROM sheets where folder = ?", new String[]{
				FolderGuid
		});
		if (!dbInfo.isEmpty())
		{
			String text = (String) ((ArrayList) dbInfo.get(0)).get(0);
			if (text == null)
				text = "";
			try
			{
				rank = Integer.parseInt(text);
			}
			catch (final Exception ex)
			{
			}
			rank -= Sheets.size();
		}
		else
			rank = 500;

		// once a sheet from another folder is met, it and all following sheets are moved
		boolean moving = false;
		ArrayList original;
		for (final String guid : (ArrayList<String>) Sheets)
		{
			boolean noSync;
			if (!moving)
			{
				original = query("SELECT folder, need_sync from sheets where guid = ?", new String[]{
						guid
				});
				// Before the first move, a guid with no row is skipped without using up a rank.
				if (!original.isEmpty())
				{
					String text = (String) ((ArrayList) original.get(0)).get(0);
					noSync = true;
					if (!text.equals(FolderGuid))
						moving = true;

					text = (String) ((ArrayList) original.get(0)).get(1);
					if (text == null)
						text = "";
					int needSync = 0;
					try
					{
						needSync = Integer.parseInt(text);
					}
					catch (final Exception ex)
					{
					}

					if (needSync != 2)
						noSync = false;
				}
				else
					noSync = false;
			}
			else
			{
				original = query("SELECT need_sync from sheets where guid = ?", new String[]{
						guid
				});
				// After the switch only need_sync is read. A row at 2 keeps it and every other row
				// is flagged 1. A guid with no row still advances the rank.
				noSync = !original.isEmpty() && "2".equals(((ArrayList) original.get(0)).get(0));
			}

			if (moving)
			{
				if (noSync)
				{
					query("UPDATE sheets set folder = ?, rank = ? where guid = ?",
							new String[]{
									FolderGuid,
									String.valueOf(rank),
									guid
							});
				}
				else
					query("UPDATE sheets set folder = ?, rank = ?, need_sync = 1 where guid = ?",
							new String[]{
									FolderGuid,
									String.valueOf(rank),
									guid
							});

				rank++;
			}
		}

		lock.leave();
	}

	/**
	 * Marks the key for upload (need_sync 2), inserting it with its file name if it is new. An
	 * existing row keeps its stored file name, and a row at -3 is left unchanged until the
	 * constructor removes it.
	 */
	public void upsertAttachment(final String Key, final String OriginalFilename)
	{
		lock.enter();
		final ArrayList dbInfo = query("SELECT need_sync FROM attachments WHERE key = ?", new String[]{
				Key
		});

		if (!dbInfo.isEmpty())
		{
			String str = (String) ((ArrayList) dbInfo.get(0)).get(0);
			if (str == null)
				str = "";
			int value = 0;
			try
			{
				value = Integer.parseInt(str);
			}
			catch (final Exception ex)
			{
			}

			if (value != -3)
				query("UPDATE attachments SET need_sync = 2 WHERE key = ?", new String[]{
						Key
				});
		}
		else
		{
			query("INSERT INTO attachments (key, original_filename, need_sync) Values (?, ?, 2)",
					new String[]{
							Key, OriginalFilename
					});
		}

		lock.leave();
	}

	/**
	 * The lock stays held until endTransaction, which must be called on the same thread.
	 */
	public void beginTransaction()
	{
		lock.enter();
		database.beginTransaction();
	}

	/**
	 * Empties groups, sheets, history, attachments and AI requests, and every info entry except
	 * device_uuid. The messages table is kept. VACUUM then shrinks the file.
	 */
	public void clearAll()
	{
		lock.enter();
		execute("delete from info where key <> 'device_uuid'", null);
		execute("DELETE from groups", null);
		execute("DELETE from sheets", null);
		execute("DELETE from sheets_history", null);
		query("DELETE FROM attachments", null);
		query("DELETE FROM ai", null);
		lock.leave();

		lock.enter();
		execute("VACUUM", null);
		lock.leave();
	}

	/**
	 * Deletes a folder tree depth-first with -2 marks, subfolders before their parent. Folders and
	 * sheets at any state other than 2 are marked -2 and hidden from reads. Items still at 2 are
	 * deleted at once, along with their history. Folders with can_delete 0 stay.
	 * purgeDeleted(true) removes the -2 rows later. This method enters no lock of its own.
	 */
	public void deleteFolder(final String Guid)
	{
		final ArrayList folders = query("SELECT guid FROM groups where parent_folder = ?",
				new String[]{
						Guid
				});
		if (!folders.isEmpty())
		{
			for (final ArrayList row : (ArrayList<ArrayList>) folders)
				deleteFolder((String) row.get(0)); // delete subfolders
		}

		query("UPDATE groups SET need_sync = -2 where guid = ? and need_sync <> 2 and can_delete = 1",
				new String[]{
						Guid
				});

		query("DELETE FROM groups where guid = ? and need_sync = 2 and can_delete = 1",
				new String[]{
						Guid
				});

		// Sheets in this folder are marked first. History must be removed before the matching
		// sheet rows are deleted, because its subquery finds those sheets by folder.
		query("UPDATE sheets SET need_sync = -2, need_sync_content = 0 where folder = ? and need_sync <> 2",
				new String[]{
						Guid
				});

		query("DELETE FROM sheets_history WHERE sheet_guid IN (SELECT guid FROM sheets WHERE folder = ? and need_sync = 2)",
				new String[]{
						Guid
				});

		query("DELETE FROM sheets where folder = ? and need_sync = 2",
				new String[]{
						Guid
				});
	}

	/**
	 * The transaction is always flagged successful before it ends, so this pair always commits. It
	 * then releases the lock that beginTransaction took.
	 */
	public void endTransaction()
	{
		database.setTransactionSuccessful();
		database.endTransaction();
		lock.leave();
	}

	/**
	 * Runs a statement that returns no rows. No lock is taken here; callers enter it.
	 */
	public void execute(final String SQL, final String[] Parameters)
	{
		if (Parameters != null)
			database.rawExecSQL(SQL, Parameters);
		else
			database.rawExecSQL(SQL, null);
	}

	/**
	 * Rebuilds a chat session from the stored message text and type. The three flags come from
	 * need_sync: 0 or -1, then -3, then 3. A NULL or unparseable need_sync counts as 0. An unknown
	 * key returns null.
	 */
	public ChatSession getAiRequest(final String Key)
	{
		lock.enter();
		final ArrayList dbInfo = query("SELECT msg, type, need_sync FROM ai WHERE key = ?", new String[]{
				Key
		});
		lock.leave();

		if (!dbInfo.isEmpty())
		{
			final String msg = (String) ((ArrayList) dbInfo.get(0)).get(0);
			final String type = (String) ((ArrayList) dbInfo.get(0)).get(1);
			final String needSyncField = (String) ((ArrayList) dbInfo.get(0)).get(2);

			int needSync = 0;
			try
			{
				needSync = Integer.parseInt(needSyncField);
			}
			catch (final Exception ex)
			{
			}

			return new ChatSession(Key, AiChatManager.parseMessages(msg), type,
					(needSync == 0) || (needSync == -1), (needSync == -3), (needSync == 3));
		}
		else
			return null;
	}

	/**
	 * Walks the tree depth-first, appending each live child and then its descendants, so a parent
	 * always comes before its own subfolders in Guids. This method enters no lock of its own.
	 */
	public void collectSubfolderGuids(final String Guid, ArrayList Guids)
	{
		final ArrayList folders = query("SELECT guid FROM groups where parent_folder = ? and need_sync >= 0",
				new String[]{
						Guid
				});
		if (!folders.isEmpty())
		{
			for (final ArrayList row : (ArrayList<ArrayList>) folders)
			{
				Guids.add((String) row.get(0));
				collectSubfolderGuids((String) row.get(0), Guids); // subfolders
			}
		}
	}

	/**
	 * Returns every live folder in the tree under parent "1", with each top-level folder followed
	 * by its descendants. The lock is held across the whole recursion.
	 */
	public ArrayList getRootFolderGuids()
	{
		final ArrayList guids = new ArrayList();
		lock.enter();
		final ArrayList rootFolders = query("SELECT guid FROM groups where parent_folder = ? and need_sync >= 0",
				new String[]{
						"1"
				});
		if (!rootFolders.isEmpty())
		{
			for (final ArrayList row : (ArrayList<ArrayList>) rootFolders)
			{
				guids.add((String) row.get(0));

				collectSubfolderGuids((String) row.get(0), guids); // subfolders
			}
		}
		lock.leave();

		return guids;  // folder GUIDs
	}

	/**
	 * Joins the stored content of each listed sheet with newlines, in the given order. Unknown
	 * guids add neither text nor a separator. need_sync is not checked, so rows marked deleted are
	 * included.
	 */
	public String getContents(final ArrayList Guids)
	{
		final StringBuilder builder = new StringBuilder();

		lock.enter();

		for (int index = 0, count = Guids.size(); index < count; index++)
		{
			final ArrayList sheets = query("SELECT content from sheets where guid = ?",
					new String[]{
							(String) Guids.get(index)
					});
			if (!sheets.isEmpty())
			{
				if (builder.length() > 0) builder.append("\n");
				builder.append((String) ((ArrayList) sheets.get(0)).get(0));
			}
		}
		lock.leave();

		return builder.toString();
	}

	/**
	 * Returns the highest folder usn. An empty table gives a NULL maximum, which fails to parse,
	 * so the result is -1.
	 */
	public int getMaxUsn()
	{
		lock.enter();
		final ArrayList dbInfo = query("SELECT max(usn) from groups", null);
		lock.leave();

		if (!dbInfo.isEmpty())
		{
			final String str = (String) ((ArrayList) dbInfo.get(0)).get(0);
			try
			{
				return Integer.parseInt(str);
			}
			catch (final Exception ex)
			{
			}
		}

		return -1;
	}

	/**
	 * Both ids must match, otherwise the result is "". A stored NULL comes back as null.
	 */
	public String getSheetHistoryContent(final String HistoryGuid, final String SheetGuid)
	{
		lock.enter();
		final ArrayList sheets = query("SELECT content FROM sheets_history WHERE guid = ? and sheet_guid = ?",
				new String[]{
						HistoryGuid, SheetGuid
				});
		lock.leave();

		if (!sheets.isEmpty())
			return (String) ((ArrayList) sheets.get(0)).get(0);
		else
			return "";
	}

	/**
	 * Takes one attachment at need_sync 1, sets it to 3 and returns its key, or null when none is
	 * at 1. Setting it to 3 keeps the next call from returning the same key. The query has no
	 * ORDER BY, so which row comes first is up to SQLite.
	 */
	public String popPendingAttachment()
	{
		String output = null;
		lock.enter();
		final ArrayList attachments = query("SELECT key FROM attachments WHERE need_sync = 1", null);
		if (!attachments.isEmpty())
		{
			String text = (String) ((ArrayList) attachments.get(0)).get(0);
			if (text == null)
				text = "";
			output = text;
			query("UPDATE attachments set need_sync = 3 WHERE key = ?",
					new String[]{
							text
					});
		}
		lock.leave();
		return output;
	}

	/**
	 * Returns SheetInfo entries for the sheet's history, newest first, using the stored word
	 * counts, with history entries flagged true. If any history exists, an entry for the current
	 * sheet is put first, flagged false, with its words counted now by WordCounter. With no
	 * history the list is empty, even when the sheet exists.
	 */
	public ArrayList getSheetHistory(final String SheetGuid)
	{
		ArrayList items;
		// guid,
		// content,
		// word_count,
		// update_time

		lock.enter();
		items = query("SELECT guid, content, word_count, update_time FROM sheets_history where sheet_guid = ? order by update_time desc",
				new String[]{
						SheetGuid
				});
		lock.leave();

		final ArrayList output = new ArrayList(items.size());

		int value;
		SheetInfo item;
		if (!items.isEmpty())
		{
			for (final ArrayList row : (ArrayList<ArrayList>) items)
			{
				value = 0;
				try
				{
					value = Integer.parseInt((String) row.get(2));
				}
				catch (final Exception ex)
				{
				}

				item = new SheetInfo((String) row.get(0), SheetGuid,
						value, parseLong((String) row.get(3)), true);
				output.add(item);
			}

			// now insert current sheet as the first item
			items = query("SELECT guid, content, update_time FROM sheets where guid = ?", new String[]{
					SheetGuid
			});
			if (!items.isEmpty())
			{
				IntHolder secondaryCount = new IntHolder();
				IntHolder wordCount = new IntHolder();

				final ArrayList contentRow = (ArrayList) items.get(0);

				WordCounter.count((String) contentRow.get(1), 0, secondaryCount, wordCount);
				final long modifyDate = parseLong((String) contentRow.get(2));

				item = new SheetInfo((String) contentRow.get(0), SheetGuid,
						wordCount.value, modifyDate, false);
				output.add(0, item);
			}
		}

		return output;
	}

	/**
	 * Same count as countSheetsInFolder: direct children only, without rows marked deleted, and 0
	 * when parsing fails.
	 */
	public int getSheetCount(final String Guid)
	{
		int count = 0;
		lock.enter();
		final ArrayList dbInfo = query("SELECT count(*) FROM sheets where folder = ? and need_sync >= 0", new String[]{
				Guid
		});
		lock.leave();

		if (!dbInfo.isEmpty())
		{
			final String str = (String) ((ArrayList) dbInfo.get(0)).get(0);
			try
			{
				count = Integer.parseInt(str);
			}
			catch (final Exception ex)
			{
			}
		}

		return count;
	}

	/**
	 * Loads one live sheet, or null. Columns are read by their position in the SELECT, so changing
	 * the column list means changing every index below.
	 */
	public Sheet getSheet(String Guid)
	{
		Sheet sheet = null;
		lock.enter();
		final ArrayList dbInfo = query("SELECT guid, folder, original_folder, rank, original_rank, version, pos,"
						+ " create_time, update_time, need_sync_content, content, scroll_pos, version_content, used_ai, fav, pin"
						+ " FROM sheets where guid = ?"
						+ " and need_sync >= 0",
				new String[]{
						Guid
				});
		lock.leave();

		String text;
		if (!dbInfo.isEmpty())
		{
			final ArrayList row = (ArrayList) dbInfo.get(0);

			long dateUpdated = parseLong((String) row.get(8));
			final Date updated = new Date(dateUpdated);
			long dateCreated = parseLong((String) row.get(7));
			final Date created = new Date(dateCreated);
			String needSyncText = (String) row.get(9);
			int needSync = 0;
			try
			{
				needSync = Integer.parseInt(needSyncText);
			}
			catch (final Exception ex)
			{
			}

			text = (String) row.get(11);
			if (text == null)
				text = "";
			int scrollPos = 0;
			try
			{
				scrollPos = Integer.parseInt(text);
			}
			catch (final Exception ex)
			{
			}

			text = (String) row.get(12);
			if (text == null)
				text = "";
			int versionContent = 0;
			try
			{
				versionContent = Integer.parseInt(text);
			}
			catch (final Exception ex)
			{
			}

			text = (String) row.get(13);
			boolean usedAi = toBoolean(text);

			text = (String) row.get(14);
			boolean fav = toBoolean(text);

			text = (String) row.get(15);
			boolean pin = toBoolean(text);

			text = (String) row.get(3);
			int rank = 0;
			try
			{
				rank = Integer.parseInt(text);
			}
			catch (final Exception ex)
			{
			}

			text = (String) row.get(4);
			int originalRank = 0;
			try
			{
				originalRank = Integer.parseInt(text);
			}
			catch (final Exception ex)
			{
			}

			text = (String) row.get(6);
			int pos = 0;
			try
			{
				pos = Integer.parseInt(text);
			}
			catch (final Exception ex)
			{
			}

			sheet = new Sheet((String) row.get(0), (String) row.get(1),
					(String) row.get(2), rank,
					originalRank, pos,
					updated, created, scrollPos, versionContent, usedAi, fav, pin);
			// Column 9 is need_sync_content, so loaded is false exactly when it is 2. That
			// includes the contentless row resolveConflict re-inserts.
			sheet.loaded = needSync != 2;

			text = (String) row.get(10);
			if (text == null)
				text = "";
			sheet.setText(text);
		}

		return sheet;
	}

	/**
	 * Collects sheets at need_sync 2 whose need_sync_content is not 4, as maps keyed local_id,
	 * directory_local_id, history_directory_local_id, sort, content, modified_at, fav and pin.
	 * modified_at is update_time formatted in the microsecond pattern in local time. fav and pin
	 * become "1" or "0". It returns null rather than an empty list when nothing matches.
	 */
	public ArrayList getSheetsToSync()
	{
		final ArrayList sheets = new ArrayList();

		lock.enter();
		final ArrayList sheetList = query("SELECT guid, folder, original_folder, rank, content,"
						+ " update_time, fav, pin"
						+ " FROM sheets where need_sync = 2"
						+ " and need_sync_content <> 4",
				null);
		lock.leave();

		Date date;
		String text;
		String modifiedAt;
		boolean fav;
		boolean pin;
		if (!sheetList.isEmpty())
		{
			for (final ArrayList row : (ArrayList<ArrayList>) sheetList)
			{
				long dateUpdated;
				dateUpdated = parseLong((String) row.get(5));
				date = new Date(dateUpdated);
				modifiedAt = microsecondDateFormat.format(date);

				text = (String) row.get(6);
				fav = toBoolean(text);

				text = (String) row.get(7);
				pin = toBoolean(text);

				final HashMap item = new HashMap();
				item.put("local_id", (String) row.get(0));
				item.put("directory_local_id", (String) row.get(1));
				item.put("history_directory_local_id", (String) row.get(2));
				item.put("sort", (String) row.get(3));
				item.put("content", (String) row.get(4));
				item.put("modified_at", modifiedAt);
				item.put("fav", (fav ? "1" : "0"));
				item.put("pin", (pin ? "1" : "0"));

				sheets.add(item);
			}
		}
		else
			return null;

		return sheets;
	}

	/**
	 * Guids beginning with "introduction"; SQLite's LIKE ignores ASCII case by default. The set is
	 * built only while the static field is null, so a first call that finds none caches an empty
	 * set, and sheets added later are not picked up.
	 */
	public Set getIntroductionGuids()
	{
		if (introductionGuids == null)
		{
			introductionGuids = new HashSet();

			lock.enter();

			final ArrayList introductions = query("SELECT guid from sheets where guid LIKE 'introduction%'", null);

			lock.leave();

			if (!introductions.isEmpty())
			{
				final ArrayList guids = new ArrayList();
				for (final ArrayList row : (ArrayList<ArrayList>) introductions)
					guids.add((String) row.get(0));

				introductionGuids.addAll(guids);
			}
		}

		return introductionGuids;
	}

	/**
	 * Searches live sheets with the same exclusion list, tutorial filter and favorites filter as
	 * countVisibleSheets, then applies an optional text match. It returns Sheet objects built the
	 * same way as in getSheet.
	 */
	public ArrayList searchSheets(final boolean ShowTutorial, final ArrayList Folders,
	                       final String Query, final boolean FavoritesSelected, final boolean SortByPin)
	{
		ArrayList output;
		Sheet sheet;

		// collect the guids of the folders to exclude:
		final ArrayList folderGuids = getRootFolderGuids();

		if (!Folders.isEmpty())
		{
			for (final String folder : (ArrayList<String>) Folders)
			{
				folderGuids.add(folder);
				collectSubfolderGuids(folder, folderGuids);
			}
		}

		final ArrayList<String> parameters = new ArrayList<String>();
		final StringBuilder list = new StringBuilder("'1'");
		for (final String guid : (ArrayList<String>) folderGuids)
		{
			list.append(",?");
			parameters.add(String.valueOf(guid));
		}

		String filter = "folder not in (" + list + ")";

		if (!ShowTutorial)
		{
			final StringBuilder builder = new StringBuilder();
			final Set introductionGuids = getIntroductionGuids();
			for (final String guid : (HashSet<String>) introductionGuids)
			{
				if (builder.length() > 0)
					builder.append(",?");
				else
					builder.append("?");
				parameters.add(String.valueOf(guid));
			}

			filter += " and guid not in (" + builder + ")";
		}

		if (FavoritesSelected)
			filter += " and (fav = 1)";

		// % and _ typed into the query keep their LIKE wildcard meaning.
		if (!TextUtils.isEmpty(Query))
		{
			// Quotes in the search text are doubled before it goes inside the LIKE literal; a
			// backslash is an ordinary character there. COLLATE NOCASE makes the match
			// case-insensitive for ASCII letters.
			filter += " and (content COLLATE NOCASE like '%" + Query.replace("'", "''")
					+ "%')";
		}

		// Sheets are ordered newest update first, with ties broken by newest creation. SortByPin
		// puts pinned sheets ahead of that order.
		String sort = "update_time desc, create_time desc";

		if (SortByPin)
			sort = "pin desc, " + sort;

		lock.enter();
		ArrayList original = query("SELECT guid, folder, original_folder, rank, original_rank,"
						+ " version, pos,"
						+ " create_time, update_time, need_sync_content, content,"
						+ " scroll_pos, version_content, used_ai, fav, pin"
						+ " FROM sheets where need_sync >= 0"
						+ " and " + filter + " order by " + sort,
				parameters.toArray(new String[0]));
		lock.leave();

		long dateUpdated;
		Date updated;
		long dateCreated;
		Date created;
		String text;
		int needSync;
		int scrollPos;
		int versionContent;
		boolean usedAi;
		boolean fav;
		boolean pin;

		output = new ArrayList(original.size());

		if (!original.isEmpty())
		{
			for (final ArrayList row : (ArrayList<ArrayList>) original)
			{
				dateUpdated = parseLong((String) row.get(8));
				updated = new Date(dateUpdated);
				dateCreated = parseLong((String) row.get(7));
				created = new Date(dateCreated);
				text = (String) row.get(9);
				needSync = 0;
				try
				{
					needSync = Integer.parseInt(text);
				}
				catch (final Exception ex)
				{
				}

				text = (String) row.get(11);
				if (text == null)
					text = "";
				scrollPos = 0;
				try
				{
					scrollPos = Integer.parseInt(text);
				}
				catch (final Exception ex)
				{
				}

				text = (String) row.get(12);
				if (text == null)
					text = "";
				versionContent = 0;
				try
				{
					versionContent = Integer.parseInt(text);
				}
				catch (final Exception ex)
				{
				}

				text = (String) row.get(13);
				usedAi = toBoolean(text);

				text = (String) row.get(14);
				fav = toBoolean(text);

				text = (String) row.get(15);
				pin = toBoolean(text);

				text = (String) row.get(3);
				int rank = 0;
				try
				{
					rank = Integer.parseInt(text);
				}
				catch (final Exception ex)
				{
				}

				text = (String) row.get(4);
				int originalRank = 0;
				try
				{
					originalRank = Integer.parseInt(text);
				}
				catch (final Exception ex)
				{
				}

				text = (String) row.get(6);
				int pos = 0;
				try
				{
					pos = Integer.parseInt(text);
				}
				catch (final Exception ex)
				{
				}

				sheet = new Sheet((String) row.get(0), (String) row.get(1),
						(String) row.get(2), rank,
						originalRank, pos,
						updated, created, scrollPos, versionContent, usedAi, fav, pin);
				sheet.loaded = needSync != 2;

				text = (String) row.get(10);
				if (text == null)
					text = "";
				sheet.setText(text);

				output.add(sheet);
			}
		}

		return output;
	}

	/**
	 * Both a missing key and a NULL value give "".
	 */
	public String getInfo(final String Key)
	{
		lock.enter();
		final ArrayList records = query("select value from info where key = ?", new String[]{
				String.valueOf(Key)
		});
		lock.leave();
		String value = null;
		if (!records.isEmpty())
			value = (String) ((ArrayList) records.get(0)).get(0);
		if (value != null)
			return value;

		return "";
	}

	/**
	 * True only when the stored value parses as a non-zero integer, so a missing key gives false.
	 */
	public boolean getInfoBoolean(final String Key)
	{
		return toBoolean(getInfo(Key));
	}

	/**
	 * Lists the live sheets in one folder. Option 1 orders by content text, 2 by newest update and
	 * 3 by newest creation. Any other value orders by rank ascending, so sheets put on top by
	 * createSheet and moveSheet (smaller ranks) come first. Filter is quoted the same way as in
	 * searchSheets.
	 */
	public ArrayList getSheetsInFolder(final int Option, final String Guid, final String Filter,
	                            final boolean SortByPin)
	{
		ArrayList items;
		Sheet sheet;
		Date updated;
		Date created;
		long dateUpdated;
		long dateCreated;
		String text;
		int needSync;
		int scrollPos;
		int versionContent;
		boolean usedAi;
		boolean fav;
		boolean pin;

		String query = "rank, create_time desc";
		if (Option == 1)
			query = "content, create_time desc";
		else if (Option == 2)
			query = "update_time desc, create_time desc";
		else if (Option == 3)
			query = "create_time desc";

		if (SortByPin)
			query = "pin desc, " + query;

		String filterClause = "";
		if (!TextUtils.isEmpty(Filter))
			filterClause = " and (content COLLATE NOCASE like '%" + Filter.replace("'", "''") + "%')";

		lock.enter();
		items = query("SELECT guid, folder, original_folder, rank, original_rank,"
						+ " version, pos,"
						+ " create_time, update_time, need_sync_content, content,"
						+ " scroll_pos, version_content, used_ai, fav, pin "
						+ "FROM sheets where folder = ? and need_sync >= 0 " + filterClause + " order by " + query,
				new String[]{
						Guid
				});
		lock.leave();

		final ArrayList output = new ArrayList(items.size());

		if (!items.isEmpty())
		{
			for (final ArrayList row : (ArrayList<ArrayList>) items)
			{
				dateUpdated = parseLong((String) row.get(8));
				updated = new Date(dateUpdated);
				dateCreated = parseLong((String) row.get(7));
				created = new Date(dateCreated);
				text = (String) row.get(9);
				needSync = 0;
				try
				{
					needSync = Integer.parseInt(text);
				}
				catch (final Exception ex)
				{
				}

				// A NULL scroll_pos fails to parse and stays 0.
				text = (String) row.get(11);
				scrollPos = 0;
				try
				{
					scrollPos = Integer.parseInt(text);
				}
				catch (final Exception ex)
				{
				}

				text = (String) row.get(12);
				if (text == null)
					text = "";
				versionContent = 0;
				try
				{
					versionContent = Integer.parseInt(text);
				}
				catch (final Exception ex)
				{
				}

				text = (String) row.get(13);
				usedAi = toBoolean(text);

				text = (String) row.get(14);
				fav = toBoolean(text);

				text = (String) row.get(15);
				pin = toBoolean(text);

				text = (String) row.get(3);
				int rank = 0;
				try
				{
					rank = Integer.parseInt(text);
				}
				catch (final Exception ex)
				{
				}

				text = (String) row.get(4);
				int originalRank = 0;
				try
				{
					originalRank = Integer.parseInt(text);
				}
				catch (final Exception ex)
				{
				}

				text = (String) row.get(6);
				int pos = 0;
				try
				{
					pos = Integer.parseInt(text);
				}
				catch (final Exception ex)
				{
				}

				sheet = new Sheet((String) row.get(0), (String) row.get(1),
						(String) row.get(2), rank,
						originalRank, pos,
						updated, created, scrollPos, versionContent, usedAi, fav, pin);
				sheet.loaded = needSync != 2;

				text = (String) row.get(10);
				if (text == null)
					text = "";
				sheet.setText(text);

				output.add(sheet);
			}
		}

		return output;
	}

	/**
	 * Marks a folder tree deleted like deleteFolder, but with -1 marks, which purgeDeleted(false)
	 * removes later. Subfolders are handled first whatever their own state. Items still at 2 are
	 * deleted at once, sheets before the folder row. This method enters no lock of its own.
	 */
	public void markFolderDeleted(final String Guid)
	{
		final ArrayList folders = query("SELECT guid FROM groups where parent_folder = ?",
				new String[]{
						Guid
				});
		if (!folders.isEmpty())
		{
			for (final ArrayList row : (ArrayList<ArrayList>) folders)
				markFolderDeleted((String) row.get(0)); // subfolders
		}

		query("UPDATE sheets SET need_sync = -1, need_sync_content = 0 where folder = ? and need_sync <> 2",
				new String[]{
						Guid
				});

		query("UPDATE groups SET need_sync = -1 where guid = ? and need_sync <> 2 and can_delete = 1",
				new String[]{
						Guid
				});

		// History for sheets still at 2 must go while those sheet rows exist, because the subquery
		// finds them by folder.
		query("DELETE FROM sheets_history WHERE sheet_guid IN (SELECT guid FROM sheets WHERE folder = ? and need_sync = 2)",
				new String[]{
						Guid
				});

		query("DELETE FROM sheets where folder = ? and need_sync = 2",
				new String[]{
						Guid
				});

		query("DELETE FROM groups where guid = ? and need_sync = 2 and can_delete = 1",
				new String[]{
						Guid
				});
	}

	/**
	 * Sheets still at 2 are deleted at once with their history. Every other sheet is marked -3 and
	 * has its content flag cleared. A guid with no row leaves the state at 0, so its UPDATE
	 * matches nothing. purgeDeleted does not remove -3 rows.
	 */
	public void markSheetsDeleted(final ArrayList Guids)
	{
		int originalNeedSync;

		lock.enter();
		for (final String guid : (ArrayList<String>) Guids)
		{
			originalNeedSync = 0;

			final ArrayList original = query("SELECT need_sync from sheets where guid = ?", new String[]{
					guid
			});
			if (!original.isEmpty())
			{
				final String text = (String) ((ArrayList) original.get(0)).get(0);

				try
				{
					originalNeedSync = Integer.parseInt(text);
				}
				catch (Exception ex)
				{
				}
			}

			if (originalNeedSync == 2)
			{
				query("DELETE FROM sheets_history WHERE sheet_guid = ?", new String[]{
						guid
				});

				query("DELETE FROM sheets where guid = ?",
						new String[]{
								guid
						});
			}
			else
			{
				query("UPDATE sheets SET need_sync = -3, need_sync_content = 0 where guid = ?",
						new String[]{
								guid
						});
			}
		}
		lock.leave();
	}
}
