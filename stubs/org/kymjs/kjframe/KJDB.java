/* Stand-in for KJFrame's KJDB (org.kymjs.kjframe): one SQLite table per entity class, a column per field and an
   integer primary key `id` that save() sets on the object. Values always go in as parameters. */
package org.kymjs.kjframe;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class KJDB {

    private final SQLiteDatabase db;
    private final Set<Class<?>> madeTables = new HashSet<Class<?>>();

    private KJDB(SQLiteDatabase db) {
        this.db = db;
    }

    public static KJDB create(Context context, String folder, String dbName) {
        return new KJDB(SQLiteDatabase.openOrCreateDatabase(folder + "/" + dbName, null));
    }

    public void save(Object entity) {
        try {
            // The new row id is written back into the entity here; KJFrame's save leaves it unset,
            // and only its saveBindId sets it.
            long id = db.insertOrThrow(table(entity.getClass()), null, values(entity));
            Field idField = entity.getClass().getDeclaredField("id");
            idField.setAccessible(true);
            if (idField.getType() == long.class || idField.getType() == Long.class) {
                idField.set(entity, id);
            } else {
                idField.set(entity, (int) id);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public void update(Object entity) {
        try {
            Field idField = entity.getClass().getDeclaredField("id");
            idField.setAccessible(true);
            db.update(table(entity.getClass()), values(entity), "id = ?",
                    new String[]{String.valueOf(idField.get(entity))});
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public <T> List<T> findAll(Class<T> type) {
        List<T> list = new ArrayList<T>();
        Cursor cursor = db.query(table(type), null, null, null, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                T entity = type.newInstance();
                for (Field field : fields(type)) {
                    int i = cursor.getColumnIndex(field.getName());
                    if (i < 0 || cursor.isNull(i)) {
                        continue;
                    }
                    Class<?> t = field.getType();
                    if (t == String.class) field.set(entity, cursor.getString(i));
                    else if (t == int.class || t == Integer.class) field.set(entity, cursor.getInt(i));
                    else if (t == long.class || t == Long.class) field.set(entity, cursor.getLong(i));
                    else if (t == boolean.class || t == Boolean.class) field.set(entity, cursor.getInt(i) != 0);
                    else if (t == double.class || t == Double.class) field.set(entity, cursor.getDouble(i));
                    else if (t == float.class || t == Float.class) field.set(entity, cursor.getFloat(i));
                }
                list.add(entity);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return list;
    }

    /** The table name for a class; makes the table the first time. */
    private String table(Class<?> type) {
        String name = type.getName().replaceAll("\\W", "_");
        if (madeTables.add(type)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + name
                    + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : fields(type)) {
                if (!field.getName().equals("id")) {
                    sql.append(", ").append(field.getName()).append(' ').append(sqlType(field.getType()));
                }
            }
            db.execSQL(sql.append(')').toString());
        }
        return name;
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) return "TEXT";
        if (t == double.class || t == Double.class || t == float.class || t == Float.class) return "REAL";
        return "INTEGER";
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> list = new ArrayList<Field>();
        for (Field field : type.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                field.setAccessible(true);
                list.add(field);
            }
        }
        return list;
    }

    /**
     * Fields of other types, such as Date or short, are not stored here, and findAll leaves them
     * as constructed; KJFrame's KJDB stores these too.
     */
    private static ContentValues values(Object entity) throws IllegalAccessException {
        ContentValues values = new ContentValues();
        for (Field field : fields(entity.getClass())) {
            String name = field.getName();
            Object v = field.get(entity);
            if (name.equals("id")) continue;
            if (v == null) values.putNull(name);
            else if (v instanceof String) values.put(name, (String) v);
            else if (v instanceof Integer) values.put(name, (Integer) v);
            else if (v instanceof Long) values.put(name, (Long) v);
            else if (v instanceof Boolean) values.put(name, (Boolean) v);
            else if (v instanceof Double) values.put(name, (Double) v);
            else if (v instanceof Float) values.put(name, (Float) v);
        }
        return values;
    }
}
