/*
 * Writes debug-level log lines tagged "<tag> [v<version>]", only while the app is debuggable;
 * logWithClass uses the instance's runtime simple class name as the tag.
 */
package app.viewer;

import android.util.Log;

public abstract class AppLog {
    public static void logWithClass(Object instance, String message) {
        logWithTag(instance.getClass().getSimpleName(), message);
    }

    public static void logWithTag(String tag, String message) {
        if (BaseViewerApplication.isDebuggable()) {
            Log.d(String.format("%s [v%s]", tag, BaseViewerApplication.getVersionName()), message);
        }

    }
}
