/*
 * Holds the values of one content row as mapped and written by ContentDao, together with UI state
 * that is not stored: a selection flag and the ViewerCallback currently showing the item. The
 * storage location is resolved on demand through AppContainer from the cid and file name.
 */
package app.storage;

import app.storage2.StoragePath;
import app.viewer.AppContainer;

import jp.co.zalsavel.viewer.view.ViewerCallback;

import java.util.Date;

/**
 * contentテーブルの値を提供し、コンテンツの表示用のViewを保持する。
 */
public class ContentRecord extends FolderItem {

    private Long folderId;
    private String cid;
    private String title;
    private String titleSort;
    private String author;
    private String authorSort;
    private String fileName;
    private boolean canView;
    private String errorCode;
    private Long resumePosition;
    private Date created;
    
    // 以下はViewerCallback関連項目
    private boolean selected;
    /**
     * Not persisted. It is replaced each time a view is attached, and the selected flag is pushed
     * to each new view.
     */
    private ViewerCallback view;

    /**
     * True only when the row's can_view column was 1, or when a caller has set it since.
     */
    public boolean isCanView() {
        return this.canView;
    }

    /**
     * AppContainerを通してこのコンテンツのStoragePathを取得する。
     */
    public StoragePath getStoragePath() {
        String cid = getCid();
        // Computed on each call, so a changed cid or file name is reflected at once.
        return AppContainer.getInstance().getStoragePath(cid, getFileName());
    }


    public String getAuthor() {
        return author;
    }

    public String getAuthorSort() {
	return authorSort;
    }

    public String getCid() {
        return this.cid;
    }

    public Date getCreated() {
	return created;
    }

    public ViewerCallback getView() {
        return this.view;
    }

    public String getErrorCode() {
        return this.errorCode;
    }

    public String getFileName() {
        return this.fileName;
    }

    public Long getFolderId() {
        return this.folderId;
    }

    /**
     * Boxed, so it can be null on a record that was not loaded from the database.
     */
    public Long getResumePosition() {
        return this.resumePosition;
    }

    public String getTitle() {
        return this.title;
    }

    public String getTitleSort() {
	return titleSort;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setAuthorSort(String authorSort) {
	this.authorSort = authorSort;
    }

    public void setCanView(boolean canView) {
        this.canView = canView;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setCreated(Date created) {
	this.created = created;
    }

    public void setView(ViewerCallback view) {
        // Attaching a view copies this record's selection flag onto it; passing null only clears
        // the reference.
        this.view = view;
        if (view != null) {
            view.setSelected(selected);
        }
    }


    public void setErrorCode(String errorCode) {
	this.errorCode = errorCode;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFolderId(Long folderId) {
        this.folderId = folderId;
    }

    public void setResumePosition(Long resumePosition) {
	this.resumePosition = resumePosition;
    }

    public void setTitle(String title) {
	this.title = title;
    }

    public void setTitleSort(String sort) {
	this.titleSort = sort;
    }

}
