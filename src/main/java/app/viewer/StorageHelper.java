package app.viewer;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

import app.storage2.DocumentFiles;
import app.storage2.StoragePath;

/**
 * The storage steps of moving the works to another storage (ContentDirectoryCopyService), and
 * the look-up of a file in a work's folder. A storage is named by its type (0, 1, 2: see
 * {@link ContentStorage}); a picked folder (type 2) by its tree URI.
 */
public class StorageHelper {

    /** The works' folder of the current storage: the source of a move. */
    public static DocumentFile getSourceRoot(Context context) {
        return DocumentFiles.toDocumentFile(ContentStorage.getStoragePath(context));
    }

    /** The type of the current storage. */
    public static int getStorageType(Context context) {
        return ContentStorage.getStorageType(context);
    }

    /** The path of a works' folder of a storage of this type: its URI for type 2, else its file path. */
    public static StoragePath resolveDestinationPath(DocumentFile root, int type, Context context) {
        if (root == null) {
            return null;
        }
        if (type == 2) {
            return StoragePath.fromUri(root.getUri());
        }
        return StoragePath.fromPath(new File(root.getUri().getPath()).getPath());
    }

    /**
     * Records the storage the works were moved to as the current one; for type 2 the path is the
     * picked folder's URI. True once recorded.
     */
    public static boolean recordStorage(StoragePath path, int type, Context context) {
        ContentStorage.setStorage(context, type, type == 2 ? path.getPath() : null);
        return true;
    }

    /** The file of this name in a work's folder of the current storage; null when absent. */
    public static DocumentFile findFile(String cid, String name, Context context) {
        return ContentStorage.getDocument(cid, name, context);
    }
}
