/*
 * Reads and writes rows of the content table, using mapRow to turn each row into a ContentRecord
 * and BaseDao for transactions and cursor handling. The created column is stored as text in
 * FolderItem's shared date format, so insert and mapRow must agree on that format. A record
 * inserted without a folder is placed in the folder returned by FolderDao.findMasterFolder, and
 * the generated row id is written back into the record.
 */
package app.storage;

import app.error.ContentException;
import app.error.ErrorCode;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

/**
 * コンテンツに関する情報をデータベースの「content」テーブルから操作する。
 */
public class ContentDao extends BaseDao {


    public ContentDao(SQLiteDatabase database) {
        super(database);
    }


    /**
     * Reads each column by name from the cursor's current row, and only a stored can_view of 1
     * counts as true. A created value the date format cannot parse becomes a ContentException with
     * VE_01027, raised without a checked declaration.
     */
    @Override
    public FolderItem mapRow(Cursor c) {
        ContentRecord item = new ContentRecord();
        item.setId(c.getLong(c.getColumnIndex("_id")));
        item.setFolderId(c.getLong(c.getColumnIndex("folderId")));
        item.setCid(c.getString(c.getColumnIndex("cid")));
        item.setTitle(c.getString(c.getColumnIndex("title")));
        item.setTitleSort(c.getString(c.getColumnIndex("title_sort")));
        item.setAuthor(c.getString(c.getColumnIndex("author")));
        item.setAuthorSort(c.getString(c.getColumnIndex("author_sort")));
        item.setFileName(c.getString(c.getColumnIndex("file_name")));
        item.setCanView(c.getInt(c.getColumnIndex("can_view")) == 1);
        item.setErrorCode(c.getString(c.getColumnIndex("error_code")));
        item.setResumePosition(c.getLong(c.getColumnIndex("resume_position")));

        String createdStr = c.getString(c.getColumnIndex("created"));
        DateFormat format = FolderItem.getDateFormat();
        try {
            item.setCreated(format.parse(createdStr));
        } catch (ParseException e) {
	    ContentException exception = new ContentException(e, ErrorCode.VE_01027);
            throw sneakyThrow(exception);
        }
        return item;
    }

    /**
     * content DBからコンテンツを削除する。
     * @param c 削除するコンテンツ
     */
    public void deleteContent(ContentRecord c) {
        deleteById("content", c.getId());
    }

    /**
     * content DBからコンテンツを削除する。
     * cidを指定して削除する。
     * @param cid 削除するコンテンツのcid
     */
    public void deleteByCid(String cid) {
        deleteWhere("content", "cid=?", new String[] { cid });
    }

    /**
     * コンテンツをDBに登録する。
     * folderIdがnullの場合はデフォルトフォルダに設定する。
     * @param contentRecord 登録するコンテンツ
     */
    public void insert(ContentRecord contentRecord) {
        ContentValues values = new ContentValues();
        values.put("title", contentRecord.getTitle());
        values.put("title_sort", contentRecord.getTitleSort());
        values.put("author", contentRecord.getAuthor());
        values.put("author_sort", contentRecord.getAuthorSort());
        values.put("file_name", contentRecord.getFileName());
        values.put("cid", contentRecord.getCid());
        values.put("can_view", contentRecord.isCanView() ? 1 : 0);
        values.put("error_code", contentRecord.getErrorCode());
        values.put("resume_position", contentRecord.getResumePosition());
        DateFormat format = FolderItem.getDateFormat();
 	// A record with no created date is stamped with the current time, but the stamp goes only into
 	// the row and is not set back on the record.
 	if (contentRecord.getCreated() != null) {
	    values.put("created", format.format(contentRecord.getCreated()));
        } else {
            values.put("created", format.format(new Date()));
        }

        // The default folder's id is set on the record as well as on the row, so the caller can
        // see where the content was filed.
        if (contentRecord.getFolderId() == null) {
            Folder defaultFolder = new FolderDao(db).findMasterFolder();
            Long defaultFolderId = defaultFolder.getId();
            contentRecord.setFolderId(defaultFolderId);
            values.put("folderId", defaultFolderId);
        } else {
            values.put("folderId", contentRecord.getFolderId());
        }
        // SQLiteDatabase.insert returns -1 when the row is rejected, and that value is stored as
        // the record's id unchanged.
        long id = insertRow("content", values);
        contentRecord.setId(id);
    }

