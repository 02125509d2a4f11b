/*
 * Static cache of the server's entity metadata, parsed from JSON into nested HashMaps and
 * ArrayLists. str2Map replaces both the raw JSON text and the parsed map. saveMeta writes that
 * text to the app's files directory. getMeta reloads from that file only while the cache is empty,
 * so metadata parsed from the server outlives a restart once it has been saved.
 */
package com.taldalin.hybrid.orm;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器的实体元数据：实体名 → {tableName, id, idType, columns, __associations__}
 */
public class DBMeta {
    private static final String META_FILE = "dbmeta.json";
    /**
     * Starts as "{}", so saveMeta before any parse writes an empty object.
     */
    private static String metaJson = "{}";
    private static HashMap<String, HashMap<String, Object>> meta = new HashMap<String, HashMap<String, Object>>();

    public static HashMap<String, HashMap<String, Object>> str2Map(String json) throws JSONException {
        JSONObject jo = new JSONObject(json);
        HashMap<String, HashMap<String, Object>> map = new HashMap<String, HashMap<String, Object>>();
        Iterator<String> keys = jo.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Every top-level value has to be a JSON object, or getJSONObject throws
            // JSONException.
            map.put(key, toMap(jo.getJSONObject(key)));
        }
        // These are assigned only after the whole parse succeeds, so a failed parse leaves the
        // earlier metadata in place.
        metaJson = json;
        meta = map;
        return map;
    }

    public static void saveMeta(Context context) throws IOException {
        try (OutputStream os = new FileOutputStream(new File(context.getFilesDir(), META_FILE))) {
            os.write(metaJson.getBytes("UTF-8"));
        }
    }

    /**
     * 内存中为空时读取上次保存的元数据
     */
    public static HashMap<String, HashMap<String, Object>> getMeta(Context context) throws IOException, JSONException {
        File file = new File(context.getFilesDir(), META_FILE);
        // A saved "{}" leaves the map empty, so the file is read again on every call.
        if (meta.isEmpty() && file.exists()) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                // Reads the whole file in one buffer sized from its length.
                byte[] buf = new byte[(int) file.length()];
                in.readFully(buf);
                str2Map(new String(buf, "UTF-8"));
            }
        }
        return meta;
    }

    private static HashMap<String, Object> toMap(JSONObject jo) throws JSONException {
        HashMap<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = jo.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toJava(jo.get(key)));
        }
        return map;
    }

    /**
     * Example: {"a":[1,{"b":2}]} becomes a map with a → [1, {b → 2}]. Other values, including
     * JSONObject.NULL, are returned as they are.
     */
    private static Object toJava(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.get(i)));
            }
            return list;
        }
        return value;
    }
}
