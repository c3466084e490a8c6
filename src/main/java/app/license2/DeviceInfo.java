/*
 * Abstract holder of device and application identity strings, filled either field by field from a
 * LicenseeDevice or through setters. LicenseServerClient reads its scheme when it builds the
 * device response handler. Three setters normalize their input, so those fields hold either the
 * accepted value or an empty string.
 */
package app.license2;

import jp.co.ralbedor.android.vallerex.license.model.device.LicenseeDevice;

import vallerex.device.TextUtils2;

public abstract class DeviceInfo {
	/**
	 * Every field starts as an empty string, so an instance built with the no-argument constructor
	 * returns "" rather than null from its getters.
	 */
	private String deviceId = "";
	private String revision = "";
	private String alias = "";
	private String serviceId = "";
	private String scheme = "";
	private String appName = "";
	private String appVersionName = "";
	private String appVersionNumber = "";
	private String libraryName = "";
	private String libraryVersion = "";
	
	public DeviceInfo() { }
	
	/**
	 * Copies all ten values straight from the device without the normalization the setters apply,
	 * so whatever the device getters return is stored unchanged.
	 */
	public DeviceInfo(LicenseeDevice licenseeDevice) {
		this.deviceId = licenseeDevice.getDeviceId();
		this.revision = licenseeDevice.getRevision();
		this.alias = licenseeDevice.getAlias();
		this.serviceId = licenseeDevice.getServiceId();
		this.scheme = licenseeDevice.getScheme();
		this.appName = licenseeDevice.getAppName();
		this.appVersionName = licenseeDevice.getAppVerName();
		this.appVersionNumber = licenseeDevice.getAppVerNum();
		this.libraryName = licenseeDevice.getLibName();
		this.libraryVersion = licenseeDevice.getLibVersion();
	}

	public String getAlias() {
		return alias;
	}
	
	public void setAlias(String alias) {
		// When TextUtils2.isEmptyOrZero accepts the input, the alias becomes "" instead of the
		// given value; setDeviceId and setRevision follow the same rule.
		if (TextUtils2.isEmptyOrZero(alias)) this.alias = "";
		else this.alias = alias;
	}
	
	public String getAppName() {
		return appName;
	}
	
	public void setDeviceId(String deviceId) {
		if (TextUtils2.isEmptyOrZero(deviceId)) this.deviceId = "";
		else this.deviceId = deviceId;
	}
	
	public String getAppVersionName() {
		return appVersionName;
	}
	
	public void setRevision(String revision) {
		if (TextUtils2.isEmptyOrZero(revision)) this.revision = "";
		else this.revision = revision;
	}
	
	public String getAppVersionNumber() {
		return appVersionNumber;
	}
	
	public String getDeviceId() {
		return deviceId;
	}
	
	public String getLibraryName() {
		return libraryName;
	}
	
	public String getLibraryVersion() {
		return libraryVersion;
	}
	
	public String getRevision() {
		return revision;
	}
	
	public String getScheme() {
		return scheme;
	}
	
}
