package app.viewer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import app.error.ContentException;
import app.error.ErrorCode;

/**
 * The move's step on the new storage: it must take the works (readable and writable) when there
 * are works to hold. A folder picked earlier (type 2) that the works leave gives back its kept
 * access permission once the move is done.
 */
public class Scheduler implements FileOperator {
    private String oldTreeUri;

    @Override
    public void runOperation(Context context, DocumentFile root, boolean hasContent) throws ContentException {
        oldTreeUri = ContentStorage.getStorageType(context) == 2 ? ContentStorage.getStorageId(context) : null;
        if (hasContent && (root == null || !root.canRead() || !root.canWrite())) {
            throw new ContentException(ErrorCode.EI_01101, root == null ? "" : root.getUri().toString());
        }
    }

    @Override
    public void cleanup(Context context) {
        Uri tree = treeOf(oldTreeUri);
        oldTreeUri = null;
        if (tree == null || tree.equals(treeOf(ContentStorage.getStorageId(context)))) {
            return;
        }
        try {
            context.getContentResolver().releasePersistableUriPermission(tree,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException e) {
            // no permission was kept for it
        }
    }

    /** The picked tree that a storage id (a folder in it) belongs to; the permission was kept for it. */
    private static Uri treeOf(String storageId) {
        if (storageId == null) {
            return null;
        }
        Uri folder = Uri.parse(storageId);
        try {
            return DocumentsContract.buildTreeDocumentUri(folder.getAuthority(), DocumentsContract.getTreeDocumentId(folder));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
