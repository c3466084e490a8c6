package jp.co.ralbedor.android.vallerex.monitor;

import log.Logger2;

/**
 * Collects the SDK's error reports. Each report is stamped with its result code and time and
 * written to the log as the monitor JSON ({@link MonitorData#toJson()}); the collection server of
 * the SDK's maker is not known, so nothing is uploaded.
 */
public final class MonitorManager {

    private static final String TAG = "MonitorManager";

    private MonitorManager() {
    }

    /**
     * Reports an error of a capsule or licence operation.
     * @param result the operation's result code
     * @param data the record to report; a code already set on it is kept
     */
    public static void report(int result, MonitorData data) {
        if (data == null) {
            return;
        }
        if (!data.isErrorCodeSet()) {
            data.setErrorCode(String.valueOf(result));
        }
        data.createOccurredAt();
        Logger2.warn(TAG, data.toJson());
    }

    /**
     * Reports the result of the initialisation's registration check.
     */
    public static void reportResult(int result, MonitorData data) {
        report(result, data);
    }

    /**
     * Tamper monitoring runs inside the DRM engine; this only records that it was asked for.
     */
    public static void startMonitoring() {
        Logger2.log(TAG, "startMonitoring");
    }
}
