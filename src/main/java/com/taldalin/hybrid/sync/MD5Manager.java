/*
 * Holds the file listing saved at the last sync as a path-to-MD5 map, persisted as text in
 * md5.txt. loadMd5 rebuilds the map from the file, saveMd5 writes a new listing and rebuilds the
 * map from it, and getMd5 serves lookups for SyncFileHelper. The config object must be assigned
 * before loading or saving, because parse reads the prefix from it.
 */
package com.taldalin.hybrid.sync;

import com.taldalin.hybrid.activity.PreludeActivity;
import com.taldalin.hybrid.util.LogUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 业务文件的MD5映像：上次同步时服务器的文件清单（路径,md5|路径,md5|...），保存在files/md5.txt
 */
public class MD5Manager {
    private static MD5Manager instance;
    public JSONObject config;
    private HashMap<String, String> md5Map = new HashMap<String, String>();

    public static synchronized MD5Manager getInstance() {
        if (instance == null) {
            instance = new MD5Manager();
        }
        return instance;
    }

    private File md5File() {
        return new File(PreludeActivity.context.getFilesDir(), "md5.txt");
    }

    /**
     * A missing or unreadable file gives an empty map, so every later MD5 comparison misses and
     * the files are downloaded again.
     */
    public void loadMd5() {
        File file = md5File();
        if (!file.exists()) {
            md5Map = new HashMap<String, String>();
            return;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] buf = new byte[(int) file.length()];
            in.readFully(buf);
            md5Map = parse(new String(buf, "UTF-8"));
        } catch (IOException e) {
            LogUtil.e("MD5Manager", "读取MD5文件失败:" + e.getMessage());
            md5Map = new HashMap<String, String>();
        }
    }

    public void saveMd5(String listing) throws IOException {
        try (OutputStream os = new FileOutputStream(md5File())) {
            os.write(listing.getBytes("UTF-8"));
        }
        // The map is replaced only after the write succeeds; if writing throws, the old map stays
        // in place.
        md5Map = parse(listing);
    }

    public String getMd5(String path) {
        return md5Map.get(path);
    }

    /**
     * 路径去掉REMOTE_BZ_PREFIX前缀，与同步时的文件路径一致
     */
    private HashMap<String, String> parse(String listing) {
        String prefix = config.optString("REMOTE_BZ_PREFIX");
        HashMap<String, String> map = new HashMap<String, String>();
        // Example: with prefix bz/, the listing bz/a.js,11|bz/b.js,22 gives a.js→11 and b.js→22.
        // Items that do not split into exactly two parts on a comma are skipped.
        for (String item : listing.split("\\|")) {
            String[] pair = item.split(",");
            if (pair.length == 2) {
                map.put(pair[0].replace(prefix, ""), pair[1]);
            }
        }
        return map;
    }
}
