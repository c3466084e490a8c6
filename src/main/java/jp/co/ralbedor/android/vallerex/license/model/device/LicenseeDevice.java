package jp.co.ralbedor.android.vallerex.license.model.device;

import jp.co.ralbedor.android.vallerex.license.licenseFolder.CypherFile;
import jp.co.ralbedor.android.vallerex.license.model.CypherDataModel;

import jp.co.ralbedor.android.vallerex.license.LicenseException;

import vallerex.device.ErrorHandler;
import vallerex.device.TextUtils2;

import storage.FileType;

/**
 * デバイス固有データの基底クラスです。
 */
public abstract class LicenseeDevice implements CypherDataModel {
	/** Android対応スキーム */
	public final static String SCHEME_TYPE_ANDROID = "AND";
	/** 汎用スキーム */
	public final static String SCHEME_TYPE_APPDEFINED = "APP";
	/** Androidスキーム接頭辞 */
	public final static String ANDROID_SCHEME_PREFIX = "AND";
	/** 汎用スキーム接頭辞 */
	public final static String APPDEFINED_SCHEME_PREFIX = "APP";
	/** スキーム */
	private String scheme;
	/** デバイスID */
	private String deviceId = ""; 
	/** リビジョン */
	private String revision = "";
	/** エイリアス */
	private String alias = "";
	/** サービスID */
	private String serviceId = "";
	/** アプリケーション名 */
	private String appName;
	/** アプリケーションバージョン名 */
	private String appVerName;
	/** アプリケーションバージョン番号 */
	private String appVerNum;
	/** ライブラリ名 */
	private String libName;
	/** ライブラリバージョン */
	private String libVersion;
	/** Added Device ID */
	private String addedDeviceId;
	/** 固有データファイル種別 */
	private FileType fileType;
	
	/**
	 * コンストラクタ
	 */
	LicenseeDevice() {
		// 各データメンバを初期化する。
		this.scheme = "";
		// Default state has every string empty and no file type. readFile, saveFile and deleteFile
		// do nothing until serviceId and deviceId are set.
		this.deviceId = "";
		this.revision = "";
		this.alias = "";
		this.serviceId = "";
		this.appName = "";
		this.appVerName = "";
		this.appVerNum = "";
		this.libName = "";
		this.libVersion = "";
		this.addedDeviceId = "";
		this.fileType = null;
	}
	
	/**
	 * コンストラクタ
	 * 
	 * @param fileType ライセンス固有データファイル種別
	 * @param scheme スキーム
	 * @param serviceId サービスID 
	 * @param deviceId デバイスID
	 */
	LicenseeDevice(FileType fileType, String scheme,
			String serviceId, String deviceId) {
		// 各データメンバを初期化する。
		this.appName = "";
		// revision, alias and deviceId are not assigned here. They keep their empty declared
		// defaults unless the checks below accept a value.
		this.appVerName = "";
		this.appVerNum = "";
		this.libName = "";
		this.libVersion = "";
		this.addedDeviceId = "";
		
		// データメンバに値を設定する。
		this.scheme = scheme;
		// scheme and fileType are stored as given, without the empty check used for the IDs.
		this.fileType = fileType;
		
		// ヌルや空でない場合だけ。
		if (!TextUtils2.isEmptyOrZero(serviceId)) {
			this.serviceId = serviceId;
		}
		if (!TextUtils2.isEmptyOrZero(deviceId)) {
			this.deviceId = deviceId;
		}
	}	
	
