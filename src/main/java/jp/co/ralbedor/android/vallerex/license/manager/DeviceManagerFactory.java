/*
 * Chooses which device manager to create for the service ID given at construction.
 */
package jp.co.ralbedor.android.vallerex.license.manager;

import android.content.Context;

import jp.co.ralbedor.android.vallerex.AccessCode;
import jp.co.ralbedor.android.vallerex.ValleRexManager;

/**
 * デバイスマネージファクトリー
 */
public class DeviceManagerFactory {
	/** サービスID */
	private String serviceId;

	/**
	 * コンストラクタ
	 * @param serviceId サービスID
	 */
	public DeviceManagerFactory(String serviceId) {
		this.serviceId = serviceId;
	}

	/**
	 * デバイス情報作成
	 * @return デバイスマネージャ
	 */
	public DeviceManager createDeviceManager() {
		// 電子ブック端末ID保存クラス独自実装
		AccessCode accessCode = AccessCode.getInstance();
		// The special manager is considered only when the access code is not the first listed
		// service ID but is the second, and this factory's own service ID is also the second.
		if (!accessCode.equalsServiceId("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF")
			&& accessCode.equalsServiceId("SERVICE-ID-PLACEHOLDER-2")
			&& serviceId.equals("SERVICE-ID-PLACEHOLDER-2")) {
			Context context = ValleRexManager.getApplicationContext();
			String packageName = context.getPackageName();

			// 自己保存をするアプリのみ通す
			if (packageName != null) {
				// Only two listed package names get LuigiDeviceManager; every other case,
				// including a null package name, falls through to a plain DeviceManager.
				if ("com.example.reader.store".equals(packageName)
						|| "com.example.reader".equals(packageName)) {
					return new LuigiDeviceManager(this.serviceId);
				}
			}	
		}
		return new DeviceManager(this.serviceId);
	}
}
