/*
 * Builds the content_viewer SQLite schema at version 1: the folder, content, download and
 * thumbnail tables. It also inserts the master folder, all in one transaction. onCreate records
 * that it ran in a flag, and consumeCreatedFlag hands that flag out once.
 */
package content.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.storage.FolderDao;

import jp.co.zalsavel.viewer.R;

public class ContentDatabaseHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "content_viewer";

    /**
     * Kept so onCreate can read the master folder's name from string resources.
     */
    private Context context;

    /**
     * Becomes true only after the schema and master folder are marked successful. It is read and
     * cleared by consumeCreatedFlag.
     */
    private boolean justCreated = false;

    public ContentDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Returns true at most once per creation. After onCreate, the first call gives true and every
     * later call gives false. SQLiteOpenHelper runs onCreate on the first database open, so this
     * is false until a database has been opened.
     */
    public boolean consumeCreatedFlag() {
        if (justCreated) {
            justCreated = false;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The four CREATE statements and the master folder insert share one transaction. If any
        // step throws, endTransaction in the finally block rolls everything back.
        db.beginTransaction();
        try {
            StringBuilder sql = new StringBuilder();

            sql.append("CREATE TABLE folder (");
            sql.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
            sql.append("name TEXT NOT NULL,");
            sql.append("master INTEGER DEFAULT 0,");
            sql.append("created TEXT NOT NULL");
            sql.append(")");
            db.execSQL(sql.toString());

            // Clearing the builder lets it be reused. Without this, the next CREATE would be
            // appended to the previous statement's SQL.
            sql.setLength(0);

            sql.append("CREATE TABLE content (");
            sql.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
            sql.append("folderId INTEGER NOT NULL,");
            sql.append("title TEXT,");
            sql.append("title_sort TEXT,");
            sql.append("author TEXT,");
            sql.append("author_sort TEXT,");
            sql.append("file_name TEXT,");
            sql.append("cid TEXT,");
            sql.append("can_view INTEGER NOT NULL,");
            sql.append("error_code TEXT,");
            sql.append("resume_position INTEGER,");
            sql.append("created TEXT NOT NULL");
            sql.append(")");
            db.execSQL(sql.toString());

            sql.setLength(0);

            // Holds the rows that DownloadManager reads and writes through DownloadDao.
            sql.append("CREATE TABLE download (");
            sql.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
            sql.append("siteId TEXT NOT NULL,");
            sql.append("cid TEXT,");
            sql.append("uri TEXT NOT NULL,");
            sql.append("fileName TEXT,");
            sql.append("storeDir TEXT,");
            sql.append("tmpStoreDir TEXT,");
            sql.append("status TEXT NOT NULL,");
            sql.append("errorCode TEXT,");
            sql.append("totalBytes INTEGER,");
            sql.append("currentBytes INTEGER,");
            sql.append("created TEXT NOT NULL");
            sql.append(")");
            db.execSQL(sql.toString());

            sql.setLength(0);

            sql.append("CREATE TABLE thumbnail (");
            sql.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
            sql.append("cid TEXT,");
            sql.append("totalPages INTEGER,");
            sql.append("currentPages INTEGER,");
            sql.append("status TEXT NOT NULL,");
            sql.append("errorCode TEXT,");
            sql.append("created TEXT NOT NULL");
            sql.append(")");
            db.execSQL(sql.toString());

            // The master folder is inserted through the db handed to onCreate, inside the same
            // transaction, using the localized name from resources.
            new FolderDao(db).ensureMasterFolder(context.getString(R.string.master));

            db.setTransactionSuccessful();
            // Set only on the success path, so an exception during creation leaves the flag false.
            justCreated = true;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
