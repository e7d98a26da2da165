/*
 * Stand-in for LitePal (org.litepal), which no registry here serves: keeps LitePalSupport rows in one
 * SQLite database of the app, a table per model class.
 */
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;

public class LitePal {

    private static Context context;
    private static SQLiteDatabase database;

    public static synchronized void initialize(Context appContext) {
        context = appContext.getApplicationContext();
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /** The app's database, opened on first use. */
    public static synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            database = context.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null);
        }
        return database;
    }

    public static String tableName(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase();
    }

    /**
     * Deletes the rows of modelClass's table that match conditions[0], a where clause whose ?
     * placeholders take the rest of conditions. No conditions deletes every row.
     */
    public static synchronized int deleteAll(Class<?> modelClass, String... conditions) {
        String table = tableName(modelClass);
        if (!tableExists(table)) {
            return 0;
        }
        String where = conditions.length > 0 ? conditions[0] : null;
        String[] args = conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
        return getDatabase().delete(table, where, args);
    }

    static boolean tableExists(String table) {
        try (android.database.Cursor cursor = getDatabase().rawQuery(
                "SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{table})) {
            return cursor.moveToFirst();
        }
    }
}
