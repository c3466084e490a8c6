/*
 * Chooses which DeviceManager to build for a device key, which becomes the content ID. A
 * LuigiDeviceManager is returned only when all four checks hold: one fixed service ID is not
 * usable, a second one is, the key equals that second ID, and the app's package name is one of two
 * listed names. Every other case gets a plain DeviceManager.
 */
package app.license;

import android.content.Context;

import jp.co.ralbedor.android.vallerex.AccessCode;
import jp.co.ralbedor.android.vallerex.ValleRexManager;

public class DeviceManagerProvider {
	private String deviceKey;

	public DeviceManagerProvider(String deviceKey) {
		this.deviceKey = deviceKey;
	}

	public DeviceManager create() {
		AccessCode accessCodeHolder = AccessCode.getInstance();
		boolean isValleRexBrpImplementation = false;

		// Both service-ID checks go through the shared AccessCode instance.
		if (!accessCodeHolder.isServiceIdUsable("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF") &&
				accessCodeHolder.isServiceIdUsable("XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX")) {
			if (deviceKey.equals("XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX")) {
				isValleRexBrpImplementation = true;
			}
		}

		boolean isLuigi = false;
		if (isValleRexBrpImplementation) {
			String appPackage = null;
			final Context context = ValleRexManager.getApplicationContext();
			// Without an application context the package name stays null, and the plain manager is
			// chosen.
			if (context != null) {
				appPackage = context.getPackageName();
			}
			if (appPackage != null) {
				if ("com.example.ebookreader_google_play".equals(appPackage)
					|| "com.example.ebookreader".equals(appPackage)) {
					isLuigi = true;
				}
			}
		}

		if (isLuigi) {
			return new LuigiDeviceManager(deviceKey);
		}
		else {
			return new DeviceManager(deviceKey);
		}
	}
}
