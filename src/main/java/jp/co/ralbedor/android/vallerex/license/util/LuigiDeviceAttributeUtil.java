/*
 * Replaces the package name used as getAppName, and so the HMAC key of every hashed identifier. A
 * constructor argument takes priority over the real package name.
 */
package jp.co.ralbedor.android.vallerex.license.util;

import jp.co.ralbedor.android.vallerex.ValleRexManager;

public class LuigiDeviceAttributeUtil extends DeviceAttributeUtil {

	private String appName = null;

	public LuigiDeviceAttributeUtil() { }
	public LuigiDeviceAttributeUtil(String appName) {
		this.appName = appName;
	}
	
	@Override
	public String getAppName() {
		String app = ValleRexManager.getApplicationContext().getPackageName();
		if (appName != null) {
			app = appName;
		} else if ("com.dmm.app.dmmbooks_google_play".equals(app)) {
			app = "com.dmm.app.dmmbooks";
		}
		return app;
	}

}
