/*
 * Keeps content records in step with downloads through a ContentDao opened on the shared writable
 * database at construction. A finished task marks its record viewable and stores the file name. A
 * link URI yields a new record keyed by the link's unique id, filled from product info or else
 * from the link's file name. After a successful lookup the thumbnail fetch runs on a new thread,
 * so the record is returned without waiting for it.
 */
package app.download.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import app.error.ContentException;
import app.download.api.Repository;
import app.storage.ContentDao;
import app.storage.ContentRecord;
import content.store.ContentDatabaseHolder;
import download.manager.DownloadManager;
import jp.co.zalsavel.viewer.thumbnail.ThumbnailManager;
import ixtezo.ProductInfoApi;
import ixtezo.ViewerLink;

public class DownloadRepository implements Repository {
    private ContentDao dao;
    public DownloadRepository(Context context) {
        // get db ref
        ContentDatabaseHolder holder = ContentDatabaseHolder.getInstance();
        SQLiteOpenHelper helper = holder.getHelper();
        SQLiteDatabase db = helper.getWritableDatabase();
        dao = new ContentDao(db);
    }

    // 既存エントリを更新。新規にエントリを追加する場合は createEntryFromUri() を使用する。
    @Override
    public ContentRecord updateEntry(DownloadManager.DownloadTask t) {
        // The task's request id is the content-id key; a null lookup leaves the database untouched
        // and is returned as is.
        ContentRecord e = dao.findByCid(t.getRequestId());
        if (e != null) {
            e.setFileName(t.getRequest().getFileName());
            e.setCanView(true);
            dao.update(e);
        }
        return e;
    }

    // URIから新規エントリを作成
    @Override
    public ContentRecord createEntryFromUri(Uri uri) {
        // parse uri
        String url = null;
        ViewerLink link = new ViewerLink(uri);
        Uri finalUri = link.getOriginalUri();
        String id = null;
        // A link without an original URI produces no record and returns null.
        if (finalUri == null) {
            return null;
        }

        id = link.getUniqueId();

        // すでにDBに情報がある場合は何もせず終了
        if (dao.findByCid(id) != null) {
            // An existing entry is neither changed nor returned; the caller gets null, as for an
            // unparsable link.
            return null;
        }
        ContentRecord entry = new ContentRecord();
        entry.setCid(id);
        // New records stay unviewable until updateEntry sees the matching download finish.
        entry.setCanView(false);

        // web apiから情報取得する
        ProductInfoApi info = null;
        try {
            info = ProductInfoApi.loadInBackground(id);
        } catch (ContentException e) {
            // do nothing.
        }
        // info stays null when loading threw, so a thrown ContentException and a non-SUCCESS
        // status both take this fallback.
        if (info == null || info.getStatus() != ProductInfoApi.Status.SUCCESS) {
            // Web apiの情報取得に失敗した場合は、リンクに含まれる文字列をタイトルと作者に入れる。
            entry.setTitle(link.getFileName());
            entry.setAuthor(link.getFileName());
            dao.insert(entry);
            return entry;
        }

        entry.setTitle(info.getTitle());
        entry.setTitleSort(info.getTitleKana());
        entry.setAuthor(info.getAuthor());
        entry.setAuthorSort(info.getAuthorKana());

        dao.insert(entry);

        // 別スレッドからサムネイル画像DL
        final String uniqueId = id;
        url = info.getUrl();
        final String imgurl = url;
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ThumbnailManager.getInstance().downloadAsync(imgurl, uniqueId);
                } catch (ContentException e) {
                    // サムネイル取得の失敗は無視する
                }
            }
        });
        th.start();

        return entry;
    }


}