    /**
     * contents DBの「content」テーブルを取得する。
     * @return 「content」テーブルの全データ
     */
    public List getAll() {
        Cursor cursor = db.query("content", null, null, null, null, null, null);
        List rc = toList(cursor);
        cursor.close();
        return rc;
    }

    /**
     * cidを指定して該当するコンテンツを取得する。
     * @param cid 検索するコンテンツのcid
     * @return 検索されたコンテンツ、ヒットしない場合はnull
     */
    public ContentRecord findByCid(String cid) {
        // String.valueOf turns a null cid into the text "null", which is then matched literally.
        // If several rows share a cid, only the first returned row is mapped.
        return (ContentRecord) queryOne("content", null, "cid=?", new String[] { String.valueOf(cid) },
            null, null, null);
    }

    /**
     * 指定したフォルダIDに属するコンテンツを取得する。
     * @param folderId 検索するフォルダID
     * @param orderBy 指定したフィールドでの昇順または降順
     * @return 検索されたコンテンツ
     */
    public List findByFolder(Long folderId, String orderBy) {
        // A null or empty orderBy falls back to ascending _id, so ids 12, 3 and 7 come back as 3,
        // 7, 12.
        if (TextUtils.isEmpty(orderBy)) {
            orderBy = "_id ASC";
        }
        // The folder id is bound as text, so 5 becomes "5" and a null id becomes "null".
        Cursor cursor = db.query("content", null, "folderId=?", new String[] { folderId
                + "" }, null, null, orderBy);
        List rc = toList(cursor);
        cursor.close();
        return rc;
    }


    /**
     * 指定したフォルダIDに属するコンテンツを取得する。
     * canViewがtrueの場合は閲覧可能なコンテンツのみを取得する。
     * @param folderId 検索するフォルダID
     * @param orderBy 指定したフィールドでの昇順または降順
     * @param canView 閲覧可能なコンテンツのみに絞り込むか
     * @return 閲覧可能なコンテンツ、またはすべてのコンテンツ
     */
    public List findByFolderFiltered(Long folderId, String orderBy, boolean canView) {
        if (TextUtils.isEmpty(orderBy)) {
            orderBy = "_id ASC";
        }
        Cursor cursor;
        // With canView set, only rows whose can_view is exactly 1 are kept; otherwise the folder
        // is the only filter, as in findByFolder.
        if (canView) {
            cursor = db.query("content", null, "folderId=? AND can_view=1", new String[] {
                    folderId + "" }, null, null, orderBy);
        } else {
            cursor = db.query("content", null, "folderId=? ", new String[] { folderId + "" },
                null, null, orderBy);
        }
        List rc = toList(cursor);
        cursor.close();
        return rc;
    }

    /**
     * contents DBの「content」テーブルの情報を更新する。
     * @param content 更新するコンテンツ
     */
    public void update(ContentRecord content) {
        // Writes every column except _id and created, so an existing row's creation date is never
        // changed here; the row is located by the record's id.
        ContentValues values = new ContentValues();
        values.put("folderId", content.getFolderId());
        values.put("title", content.getTitle());
        values.put("title_sort", content.getTitleSort());
        values.put("author", content.getAuthor());
        values.put("author_sort", content.getAuthorSort());
        values.put("file_name", content.getFileName());
        values.put("cid", content.getCid());
        values.put("can_view", content.isCanView() ? 1 : 0);
        values.put("error_code", content.getErrorCode());
        values.put("resume_position", content.getResumePosition());
        updateById("content", values, content.getId());
    }

    // 検査例外を宣言せずに送出する。
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The RuntimeException return type only lets callers write throw sneakyThrow(...); the
        // method itself never returns normally.
        throw (T) thrown;
    }
}
