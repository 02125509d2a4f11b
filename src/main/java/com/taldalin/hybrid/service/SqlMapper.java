/*
 * Resolves SQL aliases to files under the app files directory and returns their text. loadMap
 * parses sql.xml through readMap into a static map, and getSql loads that map on first use and
 * reads the aliased file through readText. PathMapper also uses readMap for its own mapping file.
 */
package com.taldalin.hybrid.service;

import android.content.Context;
import android.util.Xml;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * SQL别名映射：files/sql.xml 中 &lt;sql alias="x" path="sqls/x.sql"/&gt; → files目录下的文件
 */
public class SqlMapper {
    private static HashMap<String, File> map = new HashMap<String, File>();

    public static void loadMap(Context context) throws IOException, XmlPullParserException {
        map = readMap(context, "sql.xml");
    }

    /**
     * The map is loaded lazily while it is empty, so a missing or entry-less sql.xml is parsed
     * again on every call, and each lookup then fails in readText.
     */
    public static String getSql(Context context, String alias) throws IOException, XmlPullParserException {
        if (map.isEmpty()) {
            loadMap(context);
        }
        return readText(map, alias);
    }

    /**
     * 读取files目录下的映射文件：每个带alias和path属性的元素给出 别名 → 文件；文件不存在时为空映射
     */
    static HashMap<String, File> readMap(Context context, String xml) throws IOException, XmlPullParserException {
        HashMap<String, File> result = new HashMap<String, File>();
        File file = new File(context.getFilesDir(), xml);
        if (!file.exists()) {
            return result;
        }
        try (InputStream is = new FileInputStream(file)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "UTF-8");
            // Every start tag is checked, whatever its name, and a later element with the same
            // alias overwrites an earlier one.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String alias = parser.getAttributeValue(null, "alias");
                    String path = parser.getAttributeValue(null, "path");
                    if (alias != null && path != null) {
                        // Paths are taken relative to the files directory: alias q with path
                        // sqls/q.sql maps to <filesDir>/sqls/q.sql.
                        result.put(alias, new File(context.getFilesDir(), path));
                    }
                }
            }
        }
        return result;
    }

    /**
     * 别名对应文件的内容；未知别名抛出异常
     */
    static String readText(HashMap<String, File> map, String alias) throws IOException {
        File file = map.get(alias);
        if (file == null) {
            throw new IOException("未找到" + alias);
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // The buffer is sized from the file length and filled by readFully, which throws
            // EOFException if the file turns out shorter. A missing file fails earlier with
            // FileNotFoundException.
            byte[] buf = new byte[(int) file.length()];
            in.readFully(buf);
            return new String(buf, "UTF-8");
        }
    }
}
