/*
 * Holds static permission and storage-mode checks, plus a singleton instance that carries no
 * state. hasPermission wraps PermissionChecker, getPermissionGroupLabel resolves a group's display
 * label, and isLegacyStorage combines ContentStorage's storage type with the SDK level.
 */
package util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.os.Build;

import androidx.core.content.PermissionChecker;

import app.viewer.ContentStorage;

public class PermissionHelper {

    private static PermissionHelper instance = new PermissionHelper();

    private PermissionHelper() {
    }

    public static boolean hasPermission(Context context, String permission) {
        // Both denial results count as not granted.
        return PermissionChecker.checkSelfPermission(context, permission) == PermissionChecker.PERMISSION_GRANTED;
    }

    public static PermissionHelper getInstance() {
        return instance;
    }

    /**
     * The permission argument is looked up as a permission group name, and the group's label
     * resource is returned as text.
     */
    public static String getPermissionGroupLabel(Context context, String permission) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // An unknown group name yields null rather than throwing.
            PermissionGroupInfo groupInfo = packageManager.getPermissionGroupInfo(permission, PackageManager.GET_META_DATA);
            return context.getString(groupInfo.labelRes);
        } catch (PackageManager.NameNotFoundException ignored) {
            return null;
        }
    }

    /**
     * Legacy mode holds only below Android 10 and only for storage modes 0 and 2. For example,
     * mode 1 on Android 9 gives false, and mode 2 on Android 11 also gives false.
     */
    public static boolean isLegacyStorageMode(int storageMode, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return false;
        }
        return storageMode == 2 || storageMode == 0;
    }

    public static boolean isLegacyStorage(Context context) {
        int mode = ContentStorage.getStorageType(context);
        return isLegacyStorageMode(mode, context);
    }
}
