/*
 * Keeps a SQLite table of content records in line with the content keys found in storage, and
 * reports progress to registered listeners. sync(method) drives one pass: onBegin first. For
 * methods 1 and 2, syncRemote then reconciles each key against the table. onComplete fires only
 * for method 1. For methods 1 and 3, each record is checked against the content index, and
 * onPrepare ends the pass. Subclasses implement loadEntry to describe one key and must assign the
 * static instance; every write goes through saveItem.
 */
package app.viewer;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.error.ContentException;
import app.error.ErrorInfo;
import app.storage.ContentDao;
import app.storage.ContentRecord;
import app.storage2.FileOps;
import app.storage2.StoragePath;
import content.store.ContentDatabaseHolder;

public abstract class ItemRepository {
    /**
     * Never assigned in this class; a subclass must set it before getInstance is called.
     */
    protected static ItemRepository instance;
    /**
     * Duplicates are allowed, so a listener added twice receives every callback twice, and
     * removeListener drops one copy.
     */
    protected List listeners = new ArrayList();
    protected ContentDao contentDao;

    protected ItemRepository() {
        // The writable database is opened at construction, so ContentDatabaseHolder must already
        // be initialized.
        SQLiteDatabase database = ContentDatabaseHolder.getInstance().getHelper().getWritableDatabase();
        this.contentDao = new ContentDao(database);
    }

    public static ItemRepository getInstance() {
        if (instance == null) {
            throw new IllegalStateException("not initialized.");
        } else {
            return instance;
        }
    }

    public void addListener(SyncListener listener) {
        this.listeners.add(listener);
    }

    protected void removeStaleItems() {
        // Each record is handed to the content index's checkItem and fires one onItemChanged, so N
        // records give N notifications.
        Iterator iterator = this.getItems().iterator();

        while (iterator.hasNext()) {
            ContentRecord item = (ContentRecord) iterator.next();
            AppContainer.getInstance().getContentIndex().checkItem(item);
            this.notifyChanged();
        }

    }

    protected abstract LicenseRequest loadEntry(String file);

    public List getItems() {
        return this.contentDao.getAll();
    }

    public String[] getKeys() {
        return FileOps.listRootNames();
    }

    /**
     * Every save marks the record viewable before writing it; a record read from the table is
     * updated, a new one inserted.
     */
    protected void saveItem(ContentRecord item) {
        item.setCanView(true);
        if (item.getId() == null) {
            this.contentDao.insert(item);
        } else {
            this.contentDao.update(item);
        }
    }

    protected boolean matchesId(ContentRecord item, String cid) {
        // Both IDs must be non-empty; two empty IDs do not match.
        return item != null && !TextUtils.isEmpty(item.getCid()) && !TextUtils.isEmpty(cid) ? cid.equals(item.getCid()) : false;
    }

    protected boolean matchesName(ContentRecord item, String file) {
        return item != null && !TextUtils.isEmpty(item.getFileName()) && !TextUtils.isEmpty(file) ? file.equals(item.getFileName()) : false;
    }

