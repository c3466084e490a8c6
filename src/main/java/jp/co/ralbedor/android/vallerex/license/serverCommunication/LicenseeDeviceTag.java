/*
 * Carries device and app identity strings between a LicenseeDevice and the server layer. Every
 * field starts as "" and every setter turns null or empty input into "", so values set through
 * setters are never null. The copy constructor assigns straight from the device getters without
 * that check, so it keeps whatever they return, including null.
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication;

import jp.co.ralbedor.android.vallerex.license.model.device.LicenseeDevice;
import jp.co.ralbedor.android.vallerex.license.util.LicenseUtil;

public class LicenseeDeviceTag {
	/**
	 * Values meant for the scheme field; this class stores scheme as given and does not check that
	 * it matches either constant.
	 */
	public static final String SCHEME_TYPE_ANDROID = "AND";
	public static final String SCHEME_TYPE_APPDEFINED = "APP";
	
	private String deviceId = "";
	private String revision = "";
	private String alias ="";
	private String serviceId = "";
	private String scheme = "";
	private String appName = "";
	private String appVerName = "";
	private String appVerNum = "";
	private String libName = "";
	private String libVer = "";
	
	public LicenseeDeviceTag() {}
	/**
	 * Copies the ten fields one to one. The device must be non-null, or the first getter call
	 * throws NullPointerException.
	 */
	public LicenseeDeviceTag(final LicenseeDevice device) {
		deviceId = device.getDeviceId();
		revision = device.getRevision();
		alias = device.getAlias();
		serviceId = device.getServiceId();
		scheme = device.getScheme();
		appName = device.getAppName();
		appVerName = device.getAppVerName();
		appVerNum = device.getAppVerNum();
		libName = device.getLibName();
		libVer = device.getLibVersion();		
	}
	
	public String getAlias() { return alias; }
	public String getAppName() { return appName; }
	public String getAppVerName() { return appVerName; }
	public String getAppVerNum() { return appVerNum; }
	public String getDeviceId() { return deviceId; }
	public String getLibName() { return libName; }
	public String getLibVersion() { return libVer; }
	public String getRevision() { return revision; }
	public String getScheme() { return scheme; }
	/**
	 * Returns serviceId, the field that setServiceId fills.
	 */
	public String getServecId() { return serviceId; }
	
	public void setAlias(final String value) {
		alias = LicenseUtil.isStringNullOrEmpty(value) ? "" : value;
	}
	public void setAppName(final String value) {
		appName = LicenseUtil.isStringNullOrEmpty(value) ? "" : value;
	}
	public void setAppVerName(final String value) {
		appVerName = LicenseUtil.isStringNullOrEmpty(value) ? "" : value;
	}
	public void setAppVerNum(final String value) {
		appVerNum = LicenseUtil.isStringNullOrEmpty(value) ? "" : value;
	}
	public void setDeviceId(final String value) {
		deviceId = LicenseUtil.isStringNullOrEmpty(value) ? "" : value;
	}
	public void setLibName(final String value) {
		libName = LicenseUtil.isStringNullOrEmpty(value) ? "" : value;
	}
	public void setLibVersion(final String value) {
		libVer = LicenseUtil.isStringNullOrEmpty(value) ? "" : value;
	}
	public void setRevision(final String value) {
		revision = LicenseUtil.isStringNullOrEmpty(value) ? "" : value;
	}
	public void setScheme(final String value) {
		// An empty or null scheme is stored as "", not replaced by either scheme constant.
		scheme = LicenseUtil.isStringNullOrEmpty(value) ? "" : value;
	}
	public void setServiceId(final String value) {
		serviceId = LicenseUtil.isStringNullOrEmpty(value) ? "" : value;
	}
}
