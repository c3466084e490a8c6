/*
 * Classifies the configured save location from the Android version, the storage type stored by
 * ContentStorage and the shape of its content URI. The public checks combine type values 0 and 2
 * with tests on the URI's last path segment, resolved against the system's storage volumes to
 * exclude USB drives. Each check reads the Context from AppContainer afresh.
 */
package app.storage2;

import app.viewer.AppContainer;
import app.viewer.ContentStorage;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * 保存先ストレージの種別・URIに関する判定。
 */
public abstract class StorageChecks {

    private static boolean isDownloadsDocument(final Uri uri) {
        List<String> l = uri.getPath() != null
            ? Arrays.asList(uri.getPath().split("/", -1)) : null;
        // Splitting with limit -1 keeps trailing empty strings, so a path ending in a slash fails;
        // e.g. /tree/primary:Download has last segment primary:Download and matches.
        if (l != null && l.get(l.size() - 1).endsWith(":Download")) return true;
        return false;
    }

    /**
     * Android 10 以降でストレージ種別が 0 の場合、または hasSdCardAccess() が true の場合に true。
     */
    public static boolean isRestrictedStorage() {
        Context ctx = AppContainer.getInstance().getContext();
        boolean b = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContentStorage.getStorageType(ctx) == 0) b = true;
        }
        // The SD-card check runs on every API level and overrides the Q result.
        if (hasSdCardAccess()) return true;
        return b;
    }

    /**
     * Android 11 以降でストレージ種別が 2 かつ、保存先URIが USB 以外のボリュームのルート
     * または Download を指す場合に true。
     */
    public static boolean hasSdCardAccess() {
        Context ctx = AppContainer.getInstance().getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (ContentStorage.getStorageType(ctx) != 2) return false;
            StoragePath p = ContentStorage.getStoragePath(ctx);
            if (isRemovableStorageUri(p.getUri())
                || isDownloadsDocument(p.getUri())) return true;
        }
        return false;
    }

    private static boolean isRemovableStorageUri(final Uri uri) {
        // A last segment ending in a bare colon names a volume root; e.g. 1234-ABCD: gives UUID
        // 1234-ABCD, which is then checked against USB volumes.
        List<String> l = uri.getPath() != null
            ? Arrays.asList(uri.getPath().split("/", -1)) : null;
        // content://com.android.externalstorage.documents/tree/UUID:/document/UUID:
        if (l != null
            && l.get(l.size() - 1).endsWith(":")
            && !isUsbVolume(l.get(l.size() - 1).split(":", -1)[0])) return true;
        return false;
    }

    /**
     * Android 10 以降でストレージ種別が 0 かつ、保存先がコンテントURIでない場合に true。
     */
    public static boolean isSandboxed() {
        Context ctx = AppContainer.getInstance().getContext();
        // Short-circuits, so the stored path is read only on Q or later with type 0.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            && ContentStorage.getStorageType(ctx) == 0
            && !ContentStorage.getStoragePath(ctx).isContentUri();
    }

    /**
     * 指定UUIDのボリュームの説明に "USB" が含まれるか
     */
    private static boolean isUsbVolume(final String uuid) {
        Context ctx = AppContainer.getInstance().getContext();
        StorageManager sm = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
        List<StorageVolume> svs = sm.getStorageVolumes();
        for (StorageVolume vol : svs) {
            if (Objects.equals(uuid, vol.getUuid())) {
                // The first volume with a matching UUID decides; no match counts as not USB.
                return vol.getDescription(ctx).contains("USB");
            }
        }
        return false;
    }
}
