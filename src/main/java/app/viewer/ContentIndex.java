package app.viewer;

import android.database.sqlite.SQLiteDatabase;

import app.storage.ContentDao;
import app.storage.ContentRecord;
import app.storage.ContentRepository;
import app.storage2.FileOps;
import app.storage2.StoragePath;
import content.store.ContentDatabaseHolder;

/**
 * Ties the works' folders in storage to the rows of the content table: a work's folder is named
 * by its cid.
 */
public class ContentIndex {

    /** The row of the work stored in this folder; null when the work is not in the table. */
    public ContentRecord findItem(StoragePath path) {
        if (path == null) {
            return null;
        }
        return contentDao().findByCid(path.getFileName());
    }

    /**
     * Removes the row (and what belongs to it) when its work is no longer in storage: a viewable
     * work's file, or else the work's folder, is missing.
     */
    public void checkItem(ContentRecord item) {
        AppContainer container = AppContainer.getInstance();
        StoragePath path = item.isCanView() && item.getFileName() != null
                ? container.getStoragePath(item.getCid(), item.getFileName())
                : container.getContentPath(item.getCid());
        if (!FileOps.exists(path)) {
            ContentRepository.getInstance().removeContent(item);
        }
    }

    private static ContentDao contentDao() {
        SQLiteDatabase database = ContentDatabaseHolder.getInstance().getHelper().getWritableDatabase();
        return new ContentDao(database);
    }
}
