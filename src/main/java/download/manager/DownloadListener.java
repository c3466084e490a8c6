/*
 * Callbacks through which DownloadManager reports each request's progress, cancellation, size,
 * errors and completion, keyed by request id.
 */
package download.manager;

import app.error.ErrorInfo;

public interface DownloadListener {
    void onProgress(String requestId);

    void onCancel(String requestId);

    void onSizeKnown(String requestId, long fileSize);

    void onError(String siteId, String requestId, ErrorInfo errorCode);

    void onComplete(String requestId);
}
