/*
 * Reads and deletes rows of the thumbnail table, mapping each row to a Thumbnail through BaseDao
 * helpers. Lists come back in _id order unless a caller supplies its own ORDER BY text, and
 * findNotCompleted filters on status. Nothing here inserts or updates rows.
 */
package app.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.List;

import app.error.ContentException;
import app.error.ErrorCode;

public class ThumbnailDao extends BaseDao {

    public ThumbnailDao(SQLiteDatabase db) {
        super(db);
    }

    @Override
    protected FolderItem mapRow(Cursor cursor) {
        Thumbnail thumbnail = new Thumbnail();
        thumbnail.setId(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
        thumbnail.setCid(cursor.getString(cursor.getColumnIndex("cid")));
        thumbnail.setTotalPages(cursor.getInt(cursor.getColumnIndex("totalPages")));
        thumbnail.setCurrentPages(cursor.getInt(cursor.getColumnIndex("currentPages")));
        thumbnail.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
        // An empty or null errorCode leaves the thumbnail's error unset.
        String errorCode = cursor.getString(cursor.getColumnIndex("errorCode"));
        if (!TextUtils.isEmpty(errorCode)) {
            thumbnail.setErrorCode(ErrorCode.valueOf(errorCode));
        }
        // created is parsed with FolderItem's shared format; text that cannot be parsed becomes a
        // ContentException with VE_01029.
        String created = cursor.getString(cursor.getColumnIndex("created"));
        DateFormat sdf = FolderItem.getDateFormat();
        try {
            thumbnail.setCreated(sdf.parse(created));
        } catch (ParseException e) {
            throw new ContentException(e, ErrorCode.VE_01029);
        }

        return thumbnail;
    }

    public void deleteThumbnail(Thumbnail thumbnail) {
        deleteById("thumbnail", thumbnail.getId());
    }

    /**
     * 指定したcidのサムネイルレコードを削除
     */
    public void deleteByCid(String cid){
        // Removes every row with that cid, not just one.
        deleteWhere("thumbnail", "cid=?", new String[]{cid});
    }

    /**
     * 全てのサムネイルレコードを取得
     */
    public List listAll() {
        return listOrdered(BaseColumns._ID + " ASC");
    }

    /**
     * 全てのサムネイルレコードを取得
     */
    public List listOrdered(String orderBy) {
        Cursor cursor = null;
        // A null or empty order falls back to _id ascending.
        if (TextUtils.isEmpty(orderBy)) {
            cursor = queryOrdered("thumbnail", BaseColumns._ID + " ASC");
        } else {
            cursor = queryOrdered("thumbnail", orderBy);
        }
        List list = toList(cursor);
        cursor.close();
        return list;
    }

    /**
     * ステータスが3以外のサムネイルリストを取得
     */
    public List findNotCompleted() {
        // The status is bound as the text "3", and rows come back with the oldest id first.
        Cursor cursor = db.query("thumbnail", null, "status!=?", new String[] { String.valueOf(3) }, null, null, BaseColumns._ID + " ASC");
        List list = toList(cursor);
        cursor.close();
        return list;
    }
}
