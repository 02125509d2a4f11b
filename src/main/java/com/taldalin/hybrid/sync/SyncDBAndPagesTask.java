/*
 * Brings an installed hybrid app up to date with its server, in the background, on one fixed path.
 * It checks the app version first and may install a new APK, or start a download of a signed APK,
 * and then stop. Otherwise it compares sync timestamps, refreshes globals and context, aligns
 * local database tables with server metadata, downloads changed H5 pages in parallel, and fetches
 * SQL, logic and path files whose MD5 differs. Progress is reported in bands: 0–30 for the
 * database, 30–60 for pages and 60–100 for business files. The result string "TRUE", "FALSE" or
 * "EXCEPTION" is handed to the notifier on completion.
 */
package com.taldalin.hybrid.sync;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;

import com.taldalin.hybrid.activity.PreludeActivity;
import com.taldalin.hybrid.orm.DBMeta;
import com.taldalin.hybrid.service.LogicMapper;
import com.taldalin.hybrid.service.PathMapper;
import com.taldalin.hybrid.service.SqlMapper;
import com.taldalin.hybrid.util.CommUtil;
import com.taldalin.hybrid.util.LogUtil;
import com.taldalin.hybrid.util.UnzipUtil;
import com.taldalin.hybrid.util.common.AndroidInfoTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SyncDBAndPagesTask extends
		AsyncTask<SyncParam, Integer, String> {
	/**
	 * Used for preferences, database helpers, file paths and starting the installer activity.
	 */
	private Context context;
	private IProgressNotifier progressNotifier;
	/**
	 * Set by needsSync from the server's hybrid version date and saved as the last sync time once
	 * every step has succeeded.
	 */
	private Date newModifiedDate;
	/**
	 * Preference key under which the last sync time, in epoch milliseconds, is stored for each app
	 * id.
	 */
	public static String UPDATE_MOST_RECENT_TIME = "UPDATE_MOST_RECENT_TIME";
	public static final int MAX_REQUEST_TIMES = 5;
	/**
	 * Counts failed version-check requests so that appNeedsUpdate can stop retrying.
	 */
	private int appVerTimes;
	/**
	 * Server version JSON, null until a version check succeeds; needsSync reads its hybrid version
	 * entry from it.
	 */
	private JSONObject appVer;
	/**
	 * Shared by all page-download threads, so the count is atomic; each finished file adds one to
	 * drive progress between 30 and 60.
	 */
	private final AtomicInteger downloadedCount = new AtomicInteger();
	
	public SyncDBAndPagesTask(Context context, IProgressNotifier progressNotifier) {
		this.context = context;
		this.progressNotifier = progressNotifier;
		appVerTimes = 0;
		appVer = null;
	}
	@SuppressLint("SimpleDateFormat")
	@Override
	protected String doInBackground(SyncParam... params) {		
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			// Only the first parameter is used.
			SyncParam sp = params[0];
			
			// 联网检查app版本是否需要更新
			if (sp.getAppVerCheckUrl() == null) {
				// A null check URL falls back to a default under the update URL; an empty string
				// skips the version check entirely, which leaves appVer null.
				sp.setAppVerCheckUrl(sp.getAppUpdateUrl() + "/rs/dir/version");
			}
			if (sp.getAppVerCheckUrl().length() != 0) {
				// 如果有新版本,就更新新版本并结束函数
				if (appNeedsUpdate(sp.getAppVerCheckUrl())) {
					// Downloads the APK, launches the installer and exits the process.
					this.updateApp(sp.getAppUpdateUrl());
					return "FALSE";
				}
			}
			// A stored "hasSign" of "true" with the signed package not installed starts a
			// background download of the signed APK, and this sync stops there.
			String signPackageName = CommUtil.getSharedPreference(
					context, "signPackageName");
			
			// 有签名,且未安装签名版本
			if (CommUtil.getSharedPreference(context, "hasSign") != null &&
				"true".equals(CommUtil.getSharedPreference(context, "hasSign")) && 
				!SyncAPKHelper.CheckInstall(context, signPackageName)) {
				String signAPKName = CommUtil.getSharedPreference(
						context, "signAPKName");
				SyncAPKHelper
						.downloadSignAPKBackground(context, signAPKName);
				
				// 返回
				return "FALSE";
			}
			
			// 是否需要更新
			if (!needsSync(sp.getLastUpdateTime())) {
				// This also returns when appVer is null, because needsSync returns false if the
				// version check was skipped or gave up.
				return "FALSE";
			}
			// 下载最新的全局变量配置文件
			// 要先于加载上下文
			if (!PreludeActivity.downloadGlobals(context)) {
				return "FALSE";
			}
			// 每次更新都加载当前最新的上下文
			if (!PreludeActivity.loadContext(context)) {
				return "FALSE";
			}
			// 从配置中读取需要同步的实体
			sp.setEntities(CommUtil.getSharedPreference(context,
					"entities"));
			
			// 生成数据库schema,并进行必要的数据迁移
			if (sp.getEntities() != null && !"".equals(sp.getEntities().trim()) && 
				sp.getDbMetaUrl()   != null && !"".equals(sp.getDbMetaUrl().trim())) {
				// The schema step runs only when both the entity list and the metadata URL are
				// non-blank.
				this.alignDB(sp.getDbMetaUrl(), sp.getEntities());
			}
			
			LogUtil.d("doInBackground", "当前系统版本:"+Build.VERSION.SDK_INT);
			// URLEncoder uses form encoding, so spaces become "+" and are rewritten to "%20" for
			// the path, e.g. "my app" becomes "my+app" and then "my%20app". Pages are stored under
			// localPathRoot plus "www/".
			this.alignH5Pages(
					sp.getDirUrl() +
					URLEncoder.encode(sp.getRemoteWWWRoot()).replace("+", "%20"),
					sp.getRemoteWWWRoot(),
					sp.getLocalPathRoot() + "www/",
					sp.getFileDownloadUrl());
			
			// 如果未配置bz目录，数据业务文件不会下载
			if (sp.getRemoteBzRoot() != null && !"".equals(sp.getRemoteBzRoot().trim())) {
				// The same encoding is applied to the bz root; the listing lands under
				// localPathRoot, whose sqls/ and logics/ folders the mappers reload from right
				// after.
				this.alignSqlAndBz(
						sp.getDirUrl() +
						URLEncoder.encode(sp.getRemoteBzRoot()).replace("+", "%20"),
						sp.getRemoteBzRoot(), sp.getLocalPathRoot(),
						sp.getFileDownloadUrl());
				
				// 重新加载mapper
				SqlMapper.loadMap(context);
				LogicMapper.loadMap(context);
				PathMapper.loadMap(context);
			}
			if (newModifiedDate == null) {
				// The deprecated constructor counts years from 1900 and months from 0, so this is
				// 1 February 1970, local time.
				newModifiedDate = new Date(70, 1, 1);
			}
			// 更新最近组件同步时间
			CommUtil.setSharedPreference(this.context,
				"f_hybrid_version", sdf.format(newModifiedDate));
			// The stored millisecond value is what a later run passes to needsSync as the last
			// update time.
			CommUtil.savePreference(this.context,
					sp.getAppId(),
					SyncDBAndPagesTask.UPDATE_MOST_RECENT_TIME,
					newModifiedDate.getTime() + "");
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure in any step, including the exceptions thrown by the align methods, ends
			// the sync with this result.
			return "EXCEPTION";
		}
		
		return "TRUE";
	}
	
	private void updateApp(String appUpdateUrl) throws Exception {
		// An empty "apkName" preference falls back to "update.apk".
		String apkName = "".equals(CommUtil.getSharedPreference(context,"apkName")) ? "update.apk" : CommUtil.getSharedPreference(context,"apkName"); 
		HttpGet getMethod = new HttpGet(appUpdateUrl + "/" + apkName);
		HttpClient httpClient = CommUtil.getTimeoutHttpClient();
		HttpResponse res = httpClient.execute(getMethod);
		int code = res.getStatusLine().getStatusCode();
		if (code != HttpStatus.SC_OK) {
			throw new Exception("下载更新文件出错。");
		}
		
		// 通过下载文件替换同名文件，更新app
		String PATH = AndroidInfoTools.getSafecheckDirectory(context);
		File file = new File(PATH);
		// The file is fetched from appUpdateUrl plus "/" plus apkName into the safecheck
		// directory, and any older copy is deleted first.
		file.mkdirs();
		File outputFile = new File(file,apkName);
		String fileName = outputFile.getAbsolutePath();

		if(outputFile.exists()){
			outputFile.delete();
		}
		try (FileOutputStream fos = new FileOutputStream(outputFile);
		     InputStream is = res.getEntity().getContent()) {
	        int len =0;
	        byte[] buffer = new byte[1024];
	        // Copies the body in 1 KB chunks until read returns -1.
	        while ((len = is.read(buffer)) != -1) {
	            fos.write(buffer, 0, len);
	        }
	        fos.flush();
		}
	        // Kept in a field so onActivityResult can build a URI for the same file.
	        this.fileName = fileName;
	        Intent intent = new Intent(Intent.ACTION_VIEW);
	        // From Android 7.0 the installer needs a FileProvider content URI with read permission
	        // granted; older versions accept a plain file URI.
	        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {//判读版本是否在7.0以上   7.0以上需要安装授权信息
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				Uri contentUri = FileProvider.getUriForFile(context, "com.taldalin.hybridwork.provider", new File(fileName));
				intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
	        }
	        else{
	        	intent.setDataAndType(Uri.fromFile(new File(fileName)), "application/vnd.android.package-archive");
	        }
			context.startActivity(intent);

			// Ends the process right after launching the installer.
			System.exit(-1);
	}

	private String fileName = "";
	//执行安装之前，判断是否有未知来源安装权限
	@RequiresApi(api = Build.VERSION_CODES.O)
	private  boolean isHasInstallPermissionWithO(Context context) {
    	// Returns false on a null context; otherwise asks the package manager whether this app may
    	// request package installs.
    	if (context == null) {
            return false;
    	    }
    	        return context.getPackageManager().canRequestPackageInstalls();
	}
	@RequiresApi(api = Build.VERSION_CODES.O)
	private void startInstallPermissionSettingActivity(Context context) {
	    if (context == null) {
	        return;
	    	    }
	    // The cast means the context must be an Activity; the result comes back with request code
	    // 1.
	    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
	    ((Activity)context).startActivityForResult(intent, 1);
	}
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == Activity.RESULT_OK) {
	        Intent intent = new Intent(Intent.ACTION_VIEW);
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			Uri contentUri = FileProvider.getUriForFile(context, "com.taldalin.hybridwork.provider", new File(fileName));
			intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
		}
	}

	private boolean appNeedsUpdate(String appVerCheckUrl) {
		// Each failure adds one and retries after 3 seconds, so at most six requests are made: the
		// call made once the count reaches 6 marks the check failed and reports no update.
		if (appVerTimes > MAX_REQUEST_TIMES) {
			PreludeActivity.versionCheckFailed = true;
			return false;
		}
		try {
			// 获取服务器最新版本号
			HttpGet getMethod = new HttpGet(appVerCheckUrl);
			HttpClient httpClient = CommUtil.getTimeoutHttpClient();
			HttpResponse response = httpClient.execute(getMethod);
			int code = response.getStatusLine().getStatusCode();
			if (code == HttpStatus.SC_OK) {
				// 请求和响应都成功了
				String results = EntityUtils.toString(
						response.getEntity(), "UTF8");
				appVer = new JSONObject(results);
				// The JSON key for the server version is read from the "appVer" preference, or is
				// the literal "appVer" when that preference is empty.
				String appVerName = "".equals(CommUtil.getSharedPreference(this.context,"appVer")) ? "appVer" : CommUtil.getSharedPreference(this.context,"appVer");
				// 服务器端版本号
				int serverVersion = appVer.getInt(appVerName);
				// 获取客户端版本号
				int clientVersion = CommUtil.getVersionCode(this.context);
				PreludeActivity.versionCheckFailed = false;
				// Shared flags on PreludeActivity are set here; the stored "f_appVer" records the
				// installed version code.
				PreludeActivity.needUpdate = clientVersion < serverVersion;
				// 保存客户端版本号
				CommUtil.setSharedPreference(context,"f_appVer", String.valueOf(clientVersion));
				return clientVersion < serverVersion;
			} else {
				// 请求不成功，要重新发送请求
				appVerTimes++;
				Thread.sleep(3000);
				// Retries by recursion, so the retry counter lives in a field rather than a local.
				return appNeedsUpdate(appVerCheckUrl);
			}
		} catch (Exception e) {
			// 发送请求有异常，要重新发送请求
			appVerTimes++;
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e1) {
			}
			return appNeedsUpdate(appVerCheckUrl);
		}
	}
	
	protected void alignSqlAndBz(String dirUrl, String remoteBzRoot, String localPathRoot, String fileDownloadUrl) throws Exception {
		// Swaps the directory endpoint for "dir2", e.g. ".../rs/dir?path=x" becomes ".../rs/dir2";
		// the download URL is cut at its first "dir" and ends with "dir2".
		dirUrl = dirUrl.replaceFirst("dir\\?.*$", "dir2");
		fileDownloadUrl = fileDownloadUrl.replaceFirst("dir.*$", "dir2");
		HttpGet getMethod = new HttpGet(dirUrl);
		HttpClient httpClient = CommUtil.getTimeoutHttpClient();
		HttpResponse res = httpClient.execute(getMethod);
		int code = res.getStatusLine().getStatusCode();
		if (code == HttpStatus.SC_OK) {
			SyncFileHelper.makeRootDir(localPathRoot + "sqls/");
			SyncFileHelper.makeRootDir(localPathRoot + "logics/");
			
			String result = EntityUtils.toString(res.getEntity(), "UTF-8");

			// The listing is "path,md5" entries separated by "|"; the -1 limit keeps trailing
			// empty entries.
			String[] files = result.split("\\|", -1);
			int i = 0;
			int n = files.length;
			for (String file : files) {
				LogUtil.d("同步业务文件", "同步文件:" + file);
				// Progress climbs from 60 towards 100; with 8 entries the fifth reports 60 + 4 *
				// 40 / 8 = 80.
				publishProgress(60 + i * 40 / n);
				i++;
				// Only entries in sqls, paths or logics folders (with either slash style) or the
				// sql.xml, logic.xml and path.xml entries are fetched; all others are skipped.
				if (file.contains("sqls/") || file.contains("paths/") || file.contains("logics/") || file.contains("sql.xml,") || 
					file.contains("logic.xml,") || file.contains("path.xml,") || file.contains("\\sqls\\") || file.contains("\\logics\\") ||
					file.contains("\\path\\") || file.contains("\\paths\\") || file.contains("/sqls/") || file.contains("/logics/") ||
					file.contains("/path/") || file.contains("/paths/")) {
					this.updateFileByMd5(file, remoteBzRoot, localPathRoot, fileDownloadUrl);
				}
			}
			// 保存一份服务器端的MD5映像
			LogUtil.d("同步MD5文件", "同步文件:MD5");
			// The whole server listing is stored, not only the entries that were fetched.
			MD5Manager.getInstance().saveMd5(result);
			publishProgress(100);
		} else {
			throw new Exception("同步文件出错。");
		}
	}

	@SuppressLint("SimpleDateFormat")
	private boolean needsSync(String lastModifiedTime) throws Exception {
		// Without a successful version check there is nothing to compare against, so no sync runs.
		if (this.appVer == null) {
			return false;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		// The server key defaults to "hybrid_version" when that preference is empty, and the local
		// version defaults to the current time when "f_hybrid_version" is empty.
		String versionKey = "".equals(CommUtil.getSharedPreference(this.context,"hybrid_version")) ? "hybrid_version" : CommUtil.getSharedPreference(this.context,"hybrid_version");
		String localVersion = "".equals(CommUtil.getSharedPreference(context, "f_hybrid_version")) ? sdf.format(new Date()) : CommUtil.getSharedPreference(context, "f_hybrid_version");
		// 根据服务器新文件更新日期设置客户端待更新日期属性
		if(appVer.has(versionKey)){
			// The new sync date comes from the server entry when present, otherwise from the local
			// version; either string must match the pattern or parse throws.
			newModifiedDate = sdf.parse(appVer.getString(versionKey));
		}else{
			newModifiedDate = sdf.parse(localVersion);
		}
		// 最近更新时间未取得,以防万一，进行组件更新
		if (lastModifiedTime == null) {
			// No stored time forces a sync.
			PreludeActivity.needUpdate = true;
			return true;
		}
		LogUtil.d("Async server timestamp",
				appVer.optString(versionKey));
		LogUtil.d("Async client timestamp", sdf.format(new Date(
				Long.parseLong(lastModifiedTime))));
		// The stored millisecond value is compared with the new date, e.g. a stored 0 is before
		// any later date, so a sync runs.
		boolean needSync = new Date(Long.parseLong(lastModifiedTime))
				.before(newModifiedDate);
		PreludeActivity.needUpdate = needSync;
		return needSync;
	}
	
	/**
	 * Downloads one page entry on a pool thread and returns itself, so the caller can read success
	 * from the future and requeue the same object.
	 */
	private class DownloadTask implements Callable<DownloadTask> {
		private final String fileNameAndDate;
		private final String remoteDir;
		private boolean success = true;
		private final String localDirPrefix;
		private final String fileDownloadUrl;
		/**
		 * Total number of entries, the divisor for this task's progress step.
		 */
		private final int fileCount;
		public boolean getSuccess() {
			return success;
		}
		public void setSuccess(boolean success) {
			this.success = success;
		}
		public String getFileNameAndDate() {
			return fileNameAndDate;
		}
		public String getRemoteDir() {
			return remoteDir;
		}
		public String getLocalDirPrefix() {
			return localDirPrefix;
		}
		public String getFileDownloadUrl() {
			return fileDownloadUrl;
		}
		public DownloadTask(String fileNameAndDate, String remoteDir, String localDirPrefix,
				String fileDownloadUrl, int fileCount) {
			super();
			this.fileNameAndDate = fileNameAndDate;
			this.remoteDir = remoteDir;
			this.localDirPrefix = localDirPrefix;
			this.fileDownloadUrl = fileDownloadUrl;
			this.fileCount = fileCount;
		}
		@Override
		public DownloadTask call() {
			try {
				LogUtil.d("同步文件", "同步文件:" + fileNameAndDate);
				updateFile(fileNameAndDate, remoteDir, localDirPrefix, fileDownloadUrl);
				// With 10 files, the fifth completion reports 30 + 5 * 30 / 10 = 45.
				publishProgress(30 + downloadedCount.incrementAndGet() * 30 / this.fileCount);
			} catch (Exception e) {
				// Any error is recorded here instead of thrown, so one bad file never cancels the
				// others in invokeAll.
				success = false;
			}
			return this;
		}
	}

	private void alignH5Pages(String fetchUrl,
			String remoteDir, String localDirPrefix, String fileDownloadUrl) throws Exception {
		HttpGet getMethod = new HttpGet(fetchUrl);
		getMethod.setHeader("appToken", "YOUR_APP_TOKEN");
		HttpClient httpClient = CommUtil.getTimeoutHttpClient();
		HttpResponse res = httpClient.execute(getMethod);
		int code = res.getStatusLine().getStatusCode();
		if (code == HttpStatus.SC_OK) {
			// The listing holds "path,timestamp" entries separated by "|"; each entry becomes one
			// task.
			SyncFileHelper.makeRootDir(localDirPrefix);

			String result = EntityUtils.toString(res.getEntity(), "UTF-8");

			String[] files = result.split("\\|", -1);
			
			List<DownloadTask> tasks = new ArrayList<DownloadTask>();
			for (String file : files) {
				LogUtil.d("同步文件", "同步文件:" + file);
				tasks.add(new DownloadTask(file, remoteDir, localDirPrefix, fileDownloadUrl,
						files.length));
			}
			downloadFile(tasks, remoteDir, localDirPrefix, fileDownloadUrl);
			publishProgress(60);
		} else {
			throw new Exception("同步文件出错。");
		}
	}

	private static ExecutorService executor;
	private void downloadFile(List<DownloadTask> tasks, String remoteDir, String localDirPrefix,
			String fileDownloadUrl) throws Exception {
		// A new pool is created for every round, e.g. 4 cores give 9 threads; invokeAll blocks
		// until every task has finished.
		executor = Executors.newFixedThreadPool(Runtime.getRuntime()
				.availableProcessors() * 2 + 1);
		List<Future<DownloadTask>> futures = executor.invokeAll(tasks);

		executor.shutdown();
		executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
		List<DownloadTask> newTasks = new ArrayList<DownloadTask>();
		for (Future<DownloadTask> future : futures) {
			DownloadTask downloadTask = future.get();
			if (!downloadTask.getSuccess()) {
				// The flag is reset before the task goes into the next round, so only that round's
				// outcome counts.
				downloadTask.setSuccess(true);
				newTasks.add(downloadTask);
			}
		}
		// Failed files are tried again while a round gets at least one file; a round in which
		// every file fails ends the sync with an error.
		if (newTasks.size() == tasks.size()) {
			throw new Exception("同步文件出错。");
		}
		if (newTasks.size() > 0) {
			downloadFile(newTasks, remoteDir, localDirPrefix, fileDownloadUrl);
		}
	}
	
	@RequiresApi(api = Build.VERSION_CODES.N)
	private Boolean alignH5PagesZIP(String fetchUrl,
			String remoteDir, String localDirPrefix, String fileDownloadUrl) throws Exception {
		// Handles only the first listing entry whose name contains ".zip" and returns at once; an
		// empty body or a non-200 status returns false without throwing.
		Boolean hasZip = false;
		HttpGet getMethod = new HttpGet(fetchUrl);
		HttpClient httpClient = CommUtil.getTimeoutHttpClient();
		HttpResponse res = httpClient.execute(getMethod);
		int code = res.getStatusLine().getStatusCode();
		if (code == HttpStatus.SC_OK) {
			SyncFileHelper.makeRootDir(localDirPrefix);

			String result = EntityUtils.toString(res.getEntity(), "UTF-8");
			
			if ("".equals(result)) {
				LogUtil.d("检查zip文件", "未发现zip文件");
				return hasZip;
			}

			String[] files = result.split("\\|", -1);

			for (String file : files) {
				if(file.indexOf(".zip") != -1){
					LogUtil.d("删除指定文件夹下的文件", "删除指定文件夹下的文件:" + localDirPrefix);
					// The local folder's contents are cleared before the archive is downloaded and
					// extracted into the same folder.
					delZipToPath(localDirPrefix);
					int i = 0;
					int n = files.length;
					LogUtil.d("同步文件", "同步文件:" + file);
					updateFile(file, remoteDir, localDirPrefix, fileDownloadUrl);
					// The counter starts at 0 here, so this always reports 30, followed by 60 once
					// extraction ends.
					publishProgress(30 + i * 30 / n);
					i++;
					unzipToPath(localDirPrefix,null);
					hasZip = true;
					publishProgress(60);
					return hasZip;
				}
			}
		} 
		return hasZip;
	}

	private void updateFile(String fileNameAndDate, String remoteDir,
			String localDirPrefix, String fileDownloadUrl) throws Exception {
		String[] pair = fileNameAndDate.split(",");
		// Every occurrence of remoteDir is stripped to give the local relative path, e.g.
		// "/www/js/a.js,123" with remoteDir "/www" gives "/js/a.js" and timestamp 123; an entry
		// without a comma throws.
		String path = pair[0].replace(remoteDir, "");
		long timestamp = Long.parseLong(pair[1]);
		SyncFileHelper.processFile(localDirPrefix, path, timestamp, remoteDir, fileDownloadUrl);
	}

	private void updateFileByMd5(String fileNameAndMd5, String remoteDir,
			String localDirPrefix, String fileDownloadUrl) throws Exception {
		String[] pair = fileNameAndMd5.split(",");
		// Same layout as updateFile, but the second field is an MD5 string.
		String path = pair[0].replace(remoteDir, "");
		String md5 = pair[1];
		SyncFileHelper.processFileByMd5(localDirPrefix, path, md5, remoteDir, fileDownloadUrl);
	}

	/**
	 * Deletes everything below sourcePath but keeps that folder; sourcePath must end with "/"
	 * because child paths are built by concatenation.
	 */
	private  void delZipToPath(String sourcePath) throws Exception {
		File f = new File(sourcePath);
		if (!f.exists()) {
			return;
		}
		File[] files = f.listFiles();
		for(File file : files){
			if (file.isDirectory()) {
				 delZipToPath(sourcePath+ file.getName() + '/');
				 file.delete();
			 } else {
				 file.delete();
			}
		}
	}
	
	//如果targetPath为null，则把sourcePath下的zip文件解压到sourcePath
	@RequiresApi(api = Build.VERSION_CODES.N)
	private void unzipToPath(String sourcePath,String targetPath) throws Exception {
		// Extracts only the first file whose name contains ".zip"; errors are printed and
		// swallowed, so the caller still reports success.
		File f = new File(sourcePath);
		if (!f.exists()) {
			return;
		}
		File[] files = f.listFiles();
		for(File file : files){
			String filename = file.getName();
			if(filename.indexOf(".zip") != -1){
				try {
					System.out.println("我看看谁进来了？？？"+ filename);
					if(targetPath == null){
						// A null target extracts next to the archive; a given target folder is
						// created if absent.
						targetPath = sourcePath;
					}else{
						if(!(new File(targetPath).exists())){
							(new File(targetPath)).mkdirs();
						}
					}
					UnzipUtil.UnzipToFolder(sourcePath + filename, targetPath);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}



	private void createOrUpdateTable(HashMap<String, Object> map)
			throws Exception {
		// The metadata map must carry a "tableName" entry; existing tables are updated, others are
		// created.
		String tableName = (String) map.get("tableName");
		if (!SyncDBHelper.hasTable(this.context, tableName)) {
			SyncDBHelper.createTable(this.context, tableName, map);
		} else {
			SyncDBHelper.updateTable(this.context, tableName, map);
		}
	}
	
	private void createOrUpdateLinkColumn(JSONObject jsonTable) throws Exception {
		// Reads the "__associations__" array and creates or updates a link column for each
		// table2/key2/type entry.
		JSONArray associations = jsonTable.getJSONArray("__associations__");
		for (int i = 0; i < associations.length(); i++) {
			JSONObject pair = associations.getJSONObject(i);
			SyncDBHelper.createOrUpdateLinkColumn(this.context,
					pair.getString("table2"), pair.getString("key2"), pair.getString("type"));
		}
	}

	private void alignDB(String metaUrl, String tables) throws Exception {
		// The server metadata is parsed, saved and read back through DBMeta, so the loops below
		// work from the stored copy.
		HttpPost postMethod = new HttpPost(metaUrl);
		HttpClient httpClient = CommUtil.getTimeoutHttpClient();
		HttpResponse res = httpClient.execute(postMethod);
		int code = res.getStatusLine().getStatusCode();
		if (code == HttpStatus.SC_OK) {
			String result = EntityUtils.toString(res.getEntity(), "UTF-8");
			DBMeta.str2Map(result);
			DBMeta.saveMeta(context);
			HashMap<String, HashMap<String, Object>> meta = DBMeta.getMeta(context);

			String[] entities = tables.split(",");
			// 先处理实体表
			int n = entities.length;
			int i = 0;
			for (String entity : entities) {
				entity = entity.trim();
				LogUtil.d("同步表：", "处理表:" + entity);
				if(!meta.containsKey(entity)){
					throw new Exception("实体" + entity + "不存在");
				}
				createOrUpdateTable(meta.get(entity));
				// Progress runs from 0 to 20 here, e.g. with 4 entities it reports 0, 5, 10, 15
				// and then 20.
				publishProgress(i * 20 / n);
				i++;
			}
			publishProgress(20);

			// 再处理连接表
			i = 0;
			for (String entity : entities) {
				entity = entity.trim();
				LogUtil.d("同步表：", "处理表:" + entity);
				if(!meta.containsKey(entity)){
					throw new Exception("实体" + entity + "不存在");
				}
				SyncDBHelper.createOrUpdateLinkColumn(this.context,
						meta.get(entity));
				// The second pass covers 20 to 30, e.g. with 4 entities 20, 22, 25, 27, then 30.
				publishProgress(20 + i * 10 / n);
				i++;
			}
			publishProgress(30);
		} else {
			throw new Exception("同步数据库出错。");
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// AsyncTask calls this on the main thread before doInBackground starts.
		this.progressNotifier.prelude();
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Passes "TRUE", "FALSE" or "EXCEPTION" from doInBackground to the notifier on the main
		// thread.
		progressNotifier.notifyDone(result);
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		if (progressNotifier != null) {
			// Only the first value of each publishProgress call is forwarded, as a percentage from
			// 0 to 100.
			this.progressNotifier.notifyProgress(progress[0]);
		}
	}
	
}
