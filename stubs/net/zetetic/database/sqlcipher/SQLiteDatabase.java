/*
 * Stand-in for SQLCipher (net.zetetic:sqlcipher-android), not the library itself. SQLCipher's
 * native libsqlcipher cannot load on the host JVM, so this class hands every call on to
 * android.database.sqlite.SQLiteDatabase, which runs under Robolectric. The password (key)
 * argument is accepted and not used: the database file is NOT encrypted.
 * It holds only the members app.sync.SheetDatabase calls, with the library's names and signatures.
 */
package net.zetetic.database.sqlcipher;

import android.database.Cursor;
import android.database.SQLException;

import java.io.File;

import net.zetetic.database.DatabaseErrorHandler;

public final class SQLiteDatabase {
    /** Stand-in: callers pass null; no factory is used. */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase database;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Opens or creates the database file. password is not used (no encryption); factory,
     * errorHandler and databaseHook are accepted as the library takes them and not used.
     */
    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory,
            DatabaseErrorHandler errorHandler, SQLiteDatabaseHook databaseHook) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null));
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }

    /** Runs one statement; args may be null or empty when the statement has no parameters. */
    public void rawExecSQL(String sql, Object... args) throws SQLException {
        if (args == null || args.length == 0) {
            database.execSQL(sql);
        } else {
            database.execSQL(sql, args);
        }
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }
}
