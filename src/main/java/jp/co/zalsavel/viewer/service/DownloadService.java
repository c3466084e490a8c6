/*
 * Runs queued file downloads one at a time on a background thread, reporting each download's
 * progress and outcome to a listener. Callers bind, call enqueue, and the request is added to a
 * shared queue; the service then starts itself (in the foreground where supported) unless a worker
 * is already running. Each worker drains the queue from its head and downloads into a temporary
 * file next to the target, resuming with an HTTP Range request when that file already exists. When
 * the worker finishes, the service either starts again for requests that arrived late or leaves
 * the foreground and stops itself.
 */
package jp.co.zalsavel.viewer.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import app.document.DocumentLoader;

import app.error.ErrorCode;

import app.error.ContentException;
import app.error.ErrorInfo;

import androidx.documentfile.provider.DocumentFile;

import app.foreground.ForegroundNotifier;

import app.storage.DownloadDao;
import app.storage.DownloadRecord;

import app.viewer.AppContainer;
import app.viewer.ContentStorage;

import content.store.ContentDatabaseHolder;

import vallerex.compat.Compat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import download.manager.DownloadManager;
import download.manager.DownloadRequest;

import util.DownloadNotifier;

import util2.DocumentFiles;
import util2.NetworkUtils;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public class DownloadService extends Service {

    /**
     * Every callback is invoked on the executor's worker thread, not the main thread, so
     * implementations must hand UI work over themselves.
     */
    public interface DownloadListener {
        void onComplete(String siteId, String cid);
        void onStart(String cid);
        void onError(String siteId, String cid, ErrorInfo info);
        void onProgress(String cid, int progress);
        void onSizeKnown(String cid, long size);
    }

    private DownloadDao database;
    private final IBinder binder = new DownloadBinder();
    private ExecutorService executor;
    /**
     * Holds DownloadRequest objects. The head stays in the queue while it is being downloaded and
     * is removed only afterwards, which is what the duplicate check, hasPending, isQueued and
     * cancellation rely on.
     */
    private BlockingQueue queue = new LinkedBlockingQueue<>();
    /**
     * Done means no worker is running. It starts as an already completed future so that the first
     * start is not blocked.
     */
    private CompletableFuture downloadFuture;
    private DownloadTask downloadTask = new DownloadTask();
    private DownloadListener listener = new EmptyListener();
    /**
     * Bound to the main looper in onCreate. The completion callback posts through it so that the
     * service's stop and restart decisions run on the main thread.
     */
    private Handler handler;

    public class DownloadBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    /**
     * Default listener, so the worker can call listener without null checks until setListener
     * replaces it.
     */
    class EmptyListener implements DownloadListener{
        @Override
        public void onComplete(String siteId, String cid) {
            //noop
        }

        @Override
        public void onStart(String cid){
        }

        @Override
        public void onError(String siteId, String cid,  ErrorInfo info) {
            //noop
        }

        @Override
        public void onProgress(String cid, int progress) {
            //noop
        }

        @Override
        public void onSizeKnown(String cid, long size){
        }
    }

    public DownloadService(){
        // A single-thread executor means at most one DownloadTask runs at any time.
        this.executor = Executors.newSingleThreadExecutor();
        this.downloadFuture = CompletableFuture.completedFuture(null);
    }

    private void startSelf(){
        if( ! downloadFuture.isDone() )return; // if downloading, no need to start service
        Intent intent = new Intent(this, this.getClass());
        if( Compat.isSupported() ){
            startForegroundService(intent);
        }else{
            startService(intent);
        }
    }

    /**
     * Requests are de-duplicated by cid, so a second request with the same cid is dropped
     * silently, including one whose download is in progress. A null request throws
     * IllegalStateException.
     */
    public void enqueue(DownloadRequest request){
        if( request != null){
            SQLiteOpenHelper helper = ContentDatabaseHolder.getInstance().getHelper();
            // The worker thread reads this field in download, so at least one enqueue must happen
            // before any download runs. Each call replaces it with a fresh DAO from the shared
            // helper.
            this.database = new DownloadDao( helper.getWritableDatabase());
            synchronized (this.queue){
                // check queue for duplicate cid
                Iterator<DownloadRequest> iterator = this.queue.iterator();
                while(iterator.hasNext()){
                    DownloadRequest item = iterator.next();
                    if( item.getCid().equals(request.getCid())){
                        return;
                    }
                }
                this.queue.offer( request );
            }
            startSelf();
        }else{
            throw new IllegalStateException("request can't be null");
        }
    }

    /**
     * Counts the request being downloaded too, because it stays at the head until it finishes.
     */
    public boolean hasPending(){
        synchronized (this.queue){
            return( this.queue.size() >= 1 );
        }
    }

    public boolean isQueued(String cid){
        synchronized (this.queue){
            // look for a request with the cid
            Iterator<DownloadRequest> iterator = this.queue.iterator();
            while(iterator.hasNext()){
                DownloadRequest item = iterator.next();
                if( item.getCid().equals(cid)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * If the removed request is the one in progress, the worker notices on its next read chunk and
     * stops, leaving the temp file in place.
     */
    public void cancelRequest(String cid){
        synchronized (this.queue){
            // remove the first request with the cid
            Iterator<DownloadRequest> iterator = this.queue.iterator();
            while(iterator.hasNext()){
                DownloadRequest item = iterator.next();
                if( item.getCid().equals(cid)){
                    this.queue.remove(item);
                    return;
                }
            }
        }
    }

    public void setListener(DownloadListener listener){
        this.listener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onDestroy() {
        this.executor.shutdown();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A worker is already draining the queue, so this start adds nothing.
        if( ! this.downloadFuture.isDone() ){
            return START_NOT_STICKY;
        }
        // Uses notification id 2. The data-sync foreground type is passed only from Android R
        // onward, and 0 before that.
        if( Compat.isSupported() ){
            DownloadNotifier notifier = new DownloadNotifier(this);
            notifier.createDownloadChannel();
            Notification notification = notifier.buildDownloadNotification(null);
            int type=0;
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ){
                type = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
            }
            ForegroundNotifier.startForeground(this, 2, notification, type);
        }
        DownloadService service = this;
        // The same DownloadTask instance is reused for every run; it keeps no per-run state of its
        // own.
        this.downloadFuture = CompletableFuture.runAsync(this.downloadTask, executor);
        this.downloadFuture.thenRun(() -> {
            // Runs on the main thread; by then the field may hold a newer future from a later
            // start, so the service stops only once that one is finished too. A request offered
            // after the worker found the queue empty starts a new worker instead.
            service.handler.post(() -> {
                if( service.downloadFuture.isDone() && service.hasPending() ){
                    service.startSelf();
                }else if( service.downloadFuture.isDone() ){
                    service.stopForeground(STOP_FOREGROUND_REMOVE);
                    service.stopSelf();
                }
            });
        });
        return START_NOT_STICKY;
    }

    class DownloadTask implements Runnable{

        /**
         * The first attempt passes 0, so repeated connect timeouts give retries 1 to 5; the sixth
         * timeout makes the count 6 and throws VE_02038. Retries wait 10 s each, and an interrupt
         * is swallowed, which only shortens that wait.
         */
        private void retryDownload(Throwable e, String siteId, String cid, DownloadRequest request, int retryCount )
                throws ContentException{
            retryCount++;
            if( retryCount > 5 ){
                throw new ContentException( e, ErrorCode.VE_02038 );
            }
            try {
                Thread.sleep(10000L);
            } catch (InterruptedException e1) {
                //ignore
            }
            // Restarts the whole download, including onStart, the record lookup and the network
            // check, with the raised count.
            download( request, retryCount);
        }

        /** Sets the stored progress of the download back to zero when it has any. */
        private void restartProgress(DownloadRecord record, String cid){
            if( record.getProgress() > 0 ){
                // Only the download manager's task entry for this cid is reset and stored back;
                // the record passed in is not changed here.
                DownloadManager mngr = AppContainer.getInstance().getDownloadManager();
                DownloadManager.DownloadTask task = mngr.getTask(cid);
                task.resetProgress();
                mngr.putTask(cid, task);
            }
        }

        /**
         * Validates the request, then fetches the body into filename_temp and renames that file to
         * the final name. Each failure is turned into a ContentException with its own error code,
         * and onComplete is called on success.
         */
        private void download(DownloadRequest request, int retryCount ) throws ContentException{
            String cid = request.getCid();
            String siteId = request.getSiteId();
            listener.onStart(cid);
            // 実際のファイル名
            String filename = request.getFileName();
            if( TextUtils.isEmpty(filename) ){
                throw new ContentException( ErrorCode.VE_02035 );
            }
            if( ! DocumentLoader.isSupported(filename) ){
                throw new ContentException( ErrorCode.VE_02026 );
            }

            DownloadRecord record = database.findRecordById( request.getId());
            if( record == null ){
                throw new ContentException(ErrorCode.VE_02047);
            }
            long progress = record.getProgress();
            // For example size 5000 and progress 5000 means the download is already complete, so
            // it completes without network access. A size of 0 is treated as unknown and never
            // counts as complete.
            if( record.getSize() > 0 && progress >= record.getSize() ){
                listener.onComplete(siteId, cid);
                return;
            }
            // Checked after the completion test so that finished downloads still succeed offline.
            if( ! NetworkUtils.isNetworkConnected(getApplicationContext())){
                throw new ContentException(ErrorCode.VE_02033);
            }
            HttpURLConnection connection = null;
            try{
                String uri = request.getUri().toString();
                URL url = new URL( uri );
                // openConnection only creates the connection object; no network traffic happens
                // until connect below.
                connection = (HttpURLConnection)url.openConnection();
            }catch (MalformedURLException e) {
                throw new ContentException( e, ErrorCode.VE_02027 );
            } catch (IOException e) {
                throw new ContentException( e, ErrorCode.VE_02027 );
            }
            // For example "book.pdf" is written as "book.pdf_temp" and renamed only after the
            // whole body has arrived.
            String temp = filename+"_temp";
            Context context = AppContainer.getInstance().getContext();
            InputStream input = null;
            ParcelFileDescriptor descriptor = null;
            FileChannel output = null;
            try {
                // Only a connect timeout is retried. A read timeout in the copy loop is an
                // IOException and ends as VE_02036.
                connection.setConnectTimeout( 20000 );
                connection.setReadTimeout( 20000 );

                connection.setDoInput(true);
                connection.setRequestMethod("GET");
                DocumentFile target;
                DocumentFile rootFile = ContentStorage.getDocument(cid, null, context);
                if( rootFile == null ) {
                    throw new ContentException(ErrorCode.VE_02051);
                }
                target = DocumentFiles.findDocument(rootFile, temp);
                // For example a 40000-byte temp file sends "bytes=40000-" and expects a 206
                // response. A server that ignores Range answers 200, which is handled below by
                // truncating the file.
                if( target != null && target.exists()){
                    // resume from the end of the partial temp file
                    connection.addRequestProperty("Range",  "bytes=" + target.length() + "-");
                }else{
                    target = DocumentFiles.createDocument(rootFile, temp);
                    // a new temp file starts from zero, so reset the stored progress
                    restartProgress(record, cid);
                }
                try {
                    connection.connect();
                } catch (SocketTimeoutException e) {
                    retryDownload( e, siteId, cid, request, retryCount );
                    // The nested call has already renamed the file and reported completion (or
                    // thrown), so this attempt must not carry on.
                    return;
                } catch (IOException e) {
                    throw new ContentException(e, ErrorCode.VE_02024);
                }
                int responseCode;
                try {
                    responseCode = connection.getResponseCode();
                } catch (IOException e) {
                    throw new ContentException(ErrorCode.VE_02029);
                }
                // Only 200 and 206 are accepted. 503 gets its own code; any other status is
                // reported with the status number attached.
                if( responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL){
                    if( responseCode == HttpURLConnection.HTTP_UNAVAILABLE ){
                        throw new ContentException(ErrorCode.VE_02040);
                    }else{
                        throw new ContentException(ErrorCode.VE_02032, String.valueOf(responseCode));
                    }
                }
                try {
                    input = connection.getInputStream();
                } catch (IOException e) {
                    throw new ContentException(ErrorCode.VE_02030);
                }
                // Passes -1 when the length is unknown. For a 206 response this is the remaining
                // byte count, not the full size.
                listener.onSizeKnown(cid, connection.getContentLength());
                try {
                    descriptor = context.getContentResolver().openFileDescriptor(target.getUri(), "rw");
                    FileDescriptor fd = descriptor.getFileDescriptor();
                    output = new FileOutputStream(fd).getChannel();
                    // Writes start after the bytes already in the temp file, matching the Range
                    // offset; a new file or a full 200 body starts at 0.
                    output = output.position(responseCode == HttpURLConnection.HTTP_PARTIAL ? target.length() : 0);
                    // Position 0 alone would leave stale bytes from the old temp file past the end
                    // of a shorter new body, so the file is cut to zero first.
                    if( responseCode == HttpURLConnection.HTTP_OK ){
                        output.truncate(0);
                        // the whole body comes again, so the stored progress starts over too
                        restartProgress(record, cid);
                    }
                    byte[] buffer = new byte[1024 * 100]; // 100Kbyte
                    int length = 0;
                    // onProgress receives the size of each chunk, not a running total. The queue
                    // is checked after every chunk so that a cancellation takes effect within
                    // about 100 KB.
                    while((length = input.read(buffer)) != -1){
                        output.write(ByteBuffer.wrap(buffer, 0, length));
                        listener.onProgress(cid, length);
                        synchronized (queue){
                            // Cancelled by cancelRequest. Returning skips the rename, onComplete
                            // and onError, and leaves the partial temp file in place for a later
                            // resume.
                            if( ! queue.contains( request )){
                                return;
                            }
                        }
                    }
                } catch (FileNotFoundException e) {
                    throw new ContentException(e, ErrorCode.VE_02031);
                } catch (IOException e) {
                    throw new ContentException(e, ErrorCode.VE_02036);
                }
            } catch (ProtocolException e){
                throw new ContentException(e, ErrorCode.VE_02027);
            } finally {
                // Runs on every exit, including cancellation and the retry return, closing the
                // channel, the stream and then the descriptor.
                try{
                    if(output != null) output.close();
                    if(input != null) input.close();
                    if(descriptor != null) descriptor.close();
                }catch(IOException e){
                    throw new ContentException(e, ErrorCode.VE_02037);
                }
                if(connection != null) connection.disconnect();
            }
            // Any failure here, including a missing temp document, is reported as VE_02043.
            try{
                DocumentFile file = ContentStorage.getDocument(cid, temp, context);
                if( ! file.renameTo(filename) ){
                    throw new ContentException(ErrorCode.VE_02043);
                }
            }catch (Exception e){
                throw new ContentException(ErrorCode.VE_02043);
            }
            listener.onComplete(request.getSiteId(), cid);
        }

        @Override
        public void run() {
            // Loops until the queue is empty, so requests enqueued while it runs are handled by
            // this same worker.
            for(;;) {
                DownloadRequest request = null;
                // Peeks rather than polls so the request stays visible to isQueued, the duplicate
                // check and cancellation while it downloads.
                request = (DownloadRequest) queue.peek();
                if (request == null) {
                    break;
                }

                String cid = request.getCid();
                String siteId = request.getSiteId();
                try {
                    download(request, 0);

                }catch(ContentException e){
                    FirebaseCrashlytics.getInstance().log("cid="+cid+",filename="+request.getFileName());
                    FirebaseCrashlytics.getInstance().recordException(e);
                    listener.onError(siteId, cid, e.getErrorInfo());
                }catch(RuntimeException e){
                    FirebaseCrashlytics.getInstance().log("cid="+cid+",filename="+request.getFileName());
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                // Removed only after the attempt ends, whatever its outcome. If cancelRequest
                // already removed it, this does nothing.
                queue.remove(request);
            }
        }
    }
}