	/**
	 * コンストラクタ
	 * 
	 * @param fileType ライセンス固有データファイル種別
	 * @param scheme スキーム
	 * @param serviceId サービスID
	 * @param appName アプリケーション名
	 * @param appVerName アプリケーションバージョン名
	 * @param appVerNum アプリケーションバージョン番号
	 * @param libName ライブラリ名
	 * @param libVersion ライブラリバージョン番号
	 */
	LicenseeDevice(FileType fileType, String scheme,
			String serviceId, String appName,
			String appVerName, String appVerNum, String libName, String libVersion) {
		// 各データメンバを初期化する。
		this.deviceId = "";
		// This form takes no device ID, so deviceId stays empty. The file operations return false
		// until setDeviceId or setDeviceIdInfo supplies one.
		this.revision = "";
		this.alias = "";
		this.appName = "";
		this.appVerName = "";
		this.appVerNum = "";
		this.libName = "";
		this.libVersion = "";
		this.addedDeviceId = "";
		
		// データメンバに値を設定する。
		this.scheme = scheme;
		this.fileType = fileType;
		
		// ヌルや空でない場合だけ。
		if (!TextUtils2.isEmptyOrZero(serviceId)) {
			this.serviceId = serviceId;
		}
		if (!TextUtils2.isEmptyOrZero(appName)) {
			this.appName = appName;
		}
		if (!TextUtils2.isEmptyOrZero(appVerName)) {
			this.appVerName = appVerName;
		}
		if (!TextUtils2.isEmptyOrZero(appVerNum)) {
			this.appVerNum = appVerNum;
		}
		if (!TextUtils2.isEmptyOrZero(libName)) {
			this.libName = libName;
		}
		if (!TextUtils2.isEmptyOrZero(libVersion)) {
			this.libVersion = libVersion;
		}
		
	}	
	
	/**
	 * mainIdを取得する。
	 * 
	 * @return mainId
	 */
	public abstract String getMainId();

	/**
	 * サブスキームを取得する。
	 * 
	 * @return サブスキーム
	 */
	public abstract String getSubscheme();

	/**
	 * このインスタンスが表すデバイスファイルを削除する。
	 * 
	 * @return true は削除に成功した場合。それ以外は失敗。
	 */
	public boolean deleteFile() {
		// サービスIDとデバイスIDのいずれかがヌルや空文字列の場合実行しない。
		if (TextUtils2.isEmptyOrZero(serviceId)
		|| TextUtils2.isEmptyOrZero(deviceId)) {
			// 削除パラメータが足りない。
			return false;
		}

		// ライセンスファイルを表すクラスを生成する。
		CypherFile deviceFile = new CypherFile(fileType);

		// 新規ファイルを設定する。
		deviceFile.setNewFile();

		// データソースとしてこの固有データクラスを設定する。
		deviceFile.setDataSource(this);

		// ライセンスファイルを削除させる。
		return deviceFile.deleteFile();
    }
	
	/**
	 * Added Device IDを取得する。
	 * 
	 * @return Added Device ID
	 */
	public String getAddedDeviceId() {
		return addedDeviceId;
	}

	/**
	 * エイリアスを取得する。
	 * 
	 * @return エイリアス
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * アプリケーション名を取得する。
	 * 
	 * @return アプリケーション名
	 */
	public String getAppName() {
		return appName;
	}

	/**
	 * アプリケーションバージョン名を取得する。
	 * 
	 * @return アプリケーションバージョン名
	 */
	public String getAppVerName() {
		return appVerName;
	}

	/**
	 * アプリケーションバージョン番号を取得する。
	 * 
	 * @return アプリケーションバージョン番号
	 */
	public String getAppVerNum() {
		return appVerNum;
	}

	/**
	 * コンテンツIDを取得する。
	 * デバイス固有データにはコンテンツIDは存在しないため常にnullが返る。
	 * 
	 * @return コンテンツID
	 */
	@Override
	public String getContentId() {
		return null;
	}

	/**
	 * デバイスIDを取得する。
	 * 
	 * @return デバイスID
	 */
	public String getDeviceId() {
		return deviceId;
	}

	/**
	 * ファイル名を取得する。
	 * 
	 * @return ファイル名
	 */
	@Override
	public String getFileName() {
		// The device file is named by the device ID, which is why the file operations refuse an
		// empty one.
		return deviceId;
	}
	
	/**
	 * ライセンス固有データファイル種別を取得する。
	 * 
	 * @return ライセンス固有データファイル種別
	 */
	public FileType getFileType() {
		return fileType;
	}
	
	/**
	 * ライブラリ名を取得する。
	 * 
	 * @return ライブラリ名
	 */
	public String getLibName() {
		return libName;
	}

	/**
	 * ライブラリバージョン番号を取得する。
	 * 
	 * @return ライブラリバージョン番号
	 */
	public String getLibVersion() {
		return libVersion;
	}

	/**
	 * ライセンスIDを取得する。
	 * デバイス固有データにはライセンスIDは存在しないため常にnullが返る。
	 * 
	 * @return ライセンスID
	 */
	@Override
	public String getLicenseId() {
		return null;
	}

