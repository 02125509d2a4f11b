/*
 * Creates SQLite tables and widens them to match entity metadata maps. A map holds id and idType
 * for the primary key and columns as name-to-type entries. It may also hold __associations__, a
 * list of table2, key2 and type entries naming columns to add to other tables. Columns are only
 * ever added, never dropped or retyped, and every statement opens and releases the database
 * through DatabaseManager in a finally block.
 */
package com.taldalin.hybrid.sync;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.taldalin.hybrid.orm.DatabaseManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 按服务器的实体元数据建表、补列
 */
public class SyncDBHelper {

    public static boolean hasTable(Context context, String table) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // The name is matched against sqlite_master as a bound parameter, and moveToFirst is true
        // when the table exists.
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?",
                new String[]{table})) {
            return c.moveToFirst();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    public static void createTable(Context context, String table, HashMap<String, Object> map) {
        String id = (String) map.get("id");
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(quote(table)).append(" (")
                .append(quote(id)).append(' ').append(sqlType(map.get("idType"))).append(" PRIMARY KEY");
        // The id column is skipped here because it was already written as the primary key.
        // Example: id code, idType int, columns code:int and name:string give CREATE TABLE "t"
        // ("code" INTEGER PRIMARY KEY, "name" TEXT).
        for (Map.Entry<String, Object> col : columns(map).entrySet()) {
            if (!col.getKey().equals(id)) {
                sql.append(", ").append(quote(col.getKey())).append(' ').append(sqlType(col.getValue()));
            }
        }
        exec(sql.append(')').toString());
    }

    public static void updateTable(Context context, String table, HashMap<String, Object> map) {
        Set<String> existing = columnNames(table);
        for (Map.Entry<String, Object> col : columns(map).entrySet()) {
            // Names are compared in lower case to match SQLite's case-insensitive column names, so
            // Name does not re-add name. The table must already exist: for a missing table the
            // name set is empty and ALTER TABLE fails.
            if (!existing.contains(col.getKey().toLowerCase())) {
                addColumn(table, col.getKey(), col.getValue());
            }
        }
    }

    public static void createOrUpdateLinkColumn(Context context, String table2, String key2, String type) {
        if (!columnNames(table2).contains(key2.toLowerCase())) {
            addColumn(table2, key2, type);
        }
    }

    @SuppressWarnings("unchecked")
    public static void createOrUpdateLinkColumn(Context context, HashMap<String, Object> map) {
        List<Object> associations = (List<Object>) map.get("__associations__");
        if (associations == null) {
            return;
        }
        for (Object item : associations) {
            Map<String, Object> pair = (Map<String, Object>) item;
            createOrUpdateLinkColumn(context, (String) pair.get("table2"), (String) pair.get("key2"),
                    String.valueOf(pair.get("type")));
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> columns(HashMap<String, Object> map) {
        return (Map<String, Object>) map.get("columns");
    }

    private static String sqlType(Object type) {
        // An absent type becomes the text null and so maps to TEXT, as does any type not listed
        // here.
        switch (String.valueOf(type).toLowerCase()) {
            case "int":
                return "INTEGER";
            case "double":
            case "number":
                return "REAL";
            default:
                return "TEXT";
        }
    }

    private static String quote(String name) {
        // Embedded quotes are doubled, so a"b becomes "a""b" and any name can be used as an
        // identifier.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private static Set<String> columnNames(String table) {
        Set<String> names = new HashSet<String>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + quote(table) + ")", null)) {
            int index = c.getColumnIndexOrThrow("name");
            while (c.moveToNext()) {
                names.add(c.getString(index).toLowerCase());
            }
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return names;
    }

    private static void addColumn(String table, String column, Object type) {
        exec("ALTER TABLE " + quote(table) + " ADD COLUMN " + quote(column) + " " + sqlType(type));
    }

    private static void exec(String sql) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            db.execSQL(sql);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }
}
