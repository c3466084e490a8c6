/*
 * Maps rows of the folder table to Folder objects and back through BaseDao helpers. The master
 * column holds 1 or 0, and created holds text in FolderItem's shared date format.
 * ensureMasterFolder relies on hasMasterFolder to add a master folder only when none exists, and
 * findMasterFolder reads that folder back.
 */
package app.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import app.error.ContentException;
import app.error.ErrorCode;

public class FolderDao extends BaseDao {

    public FolderDao(SQLiteDatabase db) {
        super(db);
    }

    private boolean hasMasterFolder() {
        // Any row with master set to 1 counts, whether there is one such row or several.
        Cursor cursor = db.query("folder", null, "master=?", new String[] { "1" }, null, null, null);
        boolean hasMaster = cursor.getCount() > 0;
        cursor.close();
        return hasMaster;
    }

    @Override
    public FolderItem mapRow(Cursor cursor) {
        Folder folder = new Folder();
        folder.setId(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
        folder.setName(cursor.getString(cursor.getColumnIndex("name")));
        // Only the value 1 means master; 0 or any other number reads as false.
        folder.setMaster(cursor.getInt(cursor.getColumnIndex("master")) == 1);
        // Creation text that cannot be parsed is reported as a ContentException with VE_01030.
        String created = cursor.getString(cursor.getColumnIndex("created"));
        DateFormat sdf = FolderItem.getDateFormat();
        try {
            folder.setCreated(sdf.parse(created));
            return folder;
        } catch (ParseException e) {
            throw new ContentException(e, ErrorCode.VE_01030);
        }
    }

    public void deleteFolder(Folder folder) {
        deleteById("folder", folder.getId());
    }

    public void insertFolder(Folder folder) {
        ContentValues values = new ContentValues();
        values.put("name", folder.getName());
        // The flag is stored as 1 or 0 to match the master=? queries, which bind "1".
        values.put("master", Integer.valueOf(folder.isMaster() ? 1 : 0));
        DateFormat sdf = FolderItem.getDateFormat();
        // A null creation date is replaced with the current time. The generated id is then written
        // back to the folder.
        if (folder.getCreated() != null) {
            values.put("created", sdf.format(folder.getCreated()));
        } else {
            values.put("created", sdf.format(new Date()));
        }
        long id = insertRow("folder", values);
        folder.setId(id);
    }

    /**
     * フォルダを全て取得
     */
    public List listAll() {
        return listOrdered(BaseColumns._ID + " ASC");
    }

    /**
     * フォルダを全て取得
     */
    public List listOrdered(String orderBy) {
        Cursor cursor = null;
        // A null or empty order falls back to _id ascending; any other text is used as the ORDER
        // BY clause.
        if (TextUtils.isEmpty(orderBy)) {
            cursor = queryOrdered("folder", BaseColumns._ID + " ASC");
        } else {
            cursor = queryOrdered("folder", orderBy);
        }
        List list = toList(cursor);
        cursor.close();
        return list;
    }

    /**
     * マスタフォルダを取得
     */
    public Folder findMasterFolder() {
        return (Folder) queryOne("folder", null, "master=?", new String[] { "1" }, null, null, null);
    }

    public Folder findFolderById(Long folderId){
        return (Folder) findById("folder", folderId);
    }

    /**
     * マスタフォルダを保証する
     * @param name マスタフォルダの名称
     */
    public void ensureMasterFolder(String name){
        // Once a master row exists, later calls return without inserting.
        if(hasMasterFolder()){
            return;
        }

        Folder folder = new Folder();
        folder.setName(name);
        folder.setMaster(true);
        folder.setCreated(new Date());

        insertFolder(folder);
    }

    public void updateFolder(Folder folder){
        // Only name and master are written; the stored created text is left unchanged.
        ContentValues values = new ContentValues();
        values.put("name", folder.getName());
        values.put("master", Integer.valueOf(folder.isMaster() ? 1 : 0));
        updateById("folder", values, folder.getId());
    }
}