	/**
	 * ポリシーIDを取得する。
	 * デバイス固有データにはポリシーIDは存在しないため常にnullが返る。
	 * 
	 * @return ポリシーID
	 */
	@Override
	public String getPolicyId() {
		return null;
	}

	/**
	 * リビジョンを取得する。
	 * 
	 * @return リビジョン
	 */
	public String getRevision() {
		return revision;
	}

	/**
	 * スキームを取得する。
	 * 
	 * @return スキーム
	 */
	public String getScheme() {
		return scheme;
	}

	/**
	 * サービスIDを取得する。
	 * 
	 * @return サービスID
	 */
	@Override
	public String getServiceId() {
		return serviceId;
	}

	/**
	 * このインスタンスが表すデバイスファイルを読み込み、メンバ変数の値を設定する。
	 * 
	 * @return true は取得に成功した場合。それ以外は失敗。
	 * @exception LicenseException
	 */
	public boolean readFile() throws LicenseException {
		// サービスIDとデバイスIDのいずれかがヌルや空文字列の場合実行しない。
		if (TextUtils2.isEmptyOrZero(serviceId)
		|| TextUtils2.isEmptyOrZero(deviceId)) {
			// 読込パラメータが足りない。
			return false;
		}

		// ライセンスファイルを表すクラスを生成する。
		CypherFile deviceFile = new CypherFile(fileType);

		// データソースとしてこの固有データクラスを設定する。
		deviceFile.setDataSource(this);

		// Unlike saveFile and deleteFile, there is no setNewFile call here. The existing file is
		// checked for existence before it is read.
		try {
			// ファイルが存在するなら、
			if (deviceFile.isExist()) {
				// ライセンスファイルを読み込ませる。
				if (deviceFile.readFile()) {
					// 読込に成功
					return true;
				}
			}
		} catch (LicenseException e) {
			// A LicenseException that rethrowIfFatal lets through is handled like a missing file, and
			// the method returns false.
			ErrorHandler.rethrowIfFatal(e);
		}
		// Reached when the file is absent, its read returns false, or a non-fatal LicenseException was
		// caught.
		return false;
	}

	/**
	 * 保持する固有データを含むデバイス固有データファイルを保存する。
	 * 
	 * @return true は保存に成功した場合。それ以外は失敗。
	 * @exception LicenseException
	 */
	public boolean saveFile() throws LicenseException {
		// サービスIDとデバイスIDのいずれかがヌルや空文字列の場合実行しない。
		if (TextUtils2.isEmptyOrZero(serviceId)
		|| TextUtils2.isEmptyOrZero(deviceId)) {
			// 保存パラメータが足りない。
			return false;
		}

		// ライセンスファイルを表すクラスを生成する。
		CypherFile deviceFile = new CypherFile(fileType);

		// 新規ファイルを設定する。
		deviceFile.setNewFile();

		// データソースとしてこの固有データクラスを設定する。
		deviceFile.setDataSource(this);
		
		try {
			// ライセンスファイルを保存させる。
			return deviceFile.saveFile();
		} catch (LicenseException e) {
			// A non-fatal LicenseException during the save ends as false instead of propagating.
			ErrorHandler.rethrowIfFatal(e);
		}
		return false;	
	}

	/**
	 * Added Device IDを設定する。
	 * 
	 * @param addedDeviceId Added Device ID
	 */
	public void setAddedDeviceId(String addedDeviceId) {
		if (TextUtils2.isEmptyOrZero(addedDeviceId)) {
			this.addedDeviceId = "";
		} else {
			this.addedDeviceId = addedDeviceId;
		}
	}

	/**
	 * エイリアスを設定する。
	 * 
	 * @param alias エイリアス
	 */
	public void setAlias(String alias) {
		if (TextUtils2.isEmptyOrZero(alias)) {
			this.alias = "";
		} else {
			this.alias = alias;
		}
	}

	/**
	 * アプリケーション名を設定する。
	 * 
	 * @param appName アプリケーション名
	 */
	public void setAppName(String appName) {
		if (TextUtils2.isEmptyOrZero(appName)) {
			this.appName = "";
		} else {
			this.appName = appName;
		}
	}

	/**
	 * アプリケーションバージョン名を設定する。
	 * 
	 * @param appVerName アプリケーションバージョン名
	 */
	public void setAppVerName(String appVerName) {
		if (TextUtils2.isEmptyOrZero(appVerName)) {
			this.appVerName = "";
		} else {
			this.appVerName = appVerName;
		}
	}

