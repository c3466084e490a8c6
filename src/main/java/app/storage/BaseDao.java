/*
 * Shared SQLite helpers for table-specific data access classes. Subclasses supply mapRow to turn
 * the cursor's current row into a FolderItem, and the helpers here run queries, map rows and close
 * cursors. Each insert, update or delete runs in its own transaction, which is committed only if
 * the database call returns normally. The id variants match on the _id column.
 */
package app.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDao {

    protected SQLiteDatabase db;


    public BaseDao(SQLiteDatabase db) {
        this.db = db;
    }

    protected abstract FolderItem mapRow(Cursor cursor);

    /**
     * Walks every row from the first and maps each in order. A null cursor yields an empty list,
     * and the cursor is closed even if mapRow throws, so callers must not read from it afterwards.
     */
    protected List toList(Cursor c) {
        List items = new ArrayList();
        if (c == null) {
            return items;
        }
        try {
            c.moveToFirst();
            for (int i = 0; i < c.getCount(); i++) {
                items.add(mapRow(c));
	c.moveToNext();
            }
        } finally {
            c.close();
        }
        return items;
    }


    protected int deleteById(String table, Long id) {
        return deleteWhere(table, "_id=?", new String[] { String.valueOf(id) });
    }

    protected int deleteWhere(String table, String whereClause, String[] whereArgs) {
        db.beginTransaction();
        try {
            int affected = db.delete(table, whereClause, whereArgs);
            db.setTransactionSuccessful();
            return affected;
        } finally {
            db.endTransaction();
        }
    }

    protected long insertRow(String table, ContentValues values) {
        db.beginTransaction();
        try {
            long id = db.insert(table, null, values);
            db.setTransactionSuccessful();
            return id;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Maps only the first row of the result and returns null when no row matches. Extra rows are
     * ignored, and the cursor is closed on every path.
     */
    protected FolderItem queryOne(String table, String[] columns, String whereClause,
            String[] whereArgs, String groupBy, String having, String orderBy) {
        Cursor c = db.query(table, columns, whereClause, whereArgs, groupBy, having, orderBy);
        FolderItem item = null;
        try {
            if (c.getCount() > 0) {
                c.moveToFirst();
                item = mapRow(c);
            }
        } finally {
	c.close();
        }
        return item;
    }

    protected int updateById(String table, ContentValues values, Long id) {
        return updateWhere(table, values, "_id=?", new String[] { String.valueOf(id) });
    }

    protected int updateWhere(String table, ContentValues values, String whereClause, String[] whereArgs) {
        db.beginTransaction();
        try {
            int affected = db.update(table, values, whereClause, whereArgs);
            db.setTransactionSuccessful();
            return affected;
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Returns an open cursor over all columns and rows; the caller owns it and must close it.
     */
    protected Cursor queryOrdered(String table, String orderBy) {
        return db.query(table, null, null, null, null, null, orderBy);
    }

    protected FolderItem findById(String table, Long id) {
        return queryOne(table, null, "_id=?", new String[] { String.valueOf(id) }, null, null, null);
    }


}
