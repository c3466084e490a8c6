/*
 * Runs a bound Android service that downloads requested files one at a time on a background
 * thread, resuming partial downloads with HTTP Range requests. Clients bind through LocalBinder,
 * call enqueue and get callbacks through a DownloadListener, while requests wait in a queue that
 * every method locks by synchronizing on the queue object. The worker peeks the head request,
 * writes into a "_temp" file, renames it to the final name on success, then removes the request,
 * and it stops the service once the queue is empty. An active download is cancelled by removing
 * its request from the queue, because the copy loop checks membership after every chunk. Failures
 * become DownloadException values carrying an ErrorCode, which the worker logs to Crashlytics and
 * passes to the listener.
 */
package jp.co.zalsavel.viewer.download;

import util.UrlUtils;

import dao.DownloadItem;
import dao.DownloadDao;

import app.AppComponents;
import app.FileRepository;
import database.DatabaseManager;
import app.error.ErrorCode;
import exception.DownloadException;
import app.error.ErrorInfo;
import helper.FileHelper;
import helper.NetworkUtils;
import request.DownloadRequest;
import storage.FileInfo;

import jp.co.zalsavel.viewer.download.DownloadCache.CacheEntry;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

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
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * ファイルダウンロード サービス
 */
public class DownloadService extends Service {

    /**
     * A socket timeout on connect is retried at most this many times, so there are up to six
     * connect attempts counting the first.
     */
    private static final int RETRY_LIMIT = 5;
    /**
     * Wait in milliseconds before each retry, so 10 seconds, passed to Thread.sleep.
     */
    private static final int RETRY_INTERVAL = 10000;
    /**
     * Read buffer of 102400 bytes; each read fills at most this much before it is written and
     * reported.
     */
    private static final int BUFFER_SIZE = 1024 * 100;

    private final IBinder binder = new LocalBinder();
    /**
     * The head request stays in the queue while it downloads, so isQueued, cancel and the
     * duplicate check in enqueue all see the active download too.
     */
    private BlockingQueue<DownloadRequest> queue = new LinkedBlockingQueue<>();
    /**
     * Defaults to a listener that ignores every callback, so the worker can call it before any
     * client sets one.
     */
    private DownloadListener listener = new NoOpDownloadListener();
    private DownloadDao database;
    /**
     * Replaced by a fresh thread whenever the previous worker has finished, because a Java thread
     * can be started only once.
     */
    private DownloadThread worker = new DownloadThread();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Adds a request unless one with the same cid is already queued or downloading, then makes
     * sure a worker is running; a null request throws IllegalStateException.
     */
    public void enqueue(DownloadRequest request) {
        if (null == request) {
            throw new IllegalStateException("request can't be null");
        }

        // DatabaseManager
        DatabaseManager dbManager = DatabaseManager.getInstance();
        // SQLiteOpenHelper
        SQLiteOpenHelper helper = dbManager.getOpenHelper();
        // The DAO is rebuilt on every enqueue, so the worker always reads items through a database
        // opened before it started.
        database = new DownloadDao(helper.getWritableDatabase());

        synchronized (queue) {

            for (DownloadRequest q : queue) {
                if (q.getCid().equals(request.getCid())) {
                    // すでにキューに存在するリクエストが渡された場合は何もしない
                    return;
                }
            }

            // キューの末尾に新規リクエストを加える
            // 新規リクエストはキューに存在しないことが保証される
            queue.offer(request);
        }

        synchronized (queue) {
            Thread.State state = worker.getState();

            // A worker that has set finished may still be alive for a moment, so the flag lets a
            // new worker start without waiting for TERMINATED.
            if (Thread.State.NEW == state) {
                // まだ一度も開始したことがない状態
                worker.start();
            } else if (Thread.State.TERMINATED == state || worker.finished) {
                // 以前の処理が終了
                worker = new DownloadThread();
                worker.start();
            }
        }

    }

    public boolean hasPendingRequests() {
        synchronized (queue) {
            return queue.size() > 0;
        }
    }

