/*
 * Plain holder for one download's state: its cid, source Uri, size and bytes received so far,
 * status code, error details, file name, site id, temporary and final storage directories, and
 * last-updated time. It only stores values, and nothing in this class ties progress to size or
 * status to error.
 */
package app.storage;

import app.error.ErrorInfo;

import android.net.Uri;

import java.util.Date;

/**
 * ダウンロード進捗などの情報を保有する。
 */
public class DownloadRecord extends FolderItem {

    private String cid;

    private Uri uri;

    /**
     * A primitive long that stays zero until set, so any ratio of progress to size must check for
     * zero.
     */
    private long size;

    private String tmpStoreDir;

    private Date updated;

    /**
     * Zero until set; nothing here keeps it at or below size.
     */
    private long progress;

    private ErrorInfo error;

    /**
     * A raw integer with no meaning defined in this class; zero until set.
     */
    private int status;

    private String fileName;

    private String siteId;

    private String storeDir;

    public String getCid() {
        return this.cid;
    }

    public Date getUpdated() {
        return this.updated;
    }

    public long getProgress() {
        return this.progress;
    }

    public ErrorInfo getError() {
        return this.error;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getSiteId() {
        return this.siteId;
    }

    public int getStatus() {
        return this.status;
    }

    public String getStoreDir() {
        return this.storeDir;
    }

    public String getTmpStoreDir() {
        return this.tmpStoreDir;
    }

    public long getSize() {
        return this.size;
    }

    public Uri getUri() {
        return this.uri;
    }


    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public void setError(ErrorInfo error) {
        this.error = error;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStoreDir(String storeDir) {
        this.storeDir = storeDir;
    }

    public void setTmpStoreDir(String tmpStoreDir) {
        this.tmpStoreDir = tmpStoreDir;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

}
