/*
 * run fetches the script text for an alias from LogicMapper and builds a fresh Rhino scope holding
 * data and every registered service. It then evaluates the script and converts its final value to
 * a JSONObject by way of JSON text. Each call enters and exits its own Rhino Context, so no scope
 * state carries over between runs. SqlService, registered as sql, lets scripts run aliased SQL on
 * DatabaseManager's shared database, converting JS arguments with toJava.
 */
package com.taldalin.hybrid.service;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.taldalin.hybrid.activity.HybridActivity;
import com.taldalin.hybrid.orm.DatabaseManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.json.JsonParser;

/**
 * 用Rhino（解释模式）执行业务逻辑脚本：data为参数，每个服务是同名的全局对象，
 * 脚本最后的值（JS对象）作为结果返回
 */
public class LogicService {
    private final HybridActivity activity;
    /**
     * Keeps insertion order; a later addService under an existing name, such as sql, replaces that
     * service for all later runs.
     */
    private final Map<String, Object> services = new LinkedHashMap<String, Object>();

    public LogicService(HybridActivity activity) {
        this.activity = activity;
        services.put("sql", new SqlService(activity));
    }

    public void addService(String name, Object service) {
        services.put(name, service);
    }

    public Object run(String logic, JSONObject params) throws Exception {
        String script = LogicMapper.getLogic(activity, logic);
        // The Context stays bound to the calling thread until Context.exit in the finally block.
        Context cx = Context.enter();
        try {
            // -1 makes Rhino interpret the script instead of compiling it to Java classes.
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(Context.VERSION_ES6);
            // Java方法返回的字符串、数字作为JS值使用
            cx.getWrapFactory().setJavaPrimitiveWrap(false);
            Scriptable scope = cx.initStandardObjects();
            // params goes through JSON text so the script sees plain JS objects and arrays, not
            // Java JSONObject wrappers.
            ScriptableObject.putProperty(scope, "data", new JsonParser(cx, scope).parseValue(params.toString()));
            for (Map.Entry<String, Object> service : services.entrySet()) {
                ScriptableObject.putProperty(scope, service.getKey(), Context.javaToJS(service.getValue(), scope));
            }
            Object result = cx.evaluateString(scope, script, logic, 1, null);
            // The final value is stringified and parsed again. A value whose JSON text is not an
            // object, such as an array, a number or undefined, makes the JSONObject constructor
            // throw.
            return new JSONObject(Context.toString(NativeJSON.stringify(cx, scope, result, null, null)));
        } finally {
            Context.exit();
        }
    }

    /**
     * 脚本中的sql服务：按别名执行SqlMapper中的SQL，values为参数数组
     */
    public static class SqlService {
        private final android.content.Context context;

        SqlService(android.content.Context context) {
            this.context = context;
        }

        /**
         * 查询，返回行的JSON数组文本
         */
        public String query(String alias, List<?> values) throws Exception {
            String sql = SqlMapper.getSql(context, alias);
            // Arguments are bound as text: JS 3 becomes "3", 2.5 becomes "2.5", true becomes "1",
            // and undefined becomes null.
            String[] args = new String[values.size()];
            for (int i = 0; i < args.length; i++) {
                Object value = toJava(values.get(i));
                args[i] = value == null ? null : value.toString();
            }
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            // Try-with-resources closes the cursor before the finally block releases the database.
            try (Cursor c = db.rawQuery(sql, args)) {
                JSONArray rows = new JSONArray();
                while (c.moveToNext()) {
                    JSONObject row = new JSONObject();
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        // Integer and float columns keep a JSON number type; every other non-null
                        // column is read with getString.
                        switch (c.getType(i)) {
                            case Cursor.FIELD_TYPE_NULL:
                                row.put(c.getColumnName(i), JSONObject.NULL);
                                break;
                            case Cursor.FIELD_TYPE_INTEGER:
                                row.put(c.getColumnName(i), c.getLong(i));
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                row.put(c.getColumnName(i), c.getDouble(i));
                                break;
                            default:
                                row.put(c.getColumnName(i), c.getString(i));
                        }
                    }
                    rows.put(row);
                }
                return rows.toString();
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        /**
         * 执行增删改，返回影响的行数
         */
        public int execute(String alias, List<?> values) throws Exception {
            String sql = SqlMapper.getSql(context, alias);
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            try (SQLiteStatement st = db.compileStatement(sql)) {
                // Placeholders are 1-based, so value i binds to position i + 1.
                for (int i = 0; i < values.size(); i++) {
                    Object value = toJava(values.get(i));
                    if (value == null) {
                        st.bindNull(i + 1);
                    } else if (value instanceof Long) {
                        st.bindLong(i + 1, (Long) value);
                    } else if (value instanceof Double) {
                        st.bindDouble(i + 1, (Double) value);
                    } else {
                        st.bindString(i + 1, value.toString());
                    }
                }
                return st.executeUpdateDelete();
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        /**
         * JS值转换：整数为Long，其他数为Double，布尔为1/0，undefined为null
         */
        private static Object toJava(Object value) {
            if (value == null || value == org.mozilla.javascript.Undefined.instance) {
                return null;
            }
            if (value instanceof Boolean) {
                return (Boolean) value ? 1L : 0L;
            }
            if (value instanceof Number) {
                double d = ((Number) value).doubleValue();
                // Whole finite numbers become Long: 3.0 gives 3, while 2.5, the infinities and NaN
                // stay Double. Beyond the long range the cast saturates, so 1e20 gives
                // Long.MAX_VALUE.
                return d == Math.rint(d) && !Double.isInfinite(d) ? (Object) (long) d : (Object) d;
            }
            // Strings and any other objects are passed on as their toString text.
            return value.toString();
        }
    }
}
