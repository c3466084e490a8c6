/*
 * Coordinates registering and removing downloaded content across the content, download and
 * thumbnail tables and the stored files. It is a process-wide singleton: init must run before
 * getInstance, which otherwise throws IllegalStateException. Each operation fetches a writable
 * database from ContentDatabaseHolder. Registration hands entry creation to the service registered
 * for the download's type, then marks unsupported or failed content as unviewable, and only
 * viewable content reaches the content listener.
 */
package app.storage;

import app.error.ContentException;
import app.error.ErrorCode;
import app.viewer.AppContainer;
import app.viewer.ContentStorage;
import app.document.DocumentLoader;
import download.manager.DownloadManager;
import app.registry.ServiceRegistry;
import content.store.ContentDatabaseHolder;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.List;

/**
 * ダウンロードされたコンテンツの登録、削除を制御する。
 */
public class ContentRepository {

    /**
     * Set only by init; calling init again replaces it.
     */
    private static ContentRepository instance;


    /**
     * インスタンス生成。
     * DBなどの初期化はここでは行わない。
     */
    private ContentRepository(Context context) {
    	
    }

    /**
     * 作成したインスタンスを返す。
     */
    public static ContentRepository getInstance() {
        if (instance == null) {
            throw new IllegalStateException("not initialized.");
        }
        return instance;
    }
    
    public static void init(Context context) {
        instance = new ContentRepository(context);
    }


    /**
     * 指定したコンテンツをDBから削除する。
     * 付随する情報とダウンロードファイルも削除する。
     * @param content 削除するコンテンツ
     */
    public void removeContent(ContentRecord content) {
        if (content == null) {
            return;
        }
        removeByCid(content.getCid());
    }

    /**
     * 指定したcidのコンテンツをDBから削除する。
     * 付随する情報とファイルも削除する。
     * @param cid 削除するコンテンツのCID
     */
    public void removeByCid(String cid) {
        if (TextUtils.isEmpty(cid)) {
            return;
        }
        // Rows are deleted from the three tables by cid, then the files are removed. Each DAO
        // delete commits on its own, so a failure partway leaves the earlier tables already
        // cleared.
        SQLiteDatabase db = ContentDatabaseHolder.getInstance().getHelper().getWritableDatabase();
        new ContentDao(db).deleteByCid(cid);
        new DownloadDao(db).deleteByCid(cid);
        new ThumbnailDao(db).deleteByCid(cid);
        // A missing storage location is ignored, so removing content whose files are already gone
        // still succeeds.
        try {
            ContentStorage.create(cid, null, AppContainer.getInstance().getRootPath()).delete();
        } catch (FileNotFoundException ignored) {
        }
    }


    /**
     * 指定したフォルダに属するコンテンツをfor-eachで削除する。
     * @param folder 削除するコンテンツを持つフォルダ
     */
    public void removeFolderContents(Folder folder) {
        SQLiteOpenHelper helper = ContentDatabaseHolder.getInstance().getHelper();
        ContentDao contentDao = new ContentDao(helper.getWritableDatabase());
        // Lists the folder's content once and then removes each item by cid, so each item also
        // loses its download and thumbnail rows and its files.
        List contentsInFolder = contentDao.findByFolder(folder.getId(), null);
        for (Iterator i = contentsInFolder.iterator(); i.hasNext();) {
            ContentRecord c = (ContentRecord) i.next();
            removeContent(c);
        }
    }

    /**
     * ダウンロードの種類に応じた処理クラスにコンテンツの登録を引き継ぐ。
     * 未対応のファイル形式やエラーコードがある場合は閲覧不可とする。
     * @param downloadTask ダウンロードタスク
     * @return 生成されたコンテンツ.
     * @throws ContentException
     */
    public ContentRecord registerDownload(DownloadManager.DownloadTask downloadTask) throws ContentException {
        // ここでnullが返された場合、種類（type）に問題がある。
        ContentRecord content = ServiceRegistry.getInstance().get(downloadTask.getType()).createRepository().updateEntry(downloadTask);
        if (content == null) {
	    throw new ContentException(ErrorCode.VE_02045);
        }
        SQLiteOpenHelper helper = ContentDatabaseHolder.getInstance().getHelper();
        ContentDao contentDao = new ContentDao(helper.getWritableDatabase());
        // An unsupported file name gets the error code 9999_001 and is saved, which makes the next
        // check mark the content unviewable.
        if (!DocumentLoader.isSupported(content.getFileName())) {
	    content.setErrorCode("9999_001");
            contentDao.update(content);
        }
        // Any non-empty error code, whether it came with the entry or was just set, makes the
        // content unviewable and returns it without notifying the listener.
        if (!TextUtils.isEmpty(content.getErrorCode())) {
            content.setCanView(false);
            contentDao.update(content);
            return content;
        }
        AppContainer.getInstance().getContentListener().onContentRegistered(content);
        return content;
    }


}
