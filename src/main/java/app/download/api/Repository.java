/*
 * Contract for producing content records from a finished download task or from a link URI.
 */
package app.download.api;

import android.net.Uri;

import app.storage.ContentRecord;
import download.manager.DownloadManager;

public interface Repository {
    ContentRecord updateEntry(DownloadManager.DownloadTask m);
    ContentRecord createEntryFromUri(Uri uri);
}