	/**
	 * アプリケーションバージョン番号を設定する。
	 * 
	 * @param appVerNum アプリケーションバージョン番号
	 */
	public void setAppVerNum(String appVerNum) {
		if (TextUtils2.isEmptyOrZero(appVerNum)) {
			this.appVerNum = "";
		} else {
			this.appVerNum = appVerNum;
		}
	}

	/**
	 * デバイスIDを設定する。
	 * 
	 * @param deviceId デバイスID
	 */
	public void setDeviceId(String deviceId) {
		if (TextUtils2.isEmptyOrZero(deviceId)) {
			this.deviceId = "";
		} else {
			this.deviceId = deviceId;
		}
	}
	
	/**
	 * パラメータからデバイスIDや別名などのデータメンバを設定する。
	 * 
	 * @param deviceInfo デバイス固有データ
	 */
	public void setDeviceIdInfo(LicenseeDevice deviceInfo) {
		// Only the device ID, revision, alias and added device ID are copied, each through its
		// setter, so rejected values become empty. Service ID, scheme and application data stay as
		// they were.
		this.setDeviceId(deviceInfo.getDeviceId());
		this.setRevision(deviceInfo.getRevision());
		this.setAlias(deviceInfo.getAlias());
		this.setAddedDeviceId(deviceInfo.getAddedDeviceId());
	}
	
	/**
	 * ライセンス固有データファイル種別を設定する。
	 * 
	 * @param fileType ライセンス固有データファイル種別
	 */
	public void setFileType(FileType fileType) {
		// No empty check is made here; null is accepted, as in the no-argument constructor.
		this.fileType = fileType;
	}
	
	/**
	 * ライブラリ名を設定する。
	 * 
	 * @param libName ライブラリ名
	 */
	public void setLibName(String libName) {
		if (TextUtils2.isEmptyOrZero(libName)) {
			this.libName = "";
		} else {
			this.libName = libName;
		}
	}

	/**
	 * ライブラリバージョン番号を設定する。
	 * 
	 * @param libVersion ライブラリバージョン番号
	 */
	public void setLibVersion(String libVersion) {
		if (TextUtils2.isEmptyOrZero(libVersion)) {
			this.libVersion = "";
		} else {
			this.libVersion = libVersion;
		}
	}

	/**
	 * リビジョンを設定する。
	 * 
	 * @param revision リビジョン
	 */
	public void setRevision(String revision) {
		if (TextUtils2.isEmptyOrZero(revision)) {
			this.revision = "";
		} else {
			this.revision = revision;
		}
	}

	/**
	 * スキームを設定する。
	 * 
	 * @param scheme スキーム
	 */
	public void setScheme(String scheme) {
		if (TextUtils2.isEmptyOrZero(scheme)) {
			this.scheme = "";
		} else {
			this.scheme = scheme;
		}
	}

	/**
	 * サービスIDを設定する。
	 * 
	 * @param serviceId サービスID
	 */
	public void setServiceId(String serviceId) {
		if (TextUtils2.isEmptyOrZero(serviceId)) {
			this.serviceId = "";
		} else {
			this.serviceId = serviceId;
		}
	}
	
	/**
	 * セットされたメジャー属性値が自身のそれと一致するかの検証メソッド。
	 * <p>デバイス固有データに関しては、自身のメジャー属性とは
	 * ライセンシーが特定される属性のことである。
	 * Androidスキームの場合 Android ID。汎用スキームの場合 ID。</p>
	 * 
	 * @param attributeValue セットされたメジャー属性値
	 * @return true は自身のメジャー属性値と一致すること。
	 */
	public abstract boolean verifyMajorAttributeValue(LicenseeDevice attributeValue);
	
	/**
	 * セットされたマイナー属性値が自身のそれと一致するかの検証メソッド。
	 * <p>デバイス固有データに関しては、自身のマイナー属性値を持たない。</p>
	 * <p>マイナー属性値では自動的に一致することを返す。</p>
	 * 
	 * @param attributeValue セットされたマイナー属性値
	 * @return true は自身のマイナー属性値と一致すること。
	 */
	public abstract boolean verifyMinorAttributeValue(LicenseeDevice attributeValue);
	
}
