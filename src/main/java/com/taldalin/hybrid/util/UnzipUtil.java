/*
 * Extracts every entry of a zip file under a folder, creating directory entries and any parent
 * folders a file needs, and overwrites files already there.
 */
package com.taldalin.hybrid.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipUtil {
    /**
     * 把zip文件的每个条目解压到目标目录
     */
    public static void UnzipToFolder(String zipPath, String folder) throws IOException {
        File root = new File(folder);
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry entry;
            byte[] buf = new byte[4096];
            while ((entry = zis.getNextEntry()) != null) {
                File target = new File(root, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // An archive may list a file before its directory entry, or without one, so the
                // parents are created here as well.
                target.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(target)) {
                    int len;
                    // read returns -1 at the end of the current entry, not of the archive, so this
                    // loop copies exactly one entry.
                    while ((len = zis.read(buf)) != -1) {
                        os.write(buf, 0, len);
                    }
                }
            }
        }
    }
}
