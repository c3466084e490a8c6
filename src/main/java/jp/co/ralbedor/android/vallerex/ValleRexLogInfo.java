/*
 * Stores the logging flag in a volatile field for reads from any thread and forwards every change
 * to native code.
 */
package jp.co.ralbedor.android.vallerex;

public class ValleRexLogInfo {
    private static volatile boolean logEnabled;

    public static boolean isLogEnabled() {
        return logEnabled;
    }

    public static void setLogprint(boolean enabled) {
        logEnabled = enabled;
        setNativeLogprint(enabled);
    }

    private static native void setNativeLogprint(boolean enabled);
}
