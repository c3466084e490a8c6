package app.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.HashMap;
import java.util.Map;

import app.bookxml.BookContentStore;
import app.document.Document;
import app.document.DocumentOpener;
import app.storage.ContentRecord;
import app.storage.ContentRepository;
import app.storage.DatabaseManager;
import app.storage2.StoragePath;
import crypto.CredentialCipher;
import androidx.documentfile.provider.DocumentFile;
import download.manager.DownloadManager;
import jp.co.zalsavel.viewer.thumbnail.ThumbnailManager;

/**
 * The app's shared components, filled by the Application at start and read everywhere else: the
 * application context, the managers, the document openers by document class, and the paths of
 * the stored works.
 */
public final class AppContainer {
    private static final AppContainer INSTANCE = new AppContainer();

    private Context context;
    private DownloadManager downloadManager;
    private ThumbnailManager thumbnailManager;
    private ItemRepository itemRepository;
    private ContentRepository contentRepository;
    private DatabaseManager databaseManager;
    private BookContentStore bookContentStore;
    private CredentialCipher cipher;
    private final ContentIndex contentIndex = new ContentIndex();
    private final Map<Class<?>, DocumentOpener> openers = new HashMap<>();
    /** Thumbnails decoded for the lists, by work id. */
    private final LruCache<String, Bitmap> bitmapCache = new LruCache<>(64);

    private AppContainer() {
    }

    public static AppContainer getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    public void setDownloadManager(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }

    public ThumbnailManager getThumbnailManager() {
        return thumbnailManager;
    }

    public void setThumbnailManager(ThumbnailManager thumbnailManager) {
        this.thumbnailManager = thumbnailManager;
    }

    public ItemRepository getItemRepository() {
        return itemRepository;
    }

    public void setItemRepository(ItemRepository itemRepository) {
        this.itemRepository = itemRepository;
    }

    public ContentRepository getRepository() {
        return contentRepository;
    }

    public void setContentRepository(ContentRepository contentRepository) {
        this.contentRepository = contentRepository;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public void setDatabaseManager(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    public void setBookContentStore(BookContentStore bookContentStore) {
        this.bookContentStore = bookContentStore;
    }

    /** The cipher of the stored login credentials. */
    public synchronized CredentialCipher getCipher() {
        if (cipher == null) {
            cipher = new CredentialCipher(context);
        }
        return cipher;
    }

    /**
     * Keeps each work's details (title, author, file name) in its folder, in the file of the
     * {@link BookContentStore}, from which the recovery rebuilds the collection: written when a
     * download is registered and when the work's details are updated.
     */
    public final class ContentCache {
        public void put(ContentRecord content) {
            String name = bookContentStore.getContentFileName();
            DocumentFile dir = ContentStorage.getDocument(content.getCid(), null, context);
            if (dir != null && util2.DocumentFiles.findDocument(dir, name) == null) {
                util2.DocumentFiles.createDocument(dir, name);
            }
            bookContentStore.write(content);
        }

        /** A finished download registered in the collection. */
        public void onContentRegistered(ContentRecord content) {
            put(content);
        }
    }

    private final ContentCache contentCache = new ContentCache();

    public ContentCache getContentCache() {
        return contentCache;
    }

    /** Told of each download registered in the collection. */
    public ContentCache getContentListener() {
        return contentCache;
    }

    /** Ties the works' folders in storage to the content table (recovery). */
    public ContentIndex getContentIndex() {
        return contentIndex;
    }

    public LruCache<String, Bitmap> getBitmapCache() {
        return bitmapCache;
    }

    /** The opener that checks a document of this class before it is shown. */
    public void register(Class<? extends Document> documentClass, DocumentOpener opener) {
        openers.put(documentClass, opener);
    }

    /** Null for a document that needs no opener (a plain PDF). */
    public DocumentOpener getDocumentOpener(Document document) {
        return openers.get(document.getClass());
    }

    /** The folder of the works in the current storage. */
    public StoragePath getRootPath() {
        return ContentStorage.getStoragePath(context);
    }

    /** A work's folder. */
    public StoragePath getContentPath(String cid) {
        StoragePath root = getRootPath();
        return root.isContentUri() ? root.findChild(cid) : StoragePath.fromPath(root.getPath() + "/" + cid);
    }

    /** A file in a work's folder. */
    public StoragePath getStoragePath(String cid, String fileName) {
        StoragePath dir = getContentPath(cid);
        if (dir == null || fileName == null) {
            return dir;
        }
        return dir.isContentUri() ? dir.findChildFile(fileName) : StoragePath.fromPath(dir.getPath() + "/" + fileName);
    }
}
