/*
 * Deletes a file or a whole directory tree depth first. deleteAll empties each directory through
 * listFiles before deleting the directory itself. A failed delete is only logged at verbose level,
 * and deletion carries on with the remaining entries.
 */
package util2;

import android.util.Log;

import java.io.File;

public abstract class FileUtils {
    public static void deleteRecursively(File file) {
        deleteAll(new File[]{file});
    }

    private static void deleteFile(File file) {
        if (!file.delete()) {
            Log.v("FileUtils", "\u524a\u9664\u5931\u6557" + file.getPath());
        }
    }

    private static void deleteAll(File[] fileArr) {
        // listFiles can return null, for example for a path it cannot list, so the null case is
        // skipped.
        if (fileArr != null) {
            for (File file : fileArr) {
                if (file != null && file.exists()) {
                    if (file.isFile()) {
                        deleteFile(file);
                    } else {
                        deleteAll(file.listFiles());
                        deleteFile(file);
                    }
                }
            }
        }
    }
}
