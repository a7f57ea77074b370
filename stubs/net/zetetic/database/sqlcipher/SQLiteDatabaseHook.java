/*
 * Stand-in for SQLCipher's net.zetetic.database.sqlcipher.SQLiteDatabaseHook (see SQLiteDatabase
 * here: calls go on to android.database.sqlite so the database runs under Robolectric; the password
 * is accepted and not used for encryption). Only the type is needed: callers pass null.
 */
package net.zetetic.database.sqlcipher;

public interface SQLiteDatabaseHook {
}
