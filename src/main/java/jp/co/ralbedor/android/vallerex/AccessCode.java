/*
 * Loads a ticket through native code into a handle and answers permission queries against it. A
 * handle of 0 means nothing is loaded, and each query then returns false or an empty string
 * without calling native code. setAccessCode releases any earlier handle, reads the new one,
 * publishes its service ID to MonitorData and, when the all-F service ID is usable, requests the
 * hardware ID for it. The queries and releaseAccessCode lock the instance; setAccessCode locks
 * only around the read.
 */
package jp.co.ralbedor.android.vallerex;

import jp.co.ralbedor.android.vallerex.license.LicenseException;

import app.license.HardwareLicenseManager;

import jp.co.ralbedor.android.vallerex.monitor.MonitorData;

public class AccessCode {

    private static final String ALL_SERVICE_ID_BYTE = "FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF";
    
    /**
     * Zero means no ticket is loaded; any other value is passed to the native methods as their
     * key.
     */
    private long nativeHandle = 0;

    // シングルトンインスタンス
    private static AccessCode instance = new AccessCode();

    /**
     * Returns the one instance created at class load; the constructor is private, so no other
     * instance exists.
     */
    public static AccessCode getInstance() {
        return instance;
    }


    /**
     * アクセスコードを設定します。
     * @param ticket チケット
     */
    void setAccessCode(String ticket) {
        // A null ticket returns early, leaving the loaded handle and the monitor service ID
        // untouched.
        if (ticket == null) {
            return;
        }

        // 一度ロード済みの場合、アクセスコードを削除する。
        releaseAccessCode();

        synchronized (this) {
            nativeHandle = readAccessCode(ticket);
            // Native read results -1 and -2 are reset to 0, so a failed load behaves exactly like
            // no load for every query.
            if (nativeHandle == -1 || nativeHandle == -2) {
                // 読み込み失敗
                nativeHandle = 0;
            }
        }
        updateMonitorServiceId();
        // The hardware ID result is discarded; a LicenseException is rethrown unchecked, so
        // setAccessCode can throw after the new handle is already stored.
        if (isServiceIdUsable(ALL_SERVICE_ID_BYTE)) {
            // 戻り値は無視する
            try {
                HardwareLicenseManager.getInstance().getHardwareId(ALL_SERVICE_ID_BYTE);
            } catch (LicenseException e) {
                throw new RuntimeException(e);
            }
        }
    }


    /**
     * Service IDが有効かどうか判定します。
     * @param serviceId Service IDの文字列表現
     * @return 使用可能であるかどうか
     */
    public synchronized boolean isServiceIdUsable(String serviceId) {
        if (nativeHandle == 0 || serviceId == null) { return false; }
        return isUseServiceId(nativeHandle, serviceId);
    }


    /**
     * Commodity IDが有効かどうか判定します。
     * @param serviceId
     * @param commodityId
     * @return 使用可能であるかどうか
     */
    public synchronized boolean isCommodityIdInRange(String serviceId, long commodityId) {
        if (nativeHandle == 0 || serviceId == null) { return false; }
        return isRangeOfCommodityId(nativeHandle, serviceId, commodityId);
    }


    /**
     * 認証種別が許可されているか判定します。
     * @param serviceId
     * @param authType
     * @return 使用可能であるかどうか
     */
    public synchronized boolean isAuthTypeAllowed(String serviceId, int authType) {
        if (nativeHandle == 0 || serviceId == null) { return false; }
        // Each listed type maps to one flag bit: 1, 2 and 8 to 0x01, 32 to 0x02, 64 to 0x04, 128
        // to 0x08; any other value, including combinations such as 3, returns false without a
        // native call.
        if (authType == 1 || authType == 2 || authType == 8) {
            return isAuthTypeFlags(nativeHandle, serviceId, 0x01);
        } else if (authType == 32) {
            return isAuthTypeFlags(nativeHandle, serviceId, 0x02);
        } else if (authType == 64) {
            return isAuthTypeFlags(nativeHandle, serviceId, 0x04);
        } else if (authType == 128) {
            return isAuthTypeFlags(nativeHandle, serviceId, 0x08);
        }
        return false;
    }


    /**
     * Content IDが有効かどうか判定します。
     * @param serviceId
     * @param contentId
     * @return 使用可能であるかどうか
     */
    public synchronized boolean isContentIdInRange(String serviceId, long contentId) {
        if (nativeHandle == 0 || serviceId == null) { return false; }
        return isRangeOfContentId(nativeHandle, serviceId, contentId);
    }


    /**
     * チケットからServiceIdを取得します
     * @return serviceId
     */
    public synchronized String getServiceId() {
        if (nativeHandle == 0) { return ""; }
        return readServiceId(nativeHandle);
    }


    private AccessCode() {
    }

    /**
     * Any exception from reading or publishing the service ID is swallowed, so loading a ticket
     * never fails here.
     */
    private void updateMonitorServiceId() {
        try {
            MonitorData.setServiceId(getServiceId());
        } catch (Exception ex) {}
    }

    /**
     * The handle becomes whatever unloadAccessCode returns.
     */
    synchronized void releaseAccessCode() {
        if (nativeHandle == 0) { return; }
        nativeHandle = unloadAccessCode(nativeHandle);
    }


    private native long readAccessCode(String ticket);
    private native long unloadAccessCode(long key);
    private native boolean isUseServiceId(long key, String serviceId);
    private native boolean isRangeOfCommodityId(long key, String serviceId, long commodityId);
    private native boolean isAuthTypeFlags(long key, String serviceId, int authTypeFlags);
    private native boolean isRangeOfContentId(long key, String serviceId, long contentId);
    private native String readServiceId(long key);
}
