package app.storage;

import app.error.ErrorInfo;

import android.net.Uri;

import java.util.Date;

/**
 * ダウンロード進捗などの情報を保有する。
 */
public class DownloadRecord extends FolderItem {

    /**
     * A plain holder with no validation: numeric fields start at 0 and object fields at null until
     * set.
     */
    private String folderPath;

    private Uri uri;

    /**
     * size and progress are independent longs, and nothing here keeps progress within size.
     */
    private long size;

    private String fileName;

    private Date updated;

    private long progress;

    /**
     * error remains null until an error is set.
     */
    private ErrorInfo error;

    /**
     * status is a bare int; this class gives its values no meaning.
     */
    private int status;

    private String cid;

    private String title;

    private String author;

    public String getFolderPath() {
        return this.folderPath;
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

    public String getCid() {
        return this.cid;
    }

    public String getTitle() {
        return this.title;
    }

    public int getStatus() {
        return this.status;
    }

    public String getAuthor() {
        return this.author;
    }

    public String getFileName() {
        return this.fileName;
    }

    public long getSize() {
        return this.size;
    }

    public Uri getUri() {
        return this.uri;
    }


    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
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

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

}
