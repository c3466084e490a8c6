/*
 * Keeps the id and subscheme of an AppDefinedDevice, copied at construction after the superclass
 * sees the same device; both stay empty strings when built with no arguments.
 */
package app.license2;

import jp.co.ralbedor.android.vallerex.license.model.device.AppDefinedDevice;

public class AppDefinedDeviceInfo extends DeviceInfo {
    private String deviceId2 = "";
    private String subscheme = "";

    public AppDefinedDeviceInfo() {
        // デフォルトコンストラクタ
    }

    public AppDefinedDeviceInfo(final AppDefinedDevice device) {
        super(device);

        deviceId2 = device.getId();
        subscheme = device.getSubscheme();
    }

    /**
     * @return deviceId2
     */
    public String getDeviceId2() {
        return deviceId2;
    }

    /**
     * @return subscheme
     */
    public String getSubscheme() {
        return subscheme;
    }
}
