/*
 * Copies the tree under a source storage root into a destination named by the start intent, either
 * a tree URI (type 2) or a file path (any other type), on an AsyncTask inside a service that may
 * run in the foreground. onStartCommand resets the per-run state and starts a CopyTask, or a
 * StopTask if the path cannot be parsed or the destination root cannot be set up. The CopyTask
 * constructor resolves source and destination. Its background step first creates the target
 * directories and counts the files, then copies them with progress updates, runs the FileOperator
 * and records the new storage location. cleanupAndStop then either removes what this run created
 * (if recording failed) or deletes the source tree (if it succeeded), so a successful run acts as
 * a move. Progress, results and cancellation reach a bound client through the inherited listener.
 */
package jp.co.zalsavel.viewer.service;

import app.viewer.Scheduler;
import app.viewer.FileOperator;
import app.viewer.StorageHelper;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import androidx.documentfile.provider.DocumentFile;
import app.error.ContentException;
import app.error.ErrorCode;
import app.storage2.FileOps;
import app.storage2.StoragePath;
import app.storage2.StorageState;
import app.storage2.DebugHooks;
import util2.DocumentFiles;
import vallerex.compat.Compat;
import app.foreground.ForegroundNotifier;
import util.DownloadNotifier;
import jp.co.zalsavel.viewer.R;

public class ContentDirectoryCopyService extends BaseDownloadService {
    private NotificationManager notificationManager;
    private Context context;
    private StorageHelper storage;
    private FileOperator fileOperator;
    private AsyncTask copyTask;
    private StoragePath requestedPath;
    /**
     * Holds only directories this run created itself. Directories that already existed are never
     * added, so a rollback leaves them in place.
     */
    private List createdDirectories;
    /**
     * Holds only destination files created where no file of that name existed. Replaced files are
     * left out, so a rollback never deletes a file that was there before the run.
     */
    private List copiedFiles;
    /**
     * Comes from the intent's "type" extra. The value 2 selects a tree-URI destination; any other
     * value selects a plain file path.
     */
    private int copyType;
    /**
     * Set to null when the source root is absent or unreadable. Both the copy and the later source
     * deletion then skip it.
     */
    private DocumentFile sourceRoot;
    private StoragePath destinationPath;
    /**
     * Storage type read from StorageHelper. It is used only to resolve destinationPath from the
     * source root.
     */
    private int volumeIndex;
    private DocumentFile destinationRoot;
    /**
     * Set only from the result of recordStorage. It decides whether cleanupAndStop rolls back or
     * deletes the source.
     */
    private boolean ready;
    private boolean sourceMissing;
    private boolean sameDestination;

    /**
     * Installs ContentBinder as the inherited binder that onBind hands to clients.
     */
    public ContentDirectoryCopyService() {
        this.ready = false;
        this.sourceMissing = false;
        this.sameDestination = false;
        this.binder = new ContentBinder();
    }

    @Override
    public int onStartCommand(
            Intent intent,
            int flags,
            int startId) {

        String path = intent.getStringExtra("path");
        // When the extra is absent, type defaults to 0, which takes the file-path branch in
        // resolveDestinationRoot.
        int type = intent.getIntExtra("type", 0);

        Context ctx = getApplicationContext();
        // These are reset on every start so that flags and tracking lists from an earlier run on
        // the same service instance do not affect this one.
        this.ready = false;
        this.sourceMissing = false;
        this.sameDestination = false;
        this.createdDirectories = new ArrayList();
        this.copiedFiles = new ArrayList();

        try {
            // Both fromPath and the CopyTask constructor can throw ContentException. Either one
            // switches to StopTask, which copies nothing.
            StoragePath dir = StoragePath.fromPath(path);

            copyTask = new CopyTask(ctx, dir, type);
            copyTask.execute();
        } catch (ContentException e) {
            // StopTask waits one second, stops the service and reports the finished label to the
            // listener.
            copyTask = new StopTask();
            copyTask.execute();
        }

        if (Compat.isSupported()) {
            DownloadNotifier notifier = new DownloadNotifier(this);
            notifier.deleteLegacyMoveChannels();
            Notification notification = notifier.buildMoveNotification();
            // DATA_SYNC is passed only on API 30 (R) and above; older levels pass 0.
            int foregroundServiceType =
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                            ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                            : 0;
            ForegroundNotifier.startForeground(this, 1, notification, foregroundServiceType);
        }

        // START_NOT_STICKY means the system does not restart the service after killing it, so an
        // interrupted copy is not resumed automatically.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This is reached both after the task's own cleanup and when the system destroys the
        // service, so the rollback or source deletion also runs on an external stop.
        cleanupAndStop();
    }