    protected void notifyPrepare() {
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            SyncListener listener = (SyncListener) iterator.next();
            listener.onPrepare();
        }

    }

    protected void notifyComplete() {
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            SyncListener listener = (SyncListener) iterator.next();
            listener.onComplete();
        }

    }

    protected void notifyError(ErrorInfo e) {
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            SyncListener listener = (SyncListener) iterator.next();
            listener.onError(e);
        }

    }

    protected void notifyBegin() {
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            SyncListener listener = (SyncListener) iterator.next();
            listener.onBegin();
        }

    }

    protected void notifyChanged() {
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            SyncListener listener = (SyncListener) iterator.next();
            listener.onItemChanged();
        }

    }

    protected void syncRemote() throws ContentException {
        String[] keys = this.getKeys();
        // With no key list, nothing is written and no listener is called.
        if (keys != null) {
            for (int index = 0; index < keys.length; ++index) {
                String cid = keys[index];
                LicenseRequest capsule = this.loadEntry(cid);
                // Invalid, downloading or unviewable entries are only reported, never written.
                if (!capsule.isValid()) {
                    this.notifyChanged();
                } else if (capsule.isDownloading()) {
                    this.notifyChanged();
                } else if (!capsule.isViewable()) {
                    this.notifyChanged();
                } else {
                    String fileName = capsule.getFileName();
                    boolean local = capsule.isStored();
                    ContentRecord item = null;
                    // A stored entry must already have a record in the content index; without one,
                    // the key is only reported.
                    if (local) {
                        StoragePath path = AppContainer.getInstance().getContentPath(cid);
                        item = AppContainer.getInstance().getContentIndex().findItem(path);
                        if (item == null) {
                            this.notifyChanged();
                            continue;
                        }
                    }

                    // With a known file name, a new record is inserted unless the stored record
                    // matches both the key and the name. Example: key "A" with name "a.epub" and a
                    // stored record with cid "A" and name "b.epub" gives a new record ("A",
                    // "a.epub").
                    if (fileName != null) {
                        if (!local || !this.matchesId(item, cid) || !this.matchesName(item, fileName)) {
                            this.insertItem(cid, fileName);
                            this.notifyChanged();
                            continue;
                        }

                        this.updateItem(item);
                        this.notifyChanged();
                    } else {
                        unmatched:
                        {
                            // With no name from the entry, only a stored record can be used. Its
                            // name must pass matchesFileName; the record is then updated if its
                            // cid equals the key, or else copied into a new record under the key.
                            if (local) {
                                if (!capsule.matchesFileName(item.getFileName())) {
                                    break unmatched;
                                }

                                if (!this.matchesId(item, cid)) {
                                    this.insertItem(cid, item.getFileName());
                                    this.notifyChanged();
                                    continue;
                                }

                                this.updateItem(item);
                                this.notifyChanged();
                                continue;
                            }

                            this.notifyChanged();
                            continue;
                        }

                        // Reached when matchesFileName rejects the stored record's name. Whichever
                        // branch it takes, every key ends with exactly one onItemChanged.
                        this.notifyChanged();
                    }
                }
            }

        }
    }

    /**
     * Any method other than 1, 2 or 3 only fires onBegin and onPrepare. Returns 1 on success, and
     * 3 after onError when syncRemote throws ContentException, which skips all later steps.
     * Example: method 2 gives onBegin, one onItemChanged per key, then onPrepare.
     */
    public int sync(int method) {
        try {
            this.notifyBegin();
            if (method == 1 || method == 2) {
                this.syncRemote();
            }

            if (method == 1) {
                this.notifyComplete();
            }

            if (method == 1 || method == 3) {
                this.removeStaleItems();
            }

            this.notifyPrepare();
            return 1;
        } catch (ContentException e) {
            this.notifyError(e.getErrorInfo());
            return 3;
        }
    }

    protected void insertItem(String cid, String fileName) {
        // Title and sort keys are taken from the file name, and the author fields are empty
        // strings.
        ContentRecord item = new ContentRecord();
        item.setCid(cid);
        item.setFileName(fileName);
        item.setTitle(fileName);
        item.setTitleSort(fileName);
        item.setAuthor("");
        item.setAuthorSort("");
        this.saveItem(item);
    }

    protected void updateItem(ContentRecord item) {
        // Re-saves the record unchanged, apart from saveItem marking it viewable.
        this.saveItem(item);
    }

    public void removeListener(SyncListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Within one sync, the calls arrive as onBegin, onItemChanged per key, onComplete,
     * onItemChanged per record, then onPrepare; onError ends the pass instead.
     */
    public interface SyncListener {
        void onComplete();

        void onError(ErrorInfo error);

        void onPrepare();

        void onItemChanged();

        void onBegin();
    }
}
