/*
 * Device tag for an application-defined device, adding an id and a sub-scheme to
 * LicenseeDeviceTag; setters store null or empty input as "".
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication;

import jp.co.ralbedor.android.vallerex.license.model.device.AppDefinedDevice;
import jp.co.ralbedor.android.vallerex.license.util.LicenseUtil;

public class AppDefinedDeviceTag extends LicenseeDeviceTag
{
	private String id = "";
	private String subScheme = "";

	public AppDefinedDeviceTag()
	{
	}

	public AppDefinedDeviceTag(AppDefinedDevice device)
	{
		super(device);

		// Copied as given, without the setters' conversion of null to "", so null from the device
		// stays null.
		id = device.getId();
		subScheme = device.getSubscheme();
	}

	public String getId()
	{
		return id;
	}

	public String getSubScheme()
	{
		return subScheme;
	}

	public void setId(String id)
	{
		this.id = LicenseUtil.isStringNullOrEmpty(id) ? "" : id;
	}

	public void setSubScheme(String subScheme)
	{
		this.subScheme = LicenseUtil.isStringNullOrEmpty(subScheme) ? "" : subScheme;
	}
}
