/*
 * A thumbnail row as an object: cid, creation date, page counts, status and error, filled by
 * ThumbnailDao.mapRow through these setters.
 */
package app.storage;

import java.util.Date;

import app.error.ErrorInfo;

public class Thumbnail extends FolderItem {

    private String cid;

    private Date created;
    
    /**
     * サムネイルの処理ページ数
     */
    private int currentPages;
    
    /**
     * エラーコード
     */
    private ErrorInfo errorCode;
    
    /**
     * サムネイルのステータス
     */
    private int status;

    /**
     * サムネイルの全ページ数
     */
    private int totalPages;
    
    public Thumbnail() {
    }

	public void setCid(String cid) {
		this.cid = cid;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public void setCurrentPages(int currentPages) {
		this.currentPages = currentPages;
	}

	/**
	 * Takes an ErrorInfo; ThumbnailDao passes the result of ErrorCode.valueOf here. It stays null
	 * when the stored error code is empty.
	 */
	public void setErrorCode(ErrorInfo errorCode) {
		this.errorCode = errorCode;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setTotalPages(int totalPages) {
		this.totalPages = totalPages;
	}
}
