/*
 * A process-wide singleton whose init must run before getInstance. deleteFolder opens the shared
 * content database, removes the folder row through FolderDao, and then asks the app repository to
 * remove the folder's contents.
 */
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.viewer.AppContainer;
import content.store.ContentDatabaseHolder;

public class DatabaseManager {

    private static DatabaseManager instance = null;

    private DatabaseManager(Context context) {

    }

    public static DatabaseManager getInstance() {
        // Fails fast with IllegalStateException when init has not run.
        if (instance == null) {
            throw new IllegalStateException("not initialized.");
        }
        return instance;
    }

    public static void init(Context context) {
        // Each call replaces the previous instance.
        instance = new DatabaseManager(context);
    }

    public void deleteFolder(Folder folder) {
        // The FolderDao works on the writable database from the shared content helper, not on a
        // connection of its own.
        SQLiteOpenHelper helper = ContentDatabaseHolder.getInstance().getHelper();
        SQLiteDatabase db = helper.getWritableDatabase();
        FolderDao dao = new FolderDao(db);
        // The row with the folder's id is deleted first, and only then are the folder's works
        // removed.
        dao.deleteFolder(folder);
        AppContainer.getInstance().getRepository().removeFolderContents(folder);
    }
}
