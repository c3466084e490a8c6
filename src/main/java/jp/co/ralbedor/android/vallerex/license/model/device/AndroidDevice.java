package jp.co.ralbedor.android.vallerex.license.model.device;

import vallerex.device.TextUtils2;

import storage.FileType;

/**
 * Androidデバイス固有データを保持するクラス。
 */
public class AndroidDevice extends LicenseeDevice {

	// Androidデバイスデータ

	/** Android Id */
	private String androidId = "";
	/** Mac address */
	private String macAddress = "";
	/** IMEI */
	private String imei = "";
	/** Serial */
	private String serial = "";
	/** eMMC */
	private String emmc = "";
	/** OSビルド */
	private String build = "";
	/** モデル名 */
	private String model = "";
	/** CPU ID */
	private String cpu = "";


	/**
	 * コンストラクタ
	 */
	public AndroidDevice() {
	}

	/**
	 * コンストラクタ
	 * 
	 * @param serviceId サービスID
	 * @param deviceId デバイスID
	 */
	public AndroidDevice(String serviceId, String deviceId) {
		// Scheme and device file type are fixed by this class; only the service and device IDs
		// come from the caller.
		super(FileType.ANDROID_DEVICE_FILE,
				SCHEME_TYPE_ANDROID, serviceId, deviceId);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param serviceId サービスID
	 * @param appName アプリケーション名
	 * @param appVerName アプリケーションバージョン名
	 * @param appVerNum アプリケーションバージョン番号
	 * @param libName ライブラリ名
	 * @param libVersion ライブラリバージョン番号
	 */
	public AndroidDevice(String serviceId, String appName,
			String appVerName, String appVerNum, String libName, String libVersion) {
		super(FileType.ANDROID_DEVICE_FILE,
				SCHEME_TYPE_ANDROID, serviceId,
				appName, appVerName, appVerNum, libName, libVersion);
	}

	/**
	 * AndroidIDを取得する。
	 * 
	 * @return AndroidId
	 */
	public String getAndroidId() {
		return androidId;
	}

	/**
	 * Androidデバイスのビルドを取得する。
	 */
	public String getBuild() {
		return build;
	}

	/**
	 * CPU IDを取得する。
	 */
	public String getCpu() {
		return cpu;
	}

	/**
	 * eMMCを取得する。
	 */
	public String getEmmc() {
		return emmc;
	}

	/**
	 * IMEIを取得する。
	 */
	public String getImei() {
		return imei;
	}

	/**
	 * MacAddressを取得する。
	 * 
	 * @return 常に空文字列
	 */
	public String getMacAddress() {
		// Always an empty string, whatever setMacAddress was given, so the MAC address never
		// leaves this object through the getter.
		return "";
	}

	/* (非 Javadoc)
	 * @see jp.co.ralbedor.android.vallerex.license.model.device.LicenseeDevice#getMainId()
	 */
	@Override
	public String getMainId() {
		// For the Android scheme the main ID is the Android ID alone, and
		// verifyMajorAttributeValue matches on it.
		return androidId;
	}

	/**
	 * デバイスのモデルを取得する。
	 */
	public String getModel() {
		return model;
	}

	/**
	 * シリアルNoを取得する。
	 */
	public String getSerial() {
		return serial;
	}

	/**
	 * サブスキームを取得する。常に null を返す。
	 */
	@Override
	public String getSubscheme() {
		// サブスキームは利用しないため null を返す。
		return null;
	}

	/**
	 * AndroidIDを設定する。
	 * 
	 * @param androidId AndroidId
	 */
	public void setAndroidId(String androidId) {
		// A value that isEmptyOrZero rejects is stored as an empty string instead of as given. The
		// other setters in this class follow the same rule.
		if (TextUtils2.isEmptyOrZero(androidId)) {
			this.androidId = "";
		} else {
			this.androidId = androidId;
		}
	}

	/**
	 * Androidデバイスのビルドを設定する。
	 */
	public void setBuild(String build) {
		if (TextUtils2.isEmptyOrZero(build)) {
			this.build = "";
		} else {
			this.build = build;
		}
	}

	/*
	 * CPU IDを設定する。
	 */
	public void setCpu(String cpu) {
		if (TextUtils2.isEmptyOrZero(cpu)) {
			this.cpu = "";
		} else {
			this.cpu = cpu;
		}
	}

	/*
	 * eMMCを設定する。
	 */
	public void setEmmc(String emmc) {
		if (TextUtils2.isEmptyOrZero(emmc)) {
			this.emmc = "";
		} else {
			this.emmc = emmc;
		}
	}

	/**
	 * IMEIを設定する。
	 */
	public void setImei(String imei) {
		if (TextUtils2.isEmptyOrZero(imei)) {
			this.imei = "";
		} else {
			this.imei = imei;
		}
	}

	/**
	 * MacAddressを設定する。
	 * 
	 * @param macAddress MacAddress
	 */
	public void setMacAddress(String macAddress) {
		// MacAddressは保持せず、常に空文字列を設定する。
		this.macAddress = "";
	}

	/*
	 * モデルを設定する。
	 */
	public void setModel(String model) {
		if (TextUtils2.isEmptyOrZero(model)) {
			this.model = "";
		} else {
			this.model = model;
		}
	}

	/*
	 * シリアルNoを設定する。
	 */
	public void setSerial(String serial) {
		if (TextUtils2.isEmptyOrZero(serial)) {
			this.serial = "";
		} else {
			this.serial = serial;
		}
	}

	/* (非 Javadoc)
	 * @see jp.co.ralbedor.android.vallerex.license.model.device.LicenseeDevice#verifyMajorAttributeValue(jp.co.ralbedor.android.vallerex.license.model.device.LicenseeDevice)
	 */
	@Override
	public boolean verifyMajorAttributeValue(LicenseeDevice attributeValue) {
		// IDが等しいかどうか比較する。
		String mainId = attributeValue.getMainId();

		// Only the main ID decides the match; IMEI, serial, model and the other fields take no
		// part. Two devices whose Android IDs were both normalised to empty strings compare equal.
		if (mainId.equals(getMainId())) {
			// 等しいので一致とする。
			return true;
		} else {
			// 等しくないので不一致とする。
			return false;
		}
	}
	
	/* (非 Javadoc)
	 * @see jp.co.ralbedor.android.vallerex.license.model.device.LicenseeDevice#verifyMinorAttributeValue(jp.co.ralbedor.android.vallerex.license.model.device.LicenseeDevice)
	 */
	@Override
	public boolean verifyMinorAttributeValue(LicenseeDevice attributeValue) {
		// マイナー属性値は存在しないので常にtrueを返す。
		return true;
	}
	
}
