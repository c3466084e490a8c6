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
        // 0 is PERMISSION_GRANTED; both denial results count as not granted.
        return PermissionChecker.checkSelfPermission(context, permission) == 0;
    }

    public static PermissionHelper getInstance() {
        return instance;
    }

    public static String getPermissionGroupLabel(Context context, String permission) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // 128 is GET_META_DATA. An unknown group name yields null rather than throwing.
            PermissionGroupInfo groupInfo = packageManager.getPermissionGroupInfo(permission, 128);
            return context.getString(groupInfo.labelRes);
        } catch (PackageManager.NameNotFoundException ignored) {
            return null;
        }
    }

    /**
     * Always false on API 29+. Below that, only modes 0 and 2 count as legacy.
     */
    public static boolean isLegacyStorageMode(int storageMode, Context context) {
        if (Build.VERSION.SDK_INT >= 29) {
            return false;
        }
        return storageMode == 2 || storageMode == 0;
    }

    public static boolean isLegacyStorage(Context context) {
        int mode = ContentStorage.getStorageType(context);
        return isLegacyStorageMode(mode, context);
    }
}
