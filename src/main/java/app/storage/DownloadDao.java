/*
 * Reads and writes rows of the download table, turning each row into a DownloadRecord and back on
 * top of BaseDao helpers for query, insert, update and delete. Dates are stored as text in the
 * created column using FolderItem's shared DateFormat, and error codes are stored as the text form
 * of the error value. Records are looked up by id, cid or status, and removeFirstPending deletes
 * the oldest row whose status is 1.
 */
package app.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import app.error.ContentException;
import app.error.ErrorCode;

/**
 * DAO for the download table. mapRow and insertRecord must stay mirrored: each record getter is
 * written to the same column its setter reads back from, e.g. getSiteId goes to siteId and siteId
 * comes back through setSiteId.
 */
public class DownloadDao extends BaseDao {

    public DownloadDao(SQLiteDatabase db) {
        super(db);
    }

    @Override
    protected FolderItem mapRow(Cursor cursor) {
        DownloadRecord record = new DownloadRecord();
        record.setId(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
        record.setSiteId(cursor.getString(cursor.getColumnIndex("siteId")));
        record.setCid(cursor.getString(cursor.getColumnIndex("cid")));
        record.setUri(Uri.parse(cursor.getString(cursor.getColumnIndex("uri"))));
        record.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
        record.setStoreDir(cursor.getString(cursor.getColumnIndex("storeDir")));
        record.setTmpStoreDir(cursor.getString(cursor.getColumnIndex("tmpStoreDir")));
        record.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
        // An empty or null errorCode leaves the record's error unset. This matches insertRecord,
        // which writes errorCode only when an error is present.
        String errorCode = cursor.getString(cursor.getColumnIndex("errorCode"));
        if (!TextUtils.isEmpty(errorCode)) {
            record.setError(ErrorCode.valueOf(errorCode));
        }
        record.setSize(cursor.getLong(cursor.getColumnIndex("totalBytes")));
        record.setProgress(cursor.getLong(cursor.getColumnIndex("currentBytes")));
        // The created text is parsed back into the record's updated date. Text the shared format
        // cannot parse becomes a ContentException with VE_01028.
        String created = cursor.getString(cursor.getColumnIndex("created"));
        DateFormat sdf = FolderItem.getDateFormat();
        try {
            record.setUpdated(sdf.parse(created));
        } catch (ParseException e) {
            throw new ContentException(e, ErrorCode.VE_01028);
        }
        return record;
    }

    public void deleteRecord(DownloadRecord info) {
        deleteById("download", info.getId());
    }

    public void deleteByCid(String cid){
        deleteWhere("download", "cid=?", new String[] { cid });
    }

    /**
     * status=1の先頭レコードを削除
     */
    public void removeFirstPending() {
        // Limit 1 with _id ascending selects the oldest row with status 1; the bound argument is
        // the text "1".
        Cursor cursor = db.query("download", null, "status=?", new String[] { String.valueOf(1) }, null, null, BaseColumns._ID + " ASC", String.valueOf(1));
        int count = cursor.getCount();
        // When no row matches, the cursor is still closed before returning.
        if (count <= 0) {
            cursor.close();
            return;
        }
        cursor.moveToFirst();
        // The row is mapped before the cursor closes because mapRow reads the cursor's current
        // position. Deletion then goes by the mapped id.
        DownloadRecord info = (DownloadRecord) mapRow(cursor);
        cursor.close();
        deleteRecord(info);
    }

    /**
     * ダウンロードアイテムの数を取得
     */
    public int countRecords() {
        // A null order fetches every row just to read the cursor count.
        Cursor cursor = queryOrdered("download", null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * ダウンロードアイテムを追加
     */
    public void insertRecord(DownloadRecord info) {
        ContentValues values = new ContentValues();
        values.put("siteId", info.getSiteId());
        values.put("cid", info.getCid());
        values.put("uri", info.getUri().toString());
        // An empty or null file name is left out, so the row keeps the column default. Likewise,
        // errorCode is written only for a non-null error.
        CharSequence fileName = info.getFileName();
        if (!TextUtils.isEmpty(fileName)) {
            values.put("fileName", fileName.toString());
        }
        values.put("status", Integer.valueOf(info.getStatus()));
        if (info.getError() != null) {
            values.put("errorCode", info.getError().toString());
        }
        values.put("storeDir", info.getStoreDir());
        values.put("tmpStoreDir", info.getTmpStoreDir());
        values.put("totalBytes", Long.valueOf(info.getSize()));
        values.put("currentBytes", Long.valueOf(info.getProgress()));
        // The record's updated date is written as created, falling back to the current time;
        // mapRow reads it back into updated.
        DateFormat sdf = FolderItem.getDateFormat();
        if (info.getUpdated() != null) {
            values.put("created", sdf.format(info.getUpdated()));
        } else {
            values.put("created", sdf.format(new Date()));
        }
        // The id returned by insertRow is stored on the record, so later updateRecord and
        // deleteRecord calls address this row.
        long id = insertRow("download", values);
        info.setId(id);
    }

    /**
     * ダウンロードアイテムをリスト
     */
    public List listRecords(String orderBy) {
        Cursor cursor = null;
        // A null or empty order falls back to _id ascending. Any other text is passed to the query
        // as the ORDER BY clause.
        if (TextUtils.isEmpty(orderBy)) {
            cursor = queryOrdered("download", BaseColumns._ID + " ASC");
        } else {
            cursor = queryOrdered("download", orderBy);
        }
        List list = toList(cursor);
        cursor.close();
        return list;
    }

    /**
     * 最新のcidのダウンロードアイテムを取得
     */
    public DownloadRecord findLatestByCid(String cid) {
        // created DESC puts the newest row first, and only that row is mapped; when no row matches
        // the result is null. String.valueOf turns a null cid into the text "null".
        Cursor cursor = db.query("download", null, "cid=?", new String[]{String.valueOf(cid)}, null, null, "created DESC");
        if (cursor.getCount() <= 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        DownloadRecord info = (DownloadRecord) mapRow(cursor);
        cursor.close();
        return info;
    }

    /**
     * ひとつのcidのダウンロードアイテムを取得
     */
    public DownloadRecord findOneByCid(String cid) {
        // No order is given, so when several rows share the cid, the database decides which one
        // comes back.
        return (DownloadRecord) queryOne("download", null, "cid=?", new String[]{String.valueOf(cid)}, null, null, null);
    }

    public DownloadRecord findRecordById(Long id){
        return (DownloadRecord) findById("download", id);
    }

    public List listByStatus(int status){
        // Same as listByStatusOrdered with _id ascending, so the oldest inserted rows come first.
        return listByStatusOrdered(status, BaseColumns._ID + " ASC");
    }

    public List listByStatusOrdered(int status, String orderBy){
        Cursor cursor = db.query("download", null, "status=?", new String[]{String.valueOf(status)}, null, null, orderBy);
        List list = toList(cursor);
        cursor.close();
        return list;
    }

    /**
     * Writes only the columns present in values and leaves the rest of the row as stored.
     */
    public void updateValues(long id, ContentValues values){
        updateById("download", values, id);
    }

    public void updateRecord(DownloadRecord info){
        // Unlike insertRecord, this does not write created, so the stored creation text stays. An
        // empty file name or a null error is skipped, so the old stored value stays instead of
        // being cleared.
        ContentValues values = new ContentValues();
        // _id is written with the same id used in the WHERE clause, so the key does not change.
        values.put("_id", info.getId());
        values.put("siteId", info.getSiteId());
        values.put("cid", info.getCid());
        values.put("uri", info.getUri().toString());
        CharSequence fileName = info.getFileName();
        if (!TextUtils.isEmpty(fileName)) {
            values.put("fileName", fileName.toString());
        }
        values.put("status", Integer.valueOf(info.getStatus()));
        if (info.getError() != null) {
            values.put("errorCode", info.getError().toString());
        }
        values.put("storeDir", info.getStoreDir());
        values.put("tmpStoreDir", info.getTmpStoreDir());
        values.put("totalBytes", Long.valueOf(info.getSize()));
        values.put("currentBytes", Long.valueOf(info.getProgress()));
        updateById("download", values, info.getId());
    }
}
