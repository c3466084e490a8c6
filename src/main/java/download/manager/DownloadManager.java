/*
 * Connects a bound DownloadService to the download table and to registered listeners. enqueue
 * rejects cids that are already viewable, finished or queued, and resumes paused or failed tasks.
 * Otherwise it inserts a row with status 4 and hands the request to the service. The service's
 * callbacks update the in-memory task and its row, then notify listeners. onComplete registers the
 * file through ContentRepository. Status values come from the code paths: onStart writes 5,
 * onError 3, pauseTask 2, enqueue and resumeTask 4, and a successful onComplete 1.
 */
package download.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import app.storage.ContentDao;
import app.storage.ContentRecord;
import app.storage.ContentRepository;
import app.storage.DownloadDao;
import app.storage.DownloadRecord;
import app.storage.ThumbnailDao;
import app.viewer.AppBootstrap;
import app.viewer.AppContainer;

import app.error.ErrorCode;

import content.store.ContentDatabaseHelper;
import content.store.ContentDatabaseHolder;

import app.error.ContentException;
import app.error.ErrorInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import jp.co.zalsavel.viewer.service.DownloadService;

/**
 * Tracks downloads run by DownloadService. Each task is kept in memory under its request's cid and
 * mirrored in the download table, and registered listeners hear of every change.
 * ContentDatabaseHolder.init must run before init, because the constructor opens the database.
 */
