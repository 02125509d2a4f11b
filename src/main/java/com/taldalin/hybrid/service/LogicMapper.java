/*
 * Loads the alias-to-file map on the first getLogic that finds it empty, and reads a script's text
 * through SqlMapper.
 */
package com.taldalin.hybrid.service;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

/**
 * 业务逻辑别名映射：files/logic.xml 中 &lt;logic alias="x" path="logics/x.js"/&gt; → files目录下的文件
 */
public class LogicMapper {
    /**
     * Static and shared by all callers; loadMap replaces it whole. If logic.xml yields no entries,
     * every getLogic reloads it.
     */
    private static HashMap<String, File> map = new HashMap<String, File>();

    public static void loadMap(Context context) throws IOException, XmlPullParserException {
        map = SqlMapper.readMap(context, "logic.xml");
    }

    public static String getLogic(Context context, String alias) throws IOException, XmlPullParserException {
        if (map.isEmpty()) {
            loadMap(context);
        }
        return SqlMapper.readText(map, alias);
    }
}
