/*
 * Reports the size of a storage path through DocumentFile and reads its bytes at given offsets via
 * the app's content resolver. Each read opens and closes its own descriptor, so no stream state is
 * kept between calls, and the path is the only shared state.
 */
package jp.co.zalsavel.viewer.scopedstorage;

import androidx.documentfile.provider.DocumentFile;

import app.viewer.AppContainer;

import app.storage2.DocumentFiles;
import app.storage2.StoragePath;

import android.content.ContentResolver;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public final class UriReader {
    private StoragePath pathString;

    public UriReader(StoragePath path) {
        pathString = path;
    }

    public StoragePath getPathString() {
        return pathString;
    }

    public long getSize() {
    	DocumentFile file = DocumentFiles.toDocumentFile(pathString);
		// Returns -1 when the path cannot be resolved to a DocumentFile.
		return (file != null) ? file.length() : -1;
    }

    // Returns the number of bytes read, or -1 if the content could not be read.
    public long readFromOffset(ByteBuffer b, long offset) {
		FileInputStream fis = null;
		// Stays -1 if any step throws, because the catch below discards the exception.
		long result = -1;
		ParcelFileDescriptor pfd = null;

		try {
			ContentResolver resolver = AppContainer.getInstance().getContext().getContentResolver();
			pfd = resolver.openFileDescriptor(pathString.getUri(),"r");
			fis = new FileInputStream(pfd != null ? pfd.getFileDescriptor() : null);
			FileChannel chan = fis.getChannel();
			// Fills b from its current position and advances that position by the count; it also
			// returns -1 when offset is at or past end of file.
			result = chan.read(b, offset);
			chan.close();
		} catch (Exception e) {
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
			if (pfd != null) {
				try {
					pfd.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}

    public void setPathString(StoragePath pathString) {
        this.pathString = pathString;
    }

}