public class DownloadManager
        implements DownloadService.DownloadListener {
    /**
     * Pairs a stored download row with its request. completing is set when completion handling starts,
     * and finished is set once the content is registered.
     */
    public static class DownloadTask {
        private DownloadRecord record;
        private DownloadRequest request;
        /**
         * Chosen once in registerTask: the content title, or the download's file name when there
         * is no title.
         */
        private String displayName;
        private boolean completing;
        private boolean finished;
        private boolean notified;

        DownloadTask(DownloadRecord record, DownloadRequest request, String displayName) {
            this.record = record;
            this.request = request;
            this.displayName = displayName;
            this.completing = false;
            this.finished = false;
            this.notified = false;
        }

        /**
         * Static accessor that deleteTask uses to reach the record of a task it is removing.
         */
        static DownloadRecord recordOf(DownloadTask task) {
            return task.record;
        }

        /**
         * Changes only the in-memory record. The row keeps its old currentBytes until the next
         * write through the DAO.
         */
        public void resetProgress() {
            record.setProgress(0L);
        }

        public boolean isFinished() {
            return finished;
        }

        public boolean isNotified() {
            return notified;
        }

        public boolean isCompleting() {
            return completing;
        }

        /**
         * The request's cid, which is also the task's key in the tasks map.
         */
        public String getRequestId() {
            return request.getCid();
        }

        public long getCurrentBytes() {
            return record.getProgress();
        }

        public DownloadRecord getRecord() {
            return record;
        }

        public ErrorInfo getError() {
            return record.getError();
        }

        public DownloadRequest getRequest() {
            return request;
        }

        /** The download type, which picks the content handler that registers the download. */
        public String getType() {
            return request.getSiteId();
        }

        public int getStatus() {
            return record.getStatus();
        }

        public String getDisplayName() {
            return displayName;
        }

        public long getTotalBytes() {
            return record.getSize();
        }

        public void setFinished(boolean finished) {
            this.finished = finished;
        }

        public void setCompleting(boolean completing) {
            this.completing = completing;
        }
    }

    /**
     * Maps class name to the constructed manager. The constructor throws if its class is already
     * present, so a second init call throws "Already created: download.manager.DownloadManager"
     * and leaves instance unchanged.
     */
    private static HashMap instances = new HashMap();
    private static Object instanceLock = new Object();
    /**
     * Keyed by cid, in insertion order, and guarded by synchronizing on the map itself. Callbacks
     * look up the task under this lock, then work on it outside the lock.
     */
    protected LinkedHashMap tasks;

    protected ContentDao contentDao;
    protected DownloadDao downloadDao;
    protected ThumbnailDao thumbnailDao;

    protected NotificationManager notificationManager;
    /**
     * Guarded by its own monitor, and every notification loop runs while holding it. A listener
     * must not add or remove listeners from inside a callback, because the ArrayList iterator
     * would then throw ConcurrentModificationException.
     */
    protected List listeners;
    /**
     * Makes restoreAll a one-time operation for each manager.
     */
    protected boolean started;
    /**
     * Bound to the main looper; startOnService posts service calls through it when called from
     * another thread.
     */
    protected Handler handler;
    /**
     * Guards the assignments to service in onServiceConnected and unbind, and the read in isBound.
     */
    protected Object serviceLock;
    protected DownloadService service;
    protected ServiceConnection serviceConnection;
    protected Context context;
    protected static DownloadManager instance;

    private void registerTask(DownloadRecord download, DownloadRequest request, boolean autoStart) {
        boolean titleMissing;
        String displayName;
        // The display name falls back to the file name when there is no content record for the
        // cid or its title is empty.
        ContentRecord record = this.contentDao.findByCid(download.getCid());
        titleMissing = (record == null) || TextUtils.isEmpty(record.getTitle());
        displayName = (titleMissing) ? download.getFileName() : record.getTitle();
        synchronized (tasks) {
            // Keyed by cid; enqueue sets that to the request's cid, so the key matches
            // getRequestId.
            tasks.put(download.getCid(), new DownloadTask(download, request, displayName));
        }
        // When autoStart is false the task is only tracked, so it appears to listeners but does
        // not download until resumeTask.
        if (autoStart) {
            startOnService(request);
        }
    }

    /**
     * Service enqueue always happens on the main thread: directly when already there, otherwise
     * through a post. If no service is bound when the call runs, the request is dropped and the
     * task stays registered but not queued.
     */
    private void startOnService(DownloadRequest downloadRequest) {
        boolean mainThread = Looper.getMainLooper().isCurrentThread();
        if (mainThread) {
            if (service != null) {
                service.enqueue(downloadRequest);
            }
        } else {
            handler.post(() -> {
                if (service != null) {
                    service.enqueue(downloadRequest);
                }
            });
        }
    }

    /**
     * initDaos asks ContentDatabaseHolder for its helper, so that holder must be initialized first
     * or construction throws IllegalStateException.
     */
    protected DownloadManager(Context context) {
        synchronized (instanceLock) {
            String name = getClass().getName();
            if (instances.get(name) != null) {
                throw new RuntimeException("Already created: " + name);
            }
            instances.put(name, this);
        }

        this.serviceLock = new Object();
        this.tasks = new LinkedHashMap();
        this.listeners = new ArrayList();
        this.context = context;
        this.serviceConnection = createServiceConnection();
        this.notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.handler = new Handler(Looper.getMainLooper());
        initDaos();
    }

    public static DownloadManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("not initialized.");
        }
        return instance;
    }

    public static void init(Context context) {
        instance = new DownloadManager(context);
    }

    /**
     * Rebuilds each request from its stored row with the same siteId, uri, file name and cid. It
     * also sets the row id so later updates hit the same row.
     */
    private void restoreTasks(int status, boolean autoStart) {
        List downloads = this.downloadDao.listByStatus(status);
        for (DownloadRecord download : (List<DownloadRecord>) downloads) {
            DownloadRequest request = new DownloadRequest(
                    download.getSiteId(),
                    download.getUri(),
                    download.getFileName(),
                    download.getCid());
            request.setRecordId(download.getId());
            registerTask(download, request, autoStart);
        }
    }

    /**
     * onServiceDisconnected does not clear service, so this is the only place it goes back to
     * null.
     */
    public void unbind() {
        if (service != null) {
            context.unbindService(this.serviceConnection);
            synchronized (serviceLock) {
                service = null;
            }
        }
    }

    /**
     * Ids with no registered task are ignored. The download notification, id 2, is shown only when
     * Compat.isSupported returns true.
     */
    @Override
    public void onStart(String requestId) {
        DownloadTask task;
        synchronized (tasks) {
            task = (DownloadTask) tasks.get(requestId);
        }
        if (task == null) {
            return;
        }
        if (vallerex.compat.Compat.isSupported()) {
            util.DownloadNotifier notifier = new util.DownloadNotifier(context);
            String displayName = task.getDisplayName();
            Notification notification = notifier.buildDownloadNotification(displayName);
            notificationManager.notify(2, notification);
        }
        DownloadRecord record = task.getRecord();
        record.setStatus(5);
        this.downloadDao.updateRecord(record);
        synchronized (listeners) {
            Iterator listeners2 = listeners.iterator();
            while (listeners2.hasNext()) {
                DownloadListener listener = (DownloadListener) listeners2.next();
                // onCancel makes the download manager rebuild its rows, so the started one shows
                // its progress; onProgress shows the collection's row as downloading.
                listener.onCancel(requestId);
                listener.onProgress(requestId);
            }
        }
    }

    /**
     * A size already stored, that is greater than zero, is kept, but listeners still receive the
     * reported value. For example, a stored 0 with a report of 5000 stores 5000; a later report of
     * 6000 keeps 5000 and passes 6000 on.
     */
    @Override
    public void onSizeKnown(String requestId, long totalBytes) {
        DownloadTask task;
        synchronized (tasks) {
            task = (DownloadTask) tasks.get(requestId);
        }
        if (task == null) {
            return;
        }
        DownloadRecord record = task.getRecord();
        if (record.getSize() <= 0L) {
            record.setSize(totalBytes);
        }
        this.downloadDao.updateRecord(record);
        synchronized (listeners) {
            Iterator listeners2 = listeners.iterator();
            while (listeners2.hasNext()) {
                ((DownloadListener) listeners2.next()).onSizeKnown(requestId, totalBytes);
            }
        }
    }

    /**
     * Besides being a service callback, this is where onComplete sends registration failures, so
     * status 3 and the error are stored for both.
     */
    @Override
    public void onError(String siteId, String requestId, ErrorInfo errorCode) {
        DownloadTask task;
        synchronized (tasks) {
            task = (DownloadTask) tasks.get(requestId);
        }
        if (task == null) {
            return;
        }
        DownloadRecord record = task.getRecord();
        record.setStatus(3);
        record.setError(errorCode);
        this.downloadDao.updateRecord(record);
        synchronized (listeners) {
            Iterator listeners2 = listeners.iterator();
            while (listeners2.hasNext()) {
                ((DownloadListener) listeners2.next()).onError(siteId, requestId, errorCode);
            }
        }
    }

    /**
     * bytesRead is a delta added to the running total, e.g. 1000 + 512 = 1512. Only the
     * currentBytes column is written, through updateValues, rather than the whole row.
     */
    @Override
    public void onProgress(String requestId, int bytesRead) {
        DownloadTask task;
        synchronized (tasks) {
            task = (DownloadTask) tasks.get(requestId);
        }
        if (task == null) {
            return;
        }
        DownloadRecord record = task.getRecord();
        long currentBytes = record.getProgress() + bytesRead;
        record.setProgress(currentBytes);
        ContentValues values = new ContentValues();
        values.put("currentBytes", record.getProgress());
        downloadDao.updateValues(record.getId(), values);
        synchronized (listeners) {
            Iterator listeners2 = listeners.iterator();
            while (listeners2.hasNext()) {
                ((DownloadListener) listeners2.next()).onProgress(requestId);
            }
        }
    }

    @Override
    public void onComplete(String siteId, String requestId) {
        DownloadTask task;
        synchronized (tasks) {
            task = (DownloadTask) tasks.get(requestId);
        }
        if (task == null) {
            onError(siteId, requestId, ErrorCode.VE_02044);
            return;
        }
        // The task is marked completing and listeners are told before registration. finished is set
        // only after registerDownload succeeds.
        task.setCompleting(true);
        synchronized (listeners) {
            Iterator listeners2 = listeners.iterator();
            while (listeners2.hasNext()) {
                ((DownloadListener) listeners2.next()).onProgress(requestId);
            }
        }
        // If registerDownload throws ContentException, its ErrorInfo goes through onError. The
        // task then stays in the map with completing true and finished false.
        ContentRepository repository = app.viewer.AppContainer.getInstance()
                .getRepository();
        ContentRecord content;
        try {
            content = repository.registerDownload(task);
        } catch (ContentException exception) {
            onError(siteId, requestId, exception.getErrorInfo());
            return;
        }
        task.setFinished(true);
        synchronized (listeners) {
            Iterator listeners2 = listeners.iterator();
            while (listeners2.hasNext()) {
                ((DownloadListener) listeners2.next()).onProgress(requestId);
            }
        }
        DownloadRecord record = task.getRecord();
        // An empty error code on the registered content means success. The task leaves the map,
        // the row gets status 1, the content is marked viewable, and listeners get onComplete.
        if (TextUtils.isEmpty(content.getErrorCode())) {
            synchronized (tasks) {
                tasks.remove(requestId);
            }
            record.setStatus(1);
            downloadDao.updateRecord(record);
            content.setCanView(true);
            contentDao.update(content);
            synchronized (listeners) {
                Iterator listeners2 = listeners.iterator();
                while (listeners2.hasNext()) {
                    ((DownloadListener) listeners2.next()).onComplete(requestId);
                }
                return;
            }
        }
        // Any other error code keeps the finished task in the map and reports an error. "9999_001"
        // becomes VE_02042, "9999_003" becomes VE_02002, and anything else becomes VE_02039.
        ErrorCode errorCode = ErrorCode.VE_02039;
        if ("9999_001".equals(content.getErrorCode())) {
            errorCode = ErrorCode.VE_02042;
        }
        if ("9999_003".equals(content.getErrorCode())) {
            errorCode = ErrorCode.VE_02002;
        }
        onError(siteId, requestId, errorCode);
    }

    public void addListener(DownloadListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Throws IllegalStateException until bind has connected. It returns 3 when the cid is already
     * viewable (only checked in the FIRST_ONLY and START_EVERY modes) or its latest row has status
     * 1. It returns 4 when the service already has the cid queued, 2 when a paused or failed task
     * is resumed with the new uri, and 1 when a new row is inserted and started.
     */
    public int enqueue(DownloadRequest request) {
        if (service == null) {
            throw new IllegalStateException("not bind");
        }
        String cid = request.getCid();
        AppBootstrap.StartupMode startMode = AppBootstrap.getInstance().getMode();
        if (startMode == AppBootstrap.StartupMode.FIRST_ONLY || startMode == AppBootstrap.StartupMode.START_EVERY) {
            ContentRecord content = contentDao.findByCid(cid);
            if (content != null && content.isCanView()) {
                return 3;
            }
        }
        DownloadRecord existing = downloadDao.findLatestByCid(request.getCid());
        if (existing != null && existing.getStatus() == 1) {
            return 3;
        }
        if (service.isQueued(cid)) {
            return 4;
        }
        DownloadTask task;
        synchronized (tasks) {
            task = (DownloadTask) tasks.get(cid);
        }
        DownloadRecord existingDownload = task != null
                ? task.getRecord()
                : null;
        if (existingDownload != null
                && (existingDownload.getStatus() == 2
                || existingDownload.getStatus() == 3)) {
            existingDownload.setUri(request.getUri());
            this.downloadDao.updateRecord(existingDownload);
            resumeTask(cid);
            return 2;
        }
        // With 100 or more rows, removeFirstPending is called once before inserting. At exactly
        // 100 rows, that makes one call.
        if (this.downloadDao.countRecords() >= 100) {
            this.downloadDao.removeFirstPending();
        }
        DownloadRecord downloadRecord = new DownloadRecord();
        downloadRecord.setSiteId(request.getSiteId());
        downloadRecord.setUri(request.getUri());
        downloadRecord.setFileName(request.getFileName());
        AppContainer container = AppContainer.getInstance();
        // The work's folder and its working folder (tmp_files/<cid>) go to the storeDir and
        // tmpStoreDir columns.
        downloadRecord.setStoreDir(container.getContentPath(cid) != null ? container.getContentPath(cid).getPath() : "");
        downloadRecord.setTmpStoreDir(container.getRootPath().tmpFile(cid) != null ? container.getRootPath().tmpFile(cid).getPath() : "");
        downloadRecord.setCid(request.getCid());
        // New rows start with status 4, size 0 and progress 0. The id read back after insertRecord
        // becomes the request's record id.
        downloadRecord.setStatus(4);
        downloadRecord.setSize(0L);
        downloadRecord.setProgress(0L);
        downloadDao.insertRecord(downloadRecord);
        request.setRecordId(downloadRecord.getId());
        registerTask(downloadRecord, request, true);
        return 1;
    }

    /**
     * The service arrives later, in onServiceConnected, so enqueue still throws right after this
     * returns true.
     */
    public boolean bind() {
        Intent intent = createIntent();
        return context.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    protected Intent createIntent() {
        return new Intent(context, DownloadService.class);
    }

    protected ServiceConnection createServiceConnection() {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder binder) {
                DownloadService.DownloadBinder downloadBinder = (DownloadService.DownloadBinder) binder;
                synchronized (serviceLock) {
                    DownloadManager.this.service = downloadBinder.getService();
                }
                // Once the service is set, the manager registers as its listener, so every service
                // callback arrives here.
                DownloadManager.this.service.setListener(DownloadManager.this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
    }

    public DownloadTask getTask(String requestId) {
        synchronized (tasks) {
            return (DownloadTask) tasks.get(requestId);
        }
    }

    /**
     * False when unbound; otherwise this reports whether the service has pending requests.
     */
    public boolean isDownloading() {
        if (service == null) {
            return false;
        }
        return service.hasPending();
    }

    /**
     * All three DAOs share one writable database from the shared helper.
     */
    public void initDaos() {
        ContentDatabaseHelper helper = ContentDatabaseHolder.getInstance().getHelper();
        SQLiteDatabase db = helper.getWritableDatabase();
        this.contentDao = new ContentDao(db);
        this.downloadDao = new DownloadDao(db);
        this.thumbnailDao = new ThumbnailDao(db);
    }

    public boolean isBound() {
        synchronized (serviceLock) {
            return service != null;
        }
    }

    /**
     * The request is cancelled even when no task is known for the id; with no bound service
     * nothing is queued, so there is nothing to cancel.
     */
    public void pauseTask(String requestId) {
        DownloadTask task;
        synchronized (tasks) {
            task = (DownloadTask) tasks.get(requestId);
        }
        if (task != null) {
            DownloadRecord record = task.getRecord();
            record.setStatus(2);
            downloadDao.updateRecord(record);
        }
        if (service != null) {
            service.cancelRequest(requestId);
        }
    }

    public void putTask(String requestId, DownloadTask task) {
        synchronized (tasks) {
            tasks.put(requestId, task);
        }
    }

    /**
     * Steps run in order: delete the cid's rows, drop the in-memory task, and delete its temporary
     * folder. Then remove the content from the repository, delete stored content (a
     * FileNotFoundException means there is none), and finally cancel any queued request. The
     * temporary folder is deleted only when a task for the cid is in memory.
     */
    public void deleteTask(String requestId) {
        downloadDao.deleteByCid(requestId);
        DownloadRecord record = null;
        synchronized (tasks) {
            if (tasks.containsKey(requestId)) {
                record = DownloadTask.recordOf((DownloadTask) tasks.get(requestId));
                tasks.remove(requestId);
            }
        }
        if (record != null) {
            File fileToDelete = new File(record.getTmpStoreDir());
            util2.FileUtils.deleteRecursively(fileToDelete);
        }
        app.viewer.AppContainer.getInstance().getRepository().removeByCid(requestId);
        try {
            app.viewer.ContentStorage reader = app.viewer.ContentStorage.open(requestId, null, app.viewer.AppContainer.getInstance().getContext());
            reader.delete();
        } catch (FileNotFoundException cause) {
            // no stored content to delete
        }
        if (service != null) {
            service.cancelRequest(requestId);
        }
    }

    public void removeListener(DownloadListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Unknown ids are ignored. Otherwise the row goes back to status 4 with its error cleared
     * before the request is handed to the service again.
     */
    public void resumeTask(String requestId) {
        DownloadTask task;
        synchronized (tasks) {
            task = (DownloadTask) tasks.get(requestId);
            if (task == null) {
                return;
            }
        }
        DownloadRecord downloadRecord = task.getRecord();
        downloadRecord.setStatus(4);
        downloadRecord.setError(null);
        downloadDao.updateRecord(downloadRecord);
        startOnService(task.getRequest());
    }

    /**
     * Rows with status 5 are restored and restarted first, then those with status 4, so they are
     * queued in that order. Rows with status 2 and 3 are only registered, so they wait for
     * resumeTask.
     */
    public void restoreAll() {
        if (started) {
            return;
        }
        started = true;
        restoreTasks(5, true);
        restoreTasks(4, true);
        restoreTasks(2, false);
        restoreTasks(3, false);
    }
}
