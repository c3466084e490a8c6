package download.manager;

import android.net.Uri;

/**
 * One download handed from DownloadManager to DownloadService: the download type (the table name
 * of the content handler, "dlst"), the file's URL, the name the file is saved under and the work id
 * (cid), which keys the manager's tasks and the service's queue. The id of its download row is set
 * once the row exists.
 */
public class DownloadRequest {
    private final String siteId;
    private final Uri uri;
    private final String fileName;
    private final String cid;
    private Long recordId;

    public DownloadRequest(String siteId, Uri uri, String fileName, String cid) {
        this.siteId = siteId;
        this.uri = uri;
        this.fileName = fileName;
        this.cid = cid;
    }

    /** The download type (site id). */
    public String getSiteId() {
        return siteId;
    }

    public Uri getUri() {
        return uri;
    }

    public String getFileName() {
        return fileName;
    }

    public String getCid() {
        return cid;
    }

    /** The id of the download row. */
    public Long getId() {
        return recordId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }
}