    private void cleanupAndStop() {
        // ready is true only when recordStorage succeeded. Otherwise everything this run created is
        // removed; on success the source tree is removed instead, making the operation a move.
        if (ready == false) {
            deleteTrackedFiles();
        } else {
            try {
                boolean skipRemove =
                        this.sourceMissing
                                || this.sameDestination
                                || this.sourceRoot == null
                                || !this.sourceRoot.exists();

                if (!skipRemove) {
                    deleteRecursively(this.sourceRoot, false);
                }
            } catch (Exception e) {
            }

            try {
                this.fileOperator.cleanup(getApplicationContext());
            } catch (Exception e) {
            }
        }

        stopForegroundAndSelf();
    }

    /**
     * Tracked files are deleted before tracked directories, so those directories are emptied of
     * this run's files before they are removed. Entries that no longer exist are skipped.
     */
    private void deleteTrackedFiles() {
        List files = this.copiedFiles;
        if (files != null) {
            Iterator iterator = files.iterator();
            while (iterator.hasNext()) {
                DocumentFile documentFile = (DocumentFile) iterator.next();
                if (documentFile != null && documentFile.exists()) {
                    documentFile.delete();
                }
            }
        }

        List directories = this.createdDirectories;
        if (directories != null) {
            Iterator iterator = directories.iterator();
            while (iterator.hasNext()) {
                DocumentFile documentFile = (DocumentFile) iterator.next();
                if (documentFile != null && documentFile.exists()) {
                    documentFile.delete();
                }
            }
        }
    }

