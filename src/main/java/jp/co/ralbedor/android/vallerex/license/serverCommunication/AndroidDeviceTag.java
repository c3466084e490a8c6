/*
 * Carries Android device identifiers on top of the common LicenseeDeviceTag data. The device
 * constructor copies each identifier from an AndroidDevice, while the no-argument constructor
 * leaves them all "" to be filled through the setters. Each setter stores null or empty input as
 * "".
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication;

import jp.co.ralbedor.android.vallerex.license.model.device.AndroidDevice;
import jp.co.ralbedor.android.vallerex.license.util.LicenseUtil;

public class AndroidDeviceTag extends LicenseeDeviceTag
{
	/**
	 * Every identifier starts as "", so a tag built with the no-argument constructor never returns
	 * null from its getters.
	 */
	private String androidId = "";
	private String macAddress = "";
	private String imei = "";
	private String serial = "";
	private String emmc = "";
	private String build = "";
	private String model = "";
	private String cpu = "";

	public AndroidDeviceTag()
	{
	}

	public AndroidDeviceTag(AndroidDevice device)
	{
		// Copies straight from the device's getters, skipping the setters' null-to-"" rule, so a
		// null from the device stays null here.
		super(device);

		androidId = device.getAndroidId();
		macAddress = device.getMacAddress();
		imei = device.getImei();
		serial = device.getSerial();
		emmc = device.getEmmc();
		build = device.getBuild();
		model = device.getModel();
		cpu = device.getCpu();
	}

	public String getAndroidId()
	{
		return androidId;
	}

	public String getBuild()
	{
		return build;
	}

	public String getCpu()
	{
		return cpu;
	}

	public String getEmmc()
	{
		return emmc;
	}

	public String getImei()
	{
		return imei;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	public String getModel()
	{
		return model;
	}

	public String getSerial()
	{
		return serial;
	}

	public void setAndroidId(String androidId)
	{

		// Null or empty input is stored as ""; every setter in this class keeps this same rule.
		this.androidId = LicenseUtil.isStringNullOrEmpty(androidId) ? "" : androidId;
	}

	public void setBuild(String build)
	{
		this.build = LicenseUtil.isStringNullOrEmpty(build) ? "" : build;
	}

	public void setCpu(String cpu)
	{
		this.cpu = LicenseUtil.isStringNullOrEmpty(cpu) ? "" : cpu;
	}

	public void setEmmc(String emmc)
	{
		this.emmc = LicenseUtil.isStringNullOrEmpty(emmc) ? "" : emmc;
	}

	public void setImei(String imei)
	{
		this.imei = LicenseUtil.isStringNullOrEmpty(imei) ? "" : imei;
	}

	public void setMacAddress(String macAddress)
	{
		this.macAddress = LicenseUtil.isStringNullOrEmpty(macAddress) ? "" : macAddress;
	}

	public void setModel(String model)
	{
		this.model = LicenseUtil.isStringNullOrEmpty(model) ? "" : model;
	}

	public void setSerial(String serial)
	{
		this.serial = LicenseUtil.isStringNullOrEmpty(serial) ? "" : serial;
	}
}
