/*
 * Stand-in for SQLCipher's net.zetetic.database.DatabaseErrorHandler (see
 * net.zetetic.database.sqlcipher.SQLiteDatabase here: calls go on to android.database.sqlite so the
 * database runs under Robolectric; the password is accepted and not used for encryption).
 * Only the type is needed: callers pass null.
 */
package net.zetetic.database;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public interface DatabaseErrorHandler {
    void onCorruption(SQLiteDatabase dbObj);
}
