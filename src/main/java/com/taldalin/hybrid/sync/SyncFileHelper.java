/*
 * Downloads sync files only when they are missing or out of date, judged either by modification
 * time or by the MD5 saved in MD5Manager. Both checks build the URL from the download base plus
 * remoteDir and path, and save the file to the local root plus the same path.
 */
package com.taldalin.hybrid.sync;

import com.taldalin.hybrid.util.CommUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * 同步文件：按时间戳（页面）或按MD5（业务文件）下载服务器上较新的文件
 */
public class SyncFileHelper {

    public static void makeRootDir(String dir) {
        new File(dir).mkdirs();
    }

    /**
     * 本地文件不存在或早于timestamp时下载，并把文件时间设为timestamp
     */
    public static void processFile(String localDirPrefix, String path, long timestamp,
                                   String remoteDir, String fileDownloadUrl) throws Exception {
        File local = new File(localDirPrefix + path);
        // timestamp is compared with lastModified, so it must be in milliseconds since the epoch.
        // Setting it after the download makes the next run skip the file.
        if (local.exists() && local.lastModified() >= timestamp) {
            return;
        }
        download(local, remoteDir + path, fileDownloadUrl);
        local.setLastModified(timestamp);
    }

    /**
     * 本地文件不存在或上次保存的MD5与md5不同时下载
     */
    public static void processFileByMd5(String localPathRoot, String path, String md5,
                                    String remoteDir, String fileDownloadUrl) throws Exception {
        File local = new File(localPathRoot + path);
        // If MD5Manager has no listing loaded, getMd5 returns null and the file is always
        // downloaded.
        if (local.exists() && md5.equals(MD5Manager.getInstance().getMd5(path))) {
            return;
        }
        download(local, remoteDir + path, fileDownloadUrl);
    }

    private static void download(File local, String remotePath, String fileDownloadUrl) throws Exception {
        String url = fileDownloadUrl + (fileDownloadUrl.endsWith("/") ? "" : "/")
                + URLEncoder.encode(remotePath, "UTF-8").replace("+", "%20");
        HttpResponse res = CommUtil.getTimeoutHttpClient().execute(new HttpGet(url));
        if (res.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new Exception("下载文件出错:" + remotePath);
        }
        local.getParentFile().mkdirs();
        try (InputStream is = res.getEntity().getContent();
             OutputStream os = new FileOutputStream(local)) {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
        } catch (Exception e) {
            // 不完整的文件删除，下次同步重新下载
            local.delete();
            throw e;
        }
    }
}
