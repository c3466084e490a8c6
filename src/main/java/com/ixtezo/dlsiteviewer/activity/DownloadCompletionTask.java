package com.ixtezo.dlsiteviewer.activity;

import android.net.Uri;

import com.ixtezo.dlsiteviewer.R;

import app.error.ContentException;

import download.manager.DownloadManager;

import util.DownloadNotifier;

/**
 * Waits for the download manager to be bound, restores its downloads, then resumes loading the URI on the UI thread.
 */
class DownloadCompletionTask implements Runnable {
    // Reference to the parent activity for UI operations
    final DLSTDownloadManagerActivity activity;
    // Download manager instance
    final DownloadManager downloadManager;
    // URI to load once the manager is ready, may be null
    final Uri uri;
    // Used to request the notification permission
    final DownloadNotifier notifier;

    DownloadCompletionTask(DLSTDownloadManagerActivity activity, DownloadManager downloadManager, Uri uri, DownloadNotifier notifier) {
        this.activity = activity;
        this.downloadManager = downloadManager;
        this.uri = uri;
        this.notifier = notifier;
    }

    /**
     * Waits for manager binding, restores downloads, and resumes the URI load on the UI thread.
     */
    @Override
    public void run() {
        // Wait for download manager to bind before restoring
        while (!downloadManager.isBound()) {
            // Polls every 50 ms with no timeout; an interrupt is ignored and the wait goes on.
            try {
                Thread.sleep(50L);
            } catch (InterruptedException ignored) {
            }
        }

        try {
            // Restoring needs the binding. If it fails, the URI is not loaded.
            downloadManager.restoreAll();
        } catch (ContentException e) {
            activity.showErrorDialog(10001, R.string.error_title_general_error, e.getLocalizedMessage());
            return;
        }

        // Post UI update to main thread
        activity.runOnUiThread(() -> {
            // Request notification permission if needed and resume URI load if applicable
            if (uri != null && !notifier.requestNotificationPermission(100001)) {
                // When the permission request returns true, loading waits for
                // onRequestPermissionsResult instead.
                DLSTDownloadManagerActivity.resumeUriLoad(activity, uri);
            }
        });
    }
}
