/*
 * Holds a device's identifying strings, copied once from an AndroidDevice after the superclass has
 * been built from the same object, and hands them out through plain getters.
 */
package app.license2;

import jp.co.ralbedor.android.vallerex.license.model.device.AndroidDevice;

public class AndroidDeviceInfo extends DeviceInfo {
    /**
     * Every field starts as an empty string, so an object made with the no-argument constructor
     * returns "" rather than null from each getter.
     */
    private String androidId = "";
    private String macAddress = "";
    private String imei = "";
    private String serial = "";
    private String emmc = "";
    private String build = "";
    private String model = "";
    private String cpu = "";

    public AndroidDeviceInfo() {
        // デフォルトコンストラクタ
    }

    public AndroidDeviceInfo(AndroidDevice device) {
        super(device);

        // Values are stored as the device returns them, null included, and later changes to the
        // device object are not picked up.
        androidId = device.getAndroidId();
        macAddress = device.getMacAddress();
        imei = device.getImei();
        serial = device.getSerial();
        emmc = device.getEmmc();
        build = device.getBuild();
        model = device.getModel();
        cpu = device.getCpu();
    }

    /**
     * @return androidId
     */
    public String getAndroidId() {
        return androidId;
    }

    /**
     * @return build
     */
    public String getBuild() {
        return build;
    }

    /**
     * @return cpu
     */
    public String getCpu() {
        return cpu;
    }

    /**
     * @return emmc
     */
    public String getEmmc() {
        return emmc;
    }

    /**
     * @return imei
     */
    public String getImei() {
        return imei;
    }

    /**
     * @return model
     */
    public String getModel() {
        return model;
    }

    /**
     * @return serial
     */
    public String getSerial() {
        return serial;
    }
}