    private void stopForegroundAndSelf() {
        // This also removes the notification.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * Works depth first: every child is visited before the entry itself, so each directory is
     * emptied before its own delete.
     */
    public void deleteRecursively(DocumentFile documentFile, boolean forceDelete) {
        DocumentFile[] files;

        if (documentFile.isDirectory() && (files = documentFile.listFiles()) != null) {
            for (DocumentFile child : files) {
                deleteRecursively(child, forceDelete);
            }
        }

        // An entry with this fixed folder name is deleted whatever the value of forceDelete.
        if ("com.ixtezo.dlsiteviewer".equals(documentFile.getName()) && documentFile.exists()) {
            documentFile.delete();
            return;
        }

        // Without forceDelete, only entries that have a parent are removed
        if (forceDelete && documentFile.exists()) {
            documentFile.delete();
        } else if (documentFile.getParentFile() != null && documentFile.exists()) {
            documentFile.delete();
        }
    }

    @Override
    public void cancelTask() {
        if (this.copyTask != null) {
            this.copyTask.cancel(true);
        }
    }

    /**
     * Lets a bound client reach the service instance, for example to set the listener or call
     * cancelTask.
     */
    public class ContentBinder extends Binder {
        public ContentDirectoryCopyService getService() {
            return ContentDirectoryCopyService.this;
        }
    }

    /**
     * Runs the copy. Its constructor does the setup on the calling thread, and its work runs on
     * AsyncTask's background thread.
     */
    private class CopyTask extends AsyncTask {
        private int fileCount;
        private int processedCount;

        /**
         * Writes its inputs into the outer service's fields, which every later step reads. A
         * ContentException from resolveDestinationRoot propagates to onStartCommand.
         */
        CopyTask(Context context, StoragePath storagePath, int type) throws ContentException {
            this.fileCount = 0;
            this.processedCount = 0;
            ContentDirectoryCopyService.this.context = context;
            ContentDirectoryCopyService.this.requestedPath = storagePath;
            ContentDirectoryCopyService.this.copyType = type;
            ContentDirectoryCopyService.this.storage = new StorageHelper();
            ContentDirectoryCopyService.this.fileOperator = new Scheduler();

            // Failures here are swallowed on purpose. An unresolved source is caught by the
            // null/exists check that follows.
            try {
                ContentDirectoryCopyService.this.sourceRoot = StorageHelper.getSourceRoot(context);
                ContentDirectoryCopyService.this.volumeIndex = StorageHelper.getStorageType(context);
                ContentDirectoryCopyService.this.destinationPath = StorageHelper.resolveDestinationPath(ContentDirectoryCopyService.this.sourceRoot, ContentDirectoryCopyService.this.volumeIndex, context);
            } catch (Exception e) {
            }

            // When the source is missing, the copy is skipped, but the FileOperator and
            // recordStorage still run in doInBackground.
            if (ContentDirectoryCopyService.this.sourceRoot == null || !ContentDirectoryCopyService.this.sourceRoot.exists()) {
                ContentDirectoryCopyService.this.sourceRoot = null;
                ContentDirectoryCopyService.this.destinationPath = null;
                ContentDirectoryCopyService.this.sourceMissing = true;
            }

            ContentDirectoryCopyService.this.destinationRoot = resolveDestinationRoot();
            // sameDestination is true only when the stored destination path and the path
            // resolved from destinationRoot name the same file; in that case nothing is copied.
            if (ContentDirectoryCopyService.this.destinationPath == null) {
                ContentDirectoryCopyService.this.sameDestination = false;
            } else {
                // The stored path is compared with the path resolved from the real destination
                // root. If they name the same file, source and target coincide, so copying and
                // deleting the source are both skipped.
                StoragePath resolvedCurrentVolumeRoot = StorageHelper.resolveDestinationPath(ContentDirectoryCopyService.this.destinationRoot, ContentDirectoryCopyService.this.copyType, context);
                ContentDirectoryCopyService.this.sameDestination = FileOps.isSameFile(ContentDirectoryCopyService.this.destinationPath, resolvedCurrentVolumeRoot);
            }
        }

        @Override // android.os.AsyncTask
        protected String doInBackground(Object... objArr) {
            // A cancel during this pause is kept: the copy's next file operation then fails, and
            // the files copied so far are removed with the source left in place.
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            try {
                // Directories must be created and files counted before copying, because the
                // progress percentage divides by fileCount.
                if (!ContentDirectoryCopyService.this.sourceMissing && !ContentDirectoryCopyService.this.sameDestination) {
                    prepareTargets(ContentDirectoryCopyService.this.sourceRoot, ContentDirectoryCopyService.this.destinationRoot, ContentDirectoryCopyService.this.context);
                    copyDirectory(ContentDirectoryCopyService.this.sourceRoot, ContentDirectoryCopyService.this.destinationRoot, ContentDirectoryCopyService.this.context);
                }
                // The final flag is true when StorageState reports state 3 or when a source was
                // present.
                ContentDirectoryCopyService.this.fileOperator.runOperation(ContentDirectoryCopyService.this.context, ContentDirectoryCopyService.this.destinationRoot, StorageState.INSTANCE.isState3(ContentDirectoryCopyService.this.context) || !ContentDirectoryCopyService.this.sourceMissing);
                // If any step above throws, ready stays false and the finally block rolls back
                // instead of deleting the source.
                ContentDirectoryCopyService.this.ready = StorageHelper.recordStorage(ContentDirectoryCopyService.this.requestedPath, ContentDirectoryCopyService.this.copyType, ContentDirectoryCopyService.this.context);
            } catch (ContentException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return e.getMessage();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return ContentDirectoryCopyService.this.getString(R.string.fatal_error_than_sarch_file);
            } finally {
                // Runs on the background thread for every outcome, including exceptions, before
                // the result is delivered.
                cleanupAndStop();
            }
            return null;
        }


        // Creates the target directories and counts the files to copy
        private void prepareTargets(DocumentFile source, DocumentFile target, Context context) throws ContentException {
            for (DocumentFile file : source.listFiles()) {
                if (!isCopyable(file)) {
                    continue;
                }

                // The target is checked inside the loop, so a directory whose entries are all
                // filtered out never checks it.
                if (target == null || !target.canRead() || !target.canWrite()) {
                    throw new ContentException(ErrorCode.EI_01101, String.valueOf(ContentDirectoryCopyService.this.requestedPath));
                }
                if (file.isDirectory()) {
                    String currentFileName = file.getName();
                    DocumentFile newTargetFile = target.findFile(currentFileName);
                    if (newTargetFile == null) {
                        newTargetFile = target.createDirectory(currentFileName);
                        if (newTargetFile == null) {
                            throw new ContentException(ErrorCode.EI_01102, String.valueOf(ContentDirectoryCopyService.this.requestedPath));
                        }
                        // Only directories created here are tracked. A directory that findFile
                        // already located is kept on rollback.
                        ContentDirectoryCopyService.this.createdDirectories.add(newTargetFile);
                    }
                    prepareTargets(file, newTargetFile, context);
                } else if (file.isFile()) {
                    this.fileCount++;
                }
            }
        }

        /**
         * For type 2, the root is the fixed folder name under the tree URI. It is the tree itself
         * if the tree already has that name, otherwise an existing child, otherwise a new child.
         * For other types, the root is the requested file path.
         */
        private DocumentFile resolveDestinationRoot() throws ContentException {
            if (ContentDirectoryCopyService.this.copyType == 2) {
                DocumentFile root = DocumentFile.fromTreeUri(ContentDirectoryCopyService.this.context, ContentDirectoryCopyService.this.requestedPath.getUri());
                if ("com.ixtezo.dlsiteviewer".equals(root.getName())) {
                    return root;
                }

                DocumentFile existing = root.findFile("com.ixtezo.dlsiteviewer");
                if (existing != null) {
                    return existing;
                }

                DocumentFile created = root.createDirectory("com.ixtezo.dlsiteviewer");
                if (created == null) {
                    throw new ContentException(ErrorCode.EI_01102, "com.ixtezo.dlsiteviewer");
                }
                // Tracked so that a failed run removes the folder it created.
                ContentDirectoryCopyService.this.createdDirectories.add(created);
                return created;
            } else {
                DebugHooks.onEvent(ContentDirectoryCopyService.this.copyType);
                File rootFile = new File(ContentDirectoryCopyService.this.requestedPath.getPath());

                // Only a path that did not exist beforehand is tracked for rollback.
                if (!rootFile.exists()) {
                    rootFile.mkdirs();
                    DocumentFile directory = DocumentFile.fromFile(rootFile);
                    ContentDirectoryCopyService.this.createdDirectories.add(directory);
                }
                return DocumentFile.fromFile(rootFile);
            }
        }

        /**
         * Leaves out null entries, three fixed names and anything unreadable. This applies at
         * every depth of the tree.
         */
        private boolean isCopyable(DocumentFile target) {
            if (target == null) {
                return false;
            }
            if (".Cypher License Information LT".equals(target.getName())) {
                return false;
            }
            if ("logs".equals(target.getName())) {
                return false;
            }
            if ("tmp_files".equals(target.getName())) {
                return false;
            }
            if (!target.canRead()) {
                return false;
            }
            return true;
        }


        private void copyDirectory(DocumentFile source, DocumentFile target, Context context) throws ContentException {
            for (DocumentFile file : source.listFiles()) {
                if (!isCopyable(file)) {
                    continue;
                }

                if (target == null || !target.canRead() || !target.canWrite()) {
                    throw new ContentException(ErrorCode.EI_01101, String.valueOf(ContentDirectoryCopyService.this.requestedPath));
                }
                if (file.isDirectory()) {
                    String currentFileName = file.getName();
                    DocumentFile newTargetFile = target.findFile(currentFileName);
                    // This normally finds the directory prepareTargets created. One created only
                    // here is not added to createdDirectories.
                    if (newTargetFile == null) {
                        newTargetFile = target.createDirectory(currentFileName);
                    }
                    if (newTargetFile == null) {
                        throw new ContentException(ErrorCode.EI_01102, String.valueOf(ContentDirectoryCopyService.this.requestedPath));
                    }
                    copyDirectory(file, newTargetFile, context);
                } else {
                    if (file.isFile()) {
                        copyFile(file, target, context);
                        this.processedCount++;
                        // The float division is truncated to an int. For example, 3 of 8 files
                        // gives 37.5, which is published as 37. Once the last counted file is
                        // copied, it reaches 100.
                        int percent = (int) ((this.processedCount / ((float) this.fileCount)) * 100.0f);
                        publishProgress(new Integer[]{percent});
                    }
                }
            }
        }

        /**
         * Copies one file into destDir under the same name through content-resolver file
         * descriptors. An existing file with that name is replaced.
         */
        private void copyFile(DocumentFile sourceFile, DocumentFile destDir, Context context) throws ContentException {
            FileChannel in = null;
            FileChannel out = null;
            ParcelFileDescriptor sourcePfd = null;
            ParcelFileDescriptor destPfd = null;

            try {
                InputStream is = null;
                OutputStream os = null;
                boolean wasNew = true;

                sourcePfd = context.getContentResolver().openFileDescriptor(sourceFile.getUri(), "r");
                is = new FileInputStream(sourcePfd.getFileDescriptor());
                in = ((FileInputStream) is).getChannel();
                long fileSize = in.size();

                // Files larger than Integer.MAX_VALUE bytes are skipped
                if (fileSize <= Integer.MAX_VALUE) {
                    String currentFileName = sourceFile.getName();
                    DocumentFile newDestFile = DocumentFiles.findDocument(destDir, currentFileName);
                    // An existing file is deleted and recreated. wasNew is then false, so the new
                    // file is not tracked and survives a rollback.
                    if (newDestFile != null && newDestFile.exists()) {
                        newDestFile.delete();
                        wasNew = false;
                    }

                    newDestFile = DocumentFiles.createDocument(destDir, currentFileName);
                    if (newDestFile == null) {
                        throw new ContentException(ErrorCode.EI_01103, destDir.getUri().getPath());
                    }
                    // If the new file is not both readable and writable, control falls through to
                    // the EI_01101 throw below.
                    if (newDestFile.canRead() && newDestFile.canWrite()) {
                        if (wasNew) {
                            ContentDirectoryCopyService.this.copiedFiles.add(newDestFile);
                        }
                        destPfd = context.getContentResolver().openFileDescriptor(newDestFile.getUri(), "rw");
                        os = new FileOutputStream(destPfd.getFileDescriptor());
                        out = ((FileOutputStream) os).getChannel();

                        long offset = 0;
                        // transferTo moves at most 1 MiB (1048576 bytes) per call and may move
                        // less. offset advances by the count actually written; a 2.5 MiB file
                        // takes at least three calls.
                        while (offset < fileSize) {
                            long written = in.transferTo(offset, 1048576, out);
                            offset += written;
                        }
                        return;
                    }
                } else {
                    return;
                }
                throw new ContentException(ErrorCode.EI_01101, destDir.getUri().getPath());
            } catch (IOException e) {
                // I/O failures are wrapped as EI_01104 with the destination directory's path, and
                // that message reaches the listener.
                throw new ContentException(e, ErrorCode.EI_01104, destDir.getUri().getPath());
            } finally {
                // Each close has its own try, so a failing close does not keep the remaining
                // channels or descriptors open.
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                }
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                }
                try {
                    if (sourcePfd != null) {
                        sourcePfd.close();
                    }
                } catch (IOException e) {
                }
                try {
                    if (destPfd != null) {
                        destPfd.close();
                    }
                } catch (IOException e) {
                }
            }
        }