    public boolean isQueued(String cid) {
        synchronized (queue) {
            for (DownloadRequest q : queue) {
                if (q.getCid().equals(cid)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removing the active head request is noticed by the copy loop after its next chunk, which
     * then stops without renaming the file or calling onComplete.
     */
    public void cancel(String cid) {
        synchronized (queue) {
            for (DownloadRequest q : queue) {
                if (q.getCid().equals(cid)) {
                    queue.remove(q);
                    return;
                }
            }
        }
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public interface DownloadListener {

        void onStart(String cid);

        void onContentLength(String cid, long ln);

        void onProgress(String cid, int progress);

        void onComplete(String filename, String cid);

        void onError(String filename, String cid, ErrorInfo errorInfo);

    }

    public class LocalBinder extends Binder {
        /**
         * Package-private, so only classes in this package can reach the service through the
         * binder.
         */
        DownloadService getService() {
            return DownloadService.this;
        }
    }

    class DownloadThread extends Thread {
        /**
         * Set under the queue lock just before the thread exits on an empty queue, and read by
         * enqueue under the same lock.
         */
        private boolean finished;

        @Override
        public void run() {
            while (true) {

                DownloadRequest request;
                synchronized (queue) {
                    // Peek, not poll, keeps the request visible to cancel during the download; it
                    // is removed only after download returns or throws.
                    request = queue.peek();

                    if (null == request) {
                        // DownloadRequestが積まれていないのでサービスを終了する
                        finished = true;
                        DownloadService.this.stopSelf();
                        return;
                    }
                }

                try {
                    download(request, 0);
                } catch (DownloadException e) {
                    FirebaseCrashlytics.getInstance().log("cid=" + request.getCid() + ",filename=" + request.getFilename());
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // The request title is passed in the listener's first argument, the same value
                    // onComplete receives.
                    listener.onError(request.getTitle(), request.getCid(), e.getErrorInfo());
                }

                queue.remove(request);
            }
        }

        /**
         * Callers start with tryCount 0; only retryAfterDelay passes a higher count, and each
         * retry calls onStart again.
         */
        private void download(DownloadRequest request, int tryCount) throws DownloadException {
            final String cid = request.getCid();
            final String title = request.getTitle();
            listener.onStart(cid);
            final String filename = request.getFilename();
            if (TextUtils.isEmpty(filename)) {
                throw new DownloadException(ErrorCode.VE_02035);
            }

            if (!UrlUtils.isValid(filename)) {
                throw new DownloadException(ErrorCode.VE_02026);
            }

            final DownloadItem item = database.findItem(request.getItemId());

            if (null == item) {
                throw new DownloadException(ErrorCode.VE_02047);
            }

            // An item with a known total size and at least that many bytes stored counts as
            // complete with no network call; a total of 0 always downloads.
            if (item.getTotalSize() > 0)
                if (item.getDownloadedSize() >= item.getTotalSize()) {
                    // すでにダウンロードが完了している場合は中断
                    listener.onComplete(title, cid);
                    return;
                }

            // ネットワークの接続状況を調べる
            if (!NetworkUtils.isConnected(getApplicationContext())) {
                throw new DownloadException(ErrorCode.VE_02033);
            }

            InputStream stream = null;
            ParcelFileDescriptor fd = null;
            FileChannel destFileChannel = null;

            final URL url;
            final HttpURLConnection conn;
            try {
                url = new URL(request.getUrl().toString());
                conn = (HttpURLConnection) url.openConnection();
            } catch (MalformedURLException e) {
                throw new DownloadException(e, ErrorCode.VE_02027);
            } catch (IOException e) {
                throw new DownloadException(e, ErrorCode.VE_02027);
            }

            // For example, "a.pdf" is written as "a.pdf_temp" and renamed to "a.pdf" only after
            // the whole body is copied.
            final String filenameTemp = filename + "_temp";
            final Context appContext = AppComponents.getInstance().getContext();

            try {
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(20000);
                conn.setDoInput(true);

                try {
                    conn.setRequestMethod("GET");
                } catch (ProtocolException e) {
                    throw new DownloadException(e, ErrorCode.VE_02027);
                }

                final FileInfo book = FileRepository.getFile(cid, null, appContext);

                if (null == book) {
                    throw new DownloadException(ErrorCode.VE_02051);
                }

                final FileInfo tempFileInfo;

                FileInfo tempFile = FileHelper.findFile(book, filenameTemp);

                // The Range start is the temp file's length, and on a 206 reply the write position
                // set below is that same length, so resumed bytes are appended. For example, a 300-byte temp
                // file sends "bytes=300-" and writing starts at offset 300.
                if (null != tempFile && tempFile.exists()) {
                    // テンポラリファイルが存在する場合はRANGEヘッダーを加える
                    conn.addRequestProperty("Range", "bytes=" + tempFile.length() + "-");
                    tempFileInfo = tempFile;
                } else {
                    // テンポラリファイルが存在しない場合は空のファイル作成
                    tempFileInfo = FileHelper.createFile(book, filenameTemp);

                    // With no temp file but a stored byte count above zero, the cache entry for
                    // this cid is cleared and stored back before downloading from the start.
                    if (item.getDownloadedSize() > 0) {
                        // すでに書き込んだバイナリがある場合はキャッシュを破棄
                        DownloadCache cache = AppComponents.getInstance().getDownloadCache();
                        CacheEntry cacheEntry = cache.getEntry(cid);
                        cacheEntry.clear();
                        cache.putEntry(cid, cacheEntry);
                    }

                }

                try {
                    conn.connect();
                } catch (SocketTimeoutException e) {
                    // Only a connect timeout is retried; retryAfterDelay either downloads again or
                    // throws, and the finally block below still runs after it returns.
                    retryAfterDelay(e, title, cid, request, tryCount);
                    return;
                } catch (IOException e) {
                    // HttpURLConnectionのエラーで例外処理
                    throw new DownloadException(e, ErrorCode.VE_02024);
                }

                try {
                    int responseCode = conn.getResponseCode();

                    // Only 200 and 206 go on; 503 maps to VE_02040 and any other code to VE_02032
                    // with the code as text, for example "404".
                    if (!(HttpURLConnection.HTTP_OK == responseCode || HttpURLConnection.HTTP_PARTIAL == responseCode)) {
                        if (HttpURLConnection.HTTP_UNAVAILABLE == responseCode) {
                            // Service Unavailable of Server
                            throw new DownloadException(ErrorCode.VE_02040);
                        }
                        throw new DownloadException(ErrorCode.VE_02032, String.valueOf(responseCode));
                    }
                } catch (IOException e) {
                    // HttpURLConnectionのエラーで例外処理
                    throw new DownloadException(ErrorCode.VE_02029);
                }

                try {
                    stream = conn.getInputStream();
                } catch (IOException e) {
                    throw new DownloadException(ErrorCode.VE_02030);
                }

                try {
                    // コンテントレングスを取得

                    listener.onContentLength(cid, conn.getContentLength());

                    // Uriから直接ファイルディスクリプタを開く
                    fd = appContext.getContentResolver().openFileDescriptor(tempFileInfo.getUri(), "rw");
                    FileDescriptor fileDescriptor = fd.getFileDescriptor();
                    FileOutputStream destinationFileStream = new FileOutputStream(fileDescriptor);
                    destFileChannel = destinationFileStream.getChannel();
                    // On 200 the start is 0 and truncate drops any old temp bytes, so a server
                    // that ignored the Range header rewrites the file from the beginning.
                    long startPos = HttpURLConnection.HTTP_PARTIAL == conn.getResponseCode() ? tempFileInfo.length() : 0;
                    destFileChannel.truncate(startPos);
                    destFileChannel = destFileChannel.position(startPos);
                    byte buffer[] = new byte[BUFFER_SIZE];
                    int length;
                    while ((length = stream.read(buffer)) != -1) {
                        ByteBuffer b = ByteBuffer.wrap(buffer, 0, length);
                        destFileChannel.write(b);

                        // ライブラリ. ダウンロードプログレスを加える
                        listener.onProgress(cid, length);

                        // Cancel is detected here; returning leaves the partial temp file in
                        // place, so a later request resumes it with a Range header.
                        if (!queue.contains(request)) {
                            // ダウンロードキャンセル
                            return;
                        }
                    }

                } catch (FileNotFoundException e) {
                    throw new DownloadException(e, ErrorCode.VE_02031);
                } catch (IOException e) {
                    throw new DownloadException(e, ErrorCode.VE_02036);
                }

            } catch (FileNotFoundException e) {
                // Catches a FileNotFoundException raised while the temp file is being found or
                // created, outside the inner copy block.
                throw new DownloadException(e, ErrorCode.VE_02039);
            } finally {

                // Channel, stream and descriptor are closed in that order; a close failure throws
                // VE_02037, which in Java replaces any exception already leaving the try block.
                try {
                    if (null != destFileChannel) destFileChannel.close();
                    if (null != stream) stream.close();
                    if (null != fd) fd.close();
                } catch (IOException e) {
                    throw new DownloadException(e, ErrorCode.VE_02037);
                }

                if (null != conn) conn.disconnect();

            }

            // ダウンロードが正常終了
            // 上位呼び出しへ完了を通知

            FileInfo file = null;

            try {
                // Any failure while finding or renaming the temp file, including a null result,
                // becomes VE_02043.
                file = FileRepository.getFile(cid, filenameTemp, appContext);
                file.renameTo(filename);
            } catch (Exception e) {
                throw new DownloadException(ErrorCode.VE_02043);
            }

            listener.onComplete(request.getTitle(), cid);
        }

        private void retryAfterDelay(
                Throwable th,
                String title,
                String cid,
                DownloadRequest req,
                int tryCount) throws DownloadException {

            // For example, tryCount 5 becomes 6, which is over the limit and throws VE_02038 with
            // the original timeout as its cause.
            int nextTryCount = ++tryCount;

            if (nextTryCount > RETRY_LIMIT) {
                throw new DownloadException(th, ErrorCode.VE_02038);
            }

            try {
                // An interrupt only cuts the wait short; the retry still runs.
                Thread.sleep(RETRY_INTERVAL);
            } catch (InterruptedException e) {
            }

            download(req, nextTryCount);

        }

    }

    /**
     * Every callback is empty, so events are dropped until setListener supplies a real listener.
     */
    class NoOpDownloadListener implements DownloadListener {

        @Override
        public void onStart(String cid) {

        }

        @Override
        public void onContentLength(String cid, long ln) {

        }

        @Override
        public void onProgress(String cid, int progress) {

        }

        @Override
        public void onComplete(String filename, String cid) {

        }

        @Override
        public void onError(String filename, String cid, ErrorInfo errorInfo) {
        }
    }
}
