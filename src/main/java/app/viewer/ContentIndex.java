package app.viewer;

import android.database.sqlite.SQLiteDatabase;

import app.bookxml.BookContentStore;
import app.error.ContentException;
import app.storage.ContentDao;
import app.storage.ContentRecord;
import app.storage.ContentRepository;
import app.storage2.FileOps;
import app.storage2.StoragePath;
import content.store.ContentDatabaseHolder;

/**
 * Ties the works' folders in storage to the rows of the content table: a work's folder is named
 * by its cid and holds the work's details in its content file (BookContentStore).
 */
public class ContentIndex {

    /**
     * The work stored in this folder: its row when the table lists it, else the details its
     * download left in the folder's content file (no row id); null when neither is there.
     */
    public ContentRecord findItem(StoragePath path) {
        if (path == null) {
            return null;
        }
        ContentRecord row = contentDao().findByCid(path.getFileName());
        if (row != null) {
            return row;
        }
        BookContentStore store = BookContentStore.getInstance();
        if (path.findChildFile(store.getContentFileName()) == null) {
            return null;
        }
        try {
            return store.readFromFileEntry(path);
        } catch (ContentException e) {
            return null;
        }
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