        /**
         * Forwards the result string (null on success) to the listener, if one is set.
         */
        protected void showResult(String s) {
            super.onPostExecute(s);
            TaskListener listener = ContentDirectoryCopyService.this.listener;
            if (listener != null) {
                listener.onFinish(s);
            }
        }

        /**
         * Forwards the percentages published by copyDirectory to the listener on the main thread.
         */
        protected void showProgress(Integer... values) {
            TaskListener listener = ContentDirectoryCopyService.this.listener;
            if (listener != null) {
                listener.onProgress(values);
            }
        }

        @Override // android.os.AsyncTask
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override // android.os.AsyncTask
        protected void onCancelled() {
            TaskListener listener = ContentDirectoryCopyService.this.listener;
            if (listener != null) {
                listener.cancel();
            }
        }

        @Override // android.os.AsyncTask
        protected void onPostExecute(Object result) {
            showResult((String) result);
        }

        @Override // android.os.AsyncTask
        protected void onProgressUpdate(Object[] values) {
            showProgress((Integer[]) values);
        }
    }

    /**
     * Used when setup fails. It ignores its result and always reports the finished label.
     */
    private class StopTask extends AsyncTask {
        StopTask() {
        }

        @Override // android.os.AsyncTask
        protected String doInBackground(Object... objArr) {
            try {
                // An interrupt only shortens the one-second wait; the service is still stopped.
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
            }
            stopForegroundAndSelf();
            return null;
        }

        protected void showFinished(String s) {
            super.onPostExecute(s);
            TaskListener listener = ContentDirectoryCopyService.this.listener;
            if (listener != null) {
                listener.onFinish(ContentDirectoryCopyService.this.getString(R.string.updater_label_finished));
            }
        }

        @Override // android.os.AsyncTask
        protected void onCancelled() {
            TaskListener listener = ContentDirectoryCopyService.this.listener;
            if (listener != null) {
                listener.cancel();
            }
        }

        @Override // android.os.AsyncTask
        protected void onPostExecute(Object result) {
            showFinished((String) result);
        }
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    /**
     * Returning true makes the system call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override // android.app.Service
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override // android.app.Service
    public void onRebind(Intent intent) {
    }
}
