/*
 * Wraps a local file given either as a File or as a content Uri and answers the FileHandle
 * questions of path and readability. Each constructor sets exactly one of the two sources, and
 * every method branches on which one is non-null. Uri access goes through the application Context
 * held by ValleRexManager, so Uri-backed handles report failure while that manager holds no
 * Context.
 */
package jp.co.ralbedor.android.vallerex;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handle to a local file, given either as a File or as a content Uri.
 */
public class LocalFileHandle implements FileHandle {
    private final File file;
    private final String path;
    private final Uri uri;

    /**
     * The path is taken from the File as given, so a relative File yields a relative path.
     */
    public LocalFileHandle(File file) {
        this.path = file.getPath();
        this.file = file;
        this.uri = null;
    }

    public LocalFileHandle(Uri uri) {
        // For a content Uri the path is only the Uri's path component, which need not be a
        // filesystem path.
        this.path = uri.getPath();
        this.uri = uri;
        this.file = null;
    }

    /**
     * Opens the source read-only and detaches the raw descriptor, so the returned int belongs to
     * the caller, who must close it; -1 stands for every failure (no Context, no source, no
     * descriptor, file not found).
     */
    private int getDetachedFd() {
        try {
            ParcelFileDescriptor pfd;
            if (file != null) {
                pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } else if (uri != null) {
                Context ctx = ValleRexManager.getApplicationContext();
                if (ctx == null) {
                    return -1;
                }
                pfd = ctx.getContentResolver().openFileDescriptor(uri, "r");
            } else {
                return -1;
            }

            if (pfd == null) {
                return -1;
            }

            return pfd.detachFd();
        } catch (FileNotFoundException e) {
            return -1;
        }
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public boolean isValid() {
        if (file != null) {
            // A File counts as valid only when it is an existing, readable regular file with at
            // least one byte, so an empty file is rejected.
            return file.exists() && file.isFile() && file.canRead() && file.length() > 0;
        } else if (uri != null) {
            Context ctx = ValleRexManager.getApplicationContext();
            if (ctx == null) {
                return false;
            }

            ParcelFileDescriptor pfd;
            try {
                // For a Uri, validity is tested by actually opening a descriptor and closing it
                // again; permission errors and missing targets give false, while other throwables
                // propagate.
                pfd = ctx.getContentResolver().openFileDescriptor(uri, "r");
            } catch (SecurityException | FileNotFoundException ignored) {
                return false;
            } catch (Throwable e) {
                throw e;
            }

            if (pfd == null) {
                // a null descriptor means the file cannot be opened
                return false;
            }

            // A failure to close the probe descriptor is treated as invalid as well.
            try {
                pfd.close();
                return true;
            } catch (IOException ignored) {

            }

            return false;
        } else {
            return false;
        }
    }
}
