package app.viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

import app.storage2.DocumentFiles;
import app.storage2.StoragePath;

/**
 * Where the works are stored. The storage type is one preference: 0 the device's shared storage,
 * 1 the app's folder on external storage (the default), 2 a folder picked through the document
 * tree picker, whose tree URI is the storage id. In each place the works live in the folder
 * {@code com.ixtezo.dlsiteviewer}, one sub-folder per work id (cid).
 *
 * <p>An instance stands for one work's folder, or one file in it.
 */
public class ContentStorage {
    public static final String ROOT_NAME = "com.ixtezo.dlsiteviewer";
    private static final String PREFS = "directory_path_prefs";
    private static final String KEY_TYPE = "directory_type";
    private static final String KEY_PATH = "directory_path";
    /** Folders of the app's own beside the works. */
    private static final List<String> OWN_FOLDERS =
            Arrays.asList("files", "tmp_files", "logs", ".Cypher License Information LT");

    private final DocumentFile file;

    private ContentStorage(DocumentFile file) {
        this.file = file;
    }

    public static int getStorageType(Context context) {
        return prefs(context).getInt(KEY_TYPE, 1);
    }

    /** The tree URI of a picked folder (type 2); null for the other types. */
    public static String getStorageId(Context context) {
        return prefs(context).getString(KEY_PATH, null);
    }

    /** Records the storage the works now live in. */
    public static void setStorage(Context context, int type, String storageId) {
        prefs(context).edit().putInt(KEY_TYPE, type).putString(KEY_PATH, storageId).apply();
    }

    public static StoragePath getInternalPath() {
        return StoragePath.fromPath(new File(Environment.getExternalStorageDirectory(), ROOT_NAME).getPath());
    }

    public static StoragePath getExternalPath(Context context) {
        return StoragePath.fromPath(new File(context.getExternalFilesDir(null), ROOT_NAME).getPath());
    }

    /** The folder of the works in the current storage. */
    public static StoragePath getStoragePath(Context context) {
        return getStoragePath(getStorageId(context), getStorageType(context), context);
    }

    /** The folder of the works in the given storage; for type 2 the key is the tree URI. */
    public static StoragePath getStoragePath(String key, int type, Context context) {
        switch (type) {
            case 0:
                return getInternalPath();
            case 2:
                return StoragePath.fromTreeUri(Uri.parse(key));
            default:
                return getExternalPath(context);
        }
    }

    /** The number of works in the current storage: its folders other than the app's own. */
    public static int countRecoverable(Context context) {
        DocumentFile root = DocumentFiles.toDocumentFile(getStoragePath(context));
        int count = 0;
        if (root != null && root.isDirectory()) {
            for (DocumentFile f : root.listFiles()) {
                if (f.isDirectory() && !OWN_FOLDERS.contains(f.getName())) {
                    count++;
                }
            }
        }
        return count;
    }

    /** A work's folder (name null) or a file in it, under the given root; absent: FileNotFoundException. */
    public static ContentStorage create(String cid, String name, StoragePath root) throws FileNotFoundException {
        DocumentFile dir = DocumentFiles.toDocumentFile(root);
        DocumentFile found = dir == null ? null : dir.findFile(cid);
        if (found != null && name != null) {
            found = found.findFile(name);
        }
        if (found == null || !found.exists()) {
            throw new FileNotFoundException(cid + (name == null ? "" : "/" + name));
        }
        return new ContentStorage(found);
    }

    /** {@link #create} under the current storage. */
    public static ContentStorage open(String cid, String name, Context context) throws FileNotFoundException {
        return create(cid, name, getStoragePath(context));
    }

    /**
     * A work's folder, made when missing (name null), or the file of that name in it (null when
     * absent). Null when the storage can't be reached.
     */
    public static DocumentFile getDocument(String cid, String name, Context context) {
        StoragePath rootPath = getStoragePath(context);
        if (!rootPath.isContentUri()) {
            new File(rootPath.getPath()).mkdirs();
        }
        DocumentFile root = DocumentFiles.toDocumentFile(rootPath);
        if (root == null || !root.exists()) {
            return null;
        }
        DocumentFile dir = root.findFile(cid);
        if (dir == null) {
            dir = root.createDirectory(cid);
        }
        if (dir == null || name == null) {
            return dir;
        }
        // Also finds the file under the name the storage gave it (API 29+ may add ".bin").
        return util2.DocumentFiles.findDocument(dir, name);
    }

    /** Deletes the folder with everything in it, or the file. */
    public boolean delete() {
        return file.delete();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
