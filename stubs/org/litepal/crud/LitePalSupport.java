/*
 * Stand-in for LitePal's LitePalSupport, which no registry here serves: save() writes the object's
 * fields as one row of its class's table, made on first use.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Has only save(), unlike LitePal's LitePalSupport, which also updates and deletes.
 */
public class LitePalSupport {

    public synchronized boolean save() {
        try {
            List<Field> fields = columns();
            String table = LitePal.tableName(getClass());
            SQLiteDatabase db = LitePal.getDatabase();
            StringBuilder create = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table
                    + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
            ContentValues values = new ContentValues();
            for (Field field : fields) {
                Class<?> type = field.getType();
                boolean number = type.isPrimitive() || Number.class.isAssignableFrom(type);
                create.append(", ").append(field.getName()).append(number ? " INTEGER" : " TEXT");
                Object value = field.get(this);
                values.put(field.getName(), value == null ? null : String.valueOf(value));
            }
            db.execSQL(create.append(")").toString());
            // The new row id isn't kept on the object, so saving it again inserts another row,
            // where LitePal updates the saved one.
            return db.insert(table, null, values) != -1;
        } catch (IllegalAccessException e) {
            return false;
        }
    }

    private List<Field> columns() {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = getClass(); c != LitePalSupport.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
