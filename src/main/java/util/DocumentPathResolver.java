/*
 * Turns a document-tree Uri into a filesystem path. The tree document id is split at ":" into a
 * volume id and a relative subpath. getStoragePathForVolume maps the volume id to a mount path by
 * reflecting over StorageManager's volume list, and getFullPath joins the two parts with exactly
 * one separator between them. Any reflection failure leaves the volume unresolved.
 */
package util;

import android.content.Context;
import android.net.Uri;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;

import app.storage2.DebugHooks;

public abstract class DocumentPathResolver {

    /**
     * Returns the second colon-separated field of the tree id, or the separator when there is
     * none. For example, "primary:Download/Books" gives "Download/Books", and "primary:" gives "/"
     * because split drops the trailing empty field.
     */
    private static String getTreeDocumentSubpath(Uri uri) {
        String treeId = DocumentsContract.getTreeDocumentId(uri);
        String[] parts = treeId.split(":");
        if (parts.length >= 2 && parts[1] != null) {
            return parts[1];
        }
        return File.separator;
    }

    /**
     * Trace: the volume path "/storage/emulated/0/" is trimmed to "/storage/emulated/0", and the
     * subpath "Download/Books" is appended to give "/storage/emulated/0/Download/Books". For
     * "primary:", the subpath "/" trims to "" and the volume path alone is returned. An unknown
     * volume yields the root separator rather than null.
     */
    public static String getFullPath(Uri uri, Context context) {
        DebugHooks.onStop();
        if (uri == null) {
            return null;
        }
        String volumePath = getStoragePathForVolume(getVolumeId(uri), context);
        if (volumePath == null) {
            return File.separator;
        }
        if (volumePath.endsWith(File.separator)) {
            volumePath = volumePath.substring(0, volumePath.length() - 1);
        }

        String subPath = getTreeDocumentSubpath(uri);
        if (subPath.endsWith(File.separator)) {
            subPath = subPath.substring(0, subPath.length() - 1);
        }
        if (subPath.length() <= 0) {
            return volumePath;
        }
        if (subPath.startsWith(File.separator)) {
            return volumePath + subPath;
        }
        return volumePath + File.separator + subPath;
    }

    public static String getVolumeId(Uri uri) {
        // For example, "1234-ABCD:Music" gives "1234-ABCD".
        String[] parts = DocumentsContract.getTreeDocumentId(uri).split(":");
        return parts.length > 0 ? parts[0] : null;
    }

    // Finds the mount path of the volume whose UUID matches, or the primary volume for "primary".
    public static String getStoragePathForVolume(String volumeId, Context context) {
        DebugHooks.onStop();
        try {
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            Class<?> storageVolumeClass = Class.forName("android.os.storage.StorageVolume");

            // These members are looked up by name. A missing method, a failing invoke or a bad
            // cast all fall into the catch below, and the method then returns null.
            Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
            Method getUuid = storageVolumeClass.getMethod("getUuid");
            Method getPath = storageVolumeClass.getMethod("getPath");
            Method isPrimary = storageVolumeClass.getMethod("isPrimary");

            Object volumeList = getVolumeList.invoke(storageManager);
            int length = Array.getLength(volumeList);

            for (int i = 0; i < length; i++) {
                Object volume = Array.get(volumeList, i);
                String uuid = (String) getUuid.invoke(volume);
                Boolean primary = (Boolean) isPrimary.invoke(volume);

                // The primary volume is chosen for the literal id "primary" whatever its UUID is.
                // Every other volume must match by UUID text, and the first match in list order
                // wins.
                if (primary && "primary".equals(volumeId)) {
                    return (String) getPath.invoke(volume);
                }

                if (uuid != null && uuid.equals(volumeId)) {
                    return (String) getPath.invoke(volume);
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
