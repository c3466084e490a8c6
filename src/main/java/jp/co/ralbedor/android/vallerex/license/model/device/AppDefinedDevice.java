package jp.co.ralbedor.android.vallerex.license.model.device;

import vallerex.device.TextUtils2;

import storage.FileType;

/**
 * 任意のデバイス固有データを保持するクラス。
 */
public class AppDefinedDevice extends LicenseeDevice {
	
	/** サブスキームタイプ：SIM */
	public final static String SUBSCHEME_TYPE_SIM = "SIM";
	
	// 任意のデバイスデータ

	/** サブスキーム */
	private String subscheme = "";
	/** ID */
	private String id = "";

	/**
	 * コンストラクタ
	 */
	public AppDefinedDevice() {
	}

	/**
	 * コンストラクタ
	 * 
	 * @param serviceId サービスID
	 * @param deviceId デバイスID
	 */
	public AppDefinedDevice(String serviceId, String deviceId) {
		// Scheme and device file type are fixed to the application-defined kind; only the IDs come
		// from the caller.
		super(FileType.APPDEFINED_DEVICE_FILE,
				SCHEME_TYPE_APPDEFINED, serviceId, deviceId);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param subscheme サブスキーム
	 * @param serviceId サービスID
	 * @param appName アプリケーション名
	 * @param appVerName アプリケーションバージョン名
	 * @param appVerNum アプリケーションバージョン番号
	 * @param libName ライブラリ名
	 * @param libVersion ライブラリバージョン番号
	 */
	public AppDefinedDevice(String subscheme, String serviceId,
			String appName, String appVerName, String appVerNum,
			String libName, String libVersion) {
		super(FileType.APPDEFINED_DEVICE_FILE,
				SCHEME_TYPE_APPDEFINED, serviceId,
				appName, appVerName, appVerNum, libName, libVersion);

		// ヌルや空でない場合だけ。
		if (!TextUtils2.isEmptyOrZero(subscheme)) {
			// Set after super because the base constructors take no subscheme. A rejected value
			// leaves the field at its empty default.
			this.subscheme = subscheme;
		}
	}

	/**
	 * コンテンツIDを取得する。
	 */
	@Override
	public String getContentId() {
		// コンテンツIDは使用しないため、常にnullを返す。
		return null;
	}

	/**
	 * IDを取得する。
	 */
	public String getId() {
		return id;
	}

	/**
	 * ライセンスIDを取得する。
	 */
	@Override
	public String getLicenseId() {
		// ライセンスIDは使用しないため、常にnullを返す。
		return null;
	}

	/* (非 Javadoc)
	 * @see jp.co.ralbedor.android.vallerex.license.model.device.LicenseeDevice#getMainId()
	 */
	@Override
	public String getMainId() {
		// The main ID is the application-defined ID. verifyMajorAttributeValue also requires the
		// subscheme to match.
		return id;
	}

	/**
	 * ポリシーIDを取得する。
	 */
	@Override
	public String getPolicyId() {
		// ポリシーIDは使用しないため、常にnullを返す。
		return null;
	}

	/**
	 * サブスキームを取得する。
	 */
	@Override
	public String getSubscheme() {
		return subscheme;
	}

	/**
	 * IDを設定する。
	 */
	public void setId(String id) {
		if (TextUtils2.isEmptyOrZero(id)) {
			this.id = "";
		} else {
			this.id = id;
		}
	}

	/**
	 * サブスキームを設定する。
	 */
	public void setSubscheme(String subscheme) {
		// A rejected value is stored as an empty string, so an unset subscheme and an empty one
		// compare the same.
		if (TextUtils2.isEmptyOrZero(subscheme)) {
			this.subscheme = "";
		} else {
			this.subscheme = subscheme;
		}
	}
	
	/* (非 Javadoc)
	 * @see jp.co.ralbedor.android.vallerex.license.model.device.LicenseeDevice#verifyMajorAttributeValue(jp.co.ralbedor.android.vallerex.license.model.device.LicenseeDevice)
	 */
	@Override
	public boolean verifyMajorAttributeValue(LicenseeDevice attributeValue) {
		// IDとサブスキームが等しいかどうか比較する。
		String mainId = attributeValue.getMainId();
		String subscheme = attributeValue.getSubscheme();

		// Both the ID and the subscheme must be equal. The same ID under a different subscheme,
		// for example SIM against empty, is a mismatch.
		if (mainId.equals(getMainId())
		&& subscheme.equals(getSubscheme())) {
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
