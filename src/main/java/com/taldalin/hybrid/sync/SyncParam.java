/*
 * Carries the settings one sync run needs: ids, URLs and local and remote root paths. The
 * constructor sets every field once, and only entities and appVerCheckUrl have setters, so they
 * are the only values a caller can change afterwards. Getters return the values exactly as given,
 * without checks or defaults.
 */
package com.taldalin.hybrid.sync;

/**
 * 同步参数，构造参数的顺序见 PreludeActivity.updateSystem
 */
public class SyncParam {
    private final String appId;
    private final String dbMetaUrl;
    private String entities;
    private final String dirUrl;
    private final String remoteWWWRoot;
    private final String localPathRoot;
    private final String remoteBzRoot;
    private final String fileDownloadUrl;
    private String appVerCheckUrl;
    /**
     * lastUpdateTime is stored as text, and nothing here parses it.
     */
    private final String lastUpdateTime;
    private final String appUpdateUrl;
    private final String zipWWWPrefix;

    /**
     * All twelve arguments are strings, so passing two of them in the wrong order compiles without
     * any warning.
     */
    public SyncParam(String appId, String dbMetaUrl, String entities, String dirUrl,
                     String remoteWWWRoot, String localPathRoot, String remoteBzRoot,
                     String fileDownloadUrl, String appVerCheckUrl, String lastUpdateTime,
                     String appUpdateUrl, String zipWWWPrefix) {
        this.appId = appId;
        this.dbMetaUrl = dbMetaUrl;
        this.entities = entities;
        this.dirUrl = dirUrl;
        this.remoteWWWRoot = remoteWWWRoot;
        this.localPathRoot = localPathRoot;
        this.remoteBzRoot = remoteBzRoot;
        this.fileDownloadUrl = fileDownloadUrl;
        this.appVerCheckUrl = appVerCheckUrl;
        this.lastUpdateTime = lastUpdateTime;
        this.appUpdateUrl = appUpdateUrl;
        this.zipWWWPrefix = zipWWWPrefix;
    }

    public String getAppId() {
        return appId;
    }

    public String getDbMetaUrl() {
        return dbMetaUrl;
    }

    public String getEntities() {
        return entities;
    }

    public void setEntities(String entities) {
        this.entities = entities;
    }

    public String getDirUrl() {
        return dirUrl;
    }

    public String getRemoteWWWRoot() {
        return remoteWWWRoot;
    }

    public String getLocalPathRoot() {
        return localPathRoot;
    }

    public String getRemoteBzRoot() {
        return remoteBzRoot;
    }

    public String getFileDownloadUrl() {
        return fileDownloadUrl;
    }

    public String getAppVerCheckUrl() {
        return appVerCheckUrl;
    }

    public void setAppVerCheckUrl(String appVerCheckUrl) {
        this.appVerCheckUrl = appVerCheckUrl;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public String getAppUpdateUrl() {
        return appUpdateUrl;
    }
}
