/*
 * Queries the logevent table directly through LitePal's database, matching event with SQL LIKE.
 */
package com.velvefen.shopmanager;

import android.database.Cursor;

import org.litepal.LitePal;

/** Reads the log rows that the app saved through the LitePal stand-in. */
final class Logs {

    /**
     * Returns the number of matching rows; any RuntimeException, such as a missing table, gives 0.
     */
    static int count(String eventLike) {
        try (Cursor c = LitePal.getDatabase().rawQuery(
                "SELECT COUNT(*) FROM logevent WHERE event LIKE ?", new String[]{eventLike})) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } catch (RuntimeException noTableYet) {
            return 0;
        }
    }

    /**
     * Returns the column from the matching row with the highest id, or null; the column name goes
     * into the SQL text unescaped.
     */
    static String column(String column, String eventLike) {
        try (Cursor c = LitePal.getDatabase().rawQuery(
                "SELECT " + column + " FROM logevent WHERE event LIKE ? ORDER BY id DESC", new String[]{eventLike})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
