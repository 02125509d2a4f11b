/*
 * Keeps a static alias-to-file map read from path.xml in the app files directory, using
 * SqlMapper.readMap. Each loadMap call replaces the whole map, and a missing file leaves it empty.
 */
package com.taldalin.hybrid.service;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

/**
 * 路径别名映射：files/path.xml 中 &lt;path alias="x" path="paths/x"/&gt; → files目录下的文件
 */
public class PathMapper {
    private static HashMap<String, File> map = new HashMap<String, File>();

    public static void loadMap(Context context) throws IOException, XmlPullParserException {
        map = SqlMapper.readMap(context, "path.xml");
    }
}
