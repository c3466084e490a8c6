/*
 * Works out which device IDs a license can be bound to for one service. At construction it builds
 * descriptions of the current device, an optional SIM-based one and an Android one, into
 * latestDevices. getDeviceIds matches each description against the ones saved in storage: it
 * reuses a saved ID when the major attributes and app name agree, asks the server to validate the
 * ID when minor attributes differ, and asks for a new ID when none is known. bindDeviceId then
 * picks an ID for a license from that list, preferring one whose bound license file already
 * exists. The public instance methods are synchronized on the manager.
 */
package jp.co.ralbedor.android.vallerex.license.manager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.ralbedor.android.vallerex.AccessCode;
import log.Logger2;
import jp.co.ralbedor.android.vallerex.ValleRexManager;
import jp.co.ralbedor.android.vallerex.crypto.CryptoJni;
import jp.co.ralbedor.android.vallerex.license.LicenseException;
import jp.co.ralbedor.android.vallerex.license.licenseFolder.CypherFile;
import jp.co.ralbedor.android.vallerex.license.licenseFolder.CypherFileType;
import jp.co.ralbedor.android.vallerex.license.licenseFolder.FileManager;
import jp.co.ralbedor.android.vallerex.license.model.License;
import jp.co.ralbedor.android.vallerex.license.model.device.AndroidDevice;
import jp.co.ralbedor.android.vallerex.license.model.device.AppDefinedDevice;
import jp.co.ralbedor.android.vallerex.license.model.device.LicenseeDevice;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.AndroidDeviceTag;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.AppDefinedDeviceTag;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.LicenseServerCommunication;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.LicenseeDeviceTag;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.request.DeviceIdRequestBody;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.response.DeviceIdResponse;
import jp.co.ralbedor.android.vallerex.license.util.DeviceAttributeUtil;
import jp.co.ralbedor.android.vallerex.license.util.LicenseUtil;
import jp.co.ralbedor.android.vallerex.license.util.PropertiesUtil;

/**
 * 機器管理クラス
 */
public class DeviceManager {

	private static final boolean DEBUG = false;
	private static final String TAG = "DeviceManager";

	public static final String INVALID_DEVICEID = "XXX0000000000000000000000000000000000000000000000000000000000000";

	/**
	 * Length in bytes of the random key created for each device ID request.
	 */
	private final int SESSION_KEY_SIZE = 16;

	/** 複数の機器IDが有効になる場合があるため、Listにしている*/
	private List<LicenseeDevice> latestDevices = new ArrayList<LicenseeDevice>();
	/** service id */
	private String serviceId;
	/** デバイスファクトリー */
	private DeviceFactory deviceFactory = new DeviceFactory();

	/**
	 * Leaves serviceId null and latestDevices empty, so getDeviceId throws code 1402 unless
	 * devices are loaded later.
	 */
	public DeviceManager(){
	}

	/**
	 * コンストラクタ
	 * @param serviceId serviceId
	 */
	public DeviceManager(String serviceId) {
		this.serviceId = serviceId;
		// Device attributes are read once here, so the descriptions reflect the device as it was
		// when the manager was created.
		DeviceAttributeUtil deviceAttr = new DeviceAttributeUtil();

		// 最新の機器IDを取得する
		this.loadLatestDevices(deviceAttr);
	}

	/**
	 * ライセンスに機器IDを付加する
	 * @param license
	 * @throws LicenseException
	 */
	private void bindDeviceId(License license) throws LicenseException {
		// A license that already has a device ID is left unchanged.
		if (LicenseUtil.isStringNullOrEmpty(license.getDeviceId()) == false) {
			return;
		}

		// 端末IDの有効性検証を行う
		if (LicenseUtil.isListNullOrEmpty(latestDevices)) {
			throw new LicenseException(1402, PropertiesUtil.getString("LI_LICSVR_INET_ERROR"));
		}

		List<String> deviceIds;
		deviceIds = getDeviceIds();

		if (LicenseUtil.isListNullOrEmpty(deviceIds)) {
			throw new LicenseException(1402, PropertiesUtil.getString("LI_LICSVR_INET_ERROR"));
		}

		// Probing is done on a copy, so the caller's license keeps its empty device ID until a
		// match is found.
		License licenseTmp = new License(license);
		CypherFile cf = new CypherFile(CypherFileType.LICENSE_FILE);

		// 機器ID付きのライセンスファイルがあるようなら、その機器IDを付加する。
		Iterator<String> ids = deviceIds.iterator();
		// Tries the IDs in list order and binds the first one whose device-bound license file
		// exists. For example, with IDs [A, B] and only the B file present, the probe for A fails
		// and the license gets B.
		while (ids.hasNext()) {
			String id = (String) ids.next();

			licenseTmp.setDeviceId(id);

			cf.setDataSource(licenseTmp);

			boolean bexist = cf.isExist();

			if (bexist) {
				license.setDeviceId(id);
				return;
			}
		}

		// When no bound file exists but the unbound one does, the unbound file is copied to the
		// name for the first device ID and the license is bound to that ID. If neither file
		// exists, the license stays unbound.
		cf.setDataSource(license);

		if (cf.isExist()) {
			licenseTmp.setDeviceId(deviceIds.get(0));
			cf.copyFile(licenseTmp.getFileName());

			// ライセンスをすり替える
			license.setDeviceId(deviceIds.get(0));
		}
	}

	/**
	 * デバイスIDの削除
	 * @param scheme    scheme
	 * @param deviceIds device ids
	 */
	private static void deleteDeviceId(String scheme, List<LicenseeDevice> deviceIds) {
		// Removes the file and the list entry of every saved description with this scheme, using
		// the iterator's remove so the iteration stays valid.
		Iterator<LicenseeDevice> it = deviceIds.iterator();

		while (it.hasNext()) {
			LicenseeDevice id = (LicenseeDevice) it.next();

			// schemeが一致した場合、デバイス情報とファイルを削除する
			if (id.getScheme().equals(scheme)) {
				id.deleteFile();
				it.remove();
			}
		}
	}

	/**
	 * 現状のデバイス情報と保存していたデバイス情報をチェックし、機器IDをマッチさせる。
	 * 機器IDを未取得の場合はサーバより取得する。
	 * @return 有効または再取得された機器IDのリスト
	 */
	private List<String> getDeviceIds() {
		// The result follows the order of latestDevices, where a SIM description comes before the
		// Android one, so getDeviceId prefers the SIM-based ID when both exist.
		List<String> deviceIds = new ArrayList<String>();
		List<LicenseeDevice> oldIds = this.loadDeviceId();
		Iterator<LicenseeDevice> it = latestDevices.iterator();

		while (it.hasNext()) {
			LicenseeDevice licenseeDevice = (LicenseeDevice) it.next();

			boolean validated = false;

			// oldIds is null when storage has no device ID list, in which case no saved ID can be
			// reused.
			if (LicenseUtil.isListNullOrEmpty(oldIds) == false) {
				Iterator<LicenseeDevice> oldId = oldIds.iterator();

				while (oldId.hasNext()) {
					LicenseeDevice dev = (LicenseeDevice) oldId.next();

					// デバイス情報が一致するか
					if (licenseeDevice.verifyMajorAttributeValue(dev) == false) {
						continue;
					}

					// The app name must match as well, so a saved ID is reused only by the same
					// app.
					if (licenseeDevice.getAppName().equals(dev.getAppName()) == false) {
						continue;
					}

					// 前に保存した機器IDをセットする
					licenseeDevice.setDeviceIdInfo(dev);

					// 途中でライブラリのアップグレードがあったか、デバイス情報に変化があった場合
					if (licenseeDevice.verifyMinorAttributeValue(dev) == false) {
						//サーバで再度機器IDが有効かどうか検証する
						this.validateDeviceId(licenseeDevice, oldIds);
						// Validation clears the ID before contacting the server. If validation
						// fails, the device is left without an ID, and this flag stops a second
						// server inquiry in the same pass.
						validated = true;
					}
				}
			}

			// 該当するデータが無い場合はサーバに問い合わせる
			if (LicenseUtil.isStringNullOrEmpty(licenseeDevice.getDeviceId())) {
				if ((false == validated)) {
					this.inquireDeviceId(licenseeDevice, oldIds);
				}
			}

			// 機器IDが取得できていればリストに追加する
			if (LicenseUtil.isStringNullOrEmpty(licenseeDevice.getDeviceId()) == false) {
				// Devices still without an ID are left out, so the list can be shorter than
				// latestDevices or empty.
				deviceIds.add(licenseeDevice.getDeviceId());
			}
		}
		return deviceIds;
	}

	/**
	 * @return 端末ID有りかどうか
	 */
	public static synchronized boolean isEnabledDeviceId() {
		// Returns false only when the access code matches the second listed service ID; the first
		// listed ID and every other ID give true.
		AccessCode accessCode = AccessCode.getInstance();
		if (accessCode.equalsServiceId("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF"))  return true;
		if (accessCode.equalsServiceId("SERVICE-ID-PLACEHOLDER-1"))
			return false;
		return true;
	}

	/**
	 * 機器IDのサーバ検証で更新が必要なときは、保持しているSDCardより機器IDを削除し、機器IDをサーババより再取得する
	 * @param info device info
	 * @param oldIds old ids
	 */
	private void validateDeviceId(LicenseeDevice info,
			List<LicenseeDevice> oldIds) {
		LicenseeDeviceTag licenseeDeviceTag = this.deviceFactory.createDeviceTag(info);

		// 設定内容をクリアし、サーバに問い合わせる
		info.setDeviceId("");
		info.setRevision("");
		info.setAlias("");

		// 再度機器IDのvalidateを行う
		DeviceIdResponse response = inquireOrValidateDeviceId(licenseeDeviceTag,
				DeviceIdRequestBody.DEVICEID_REQTYPE.validate);

		if (response == null) {
			return;
		}

		// 異常が有れば、現状のまま何もしないで終わる
		if (response.getDescription() > 0) {
			if (329 == (response
					.getDescription() & 0xffff)) {
				this.inquireDeviceId(info, oldIds);
			}
			return;
		}

		// 新設する機器IDに書き換え、保存しているデバイス情報を更新する
		info.setDeviceId(response.getDeviceId());
		info.setRevision(response.getRevision());
		info.setAlias(response.getAlias());
		info.saveFile();
	}

	/**
	 * 機器IDなければ適宜変換して機器IDをもとめる。
	 * (機器IDが取得できなくても既存のライセンスが有る場合はエラーを通知しない)
	 * <p color="blue">ライセンスを更新する</p>
	 * @param license ライセンスオブジェクト
	 * @throws LicenseException ライセンス例外
	 */
	public synchronized void bindDeviceIdAsPossible(License license)
			throws LicenseException {
		// A license that is already bound returns unchanged.
		if (LicenseUtil.isStringNullOrEmpty(license.getDeviceId()) == false) {
			return;
		}

		/**
		 * ライセンスファイルの存在判定
		 */
		class LicenseFileChecker {
			private String serviceId;

			/**
			 * コンストラクタ
			 * @param serviceId サービスID
			 */
			LicenseFileChecker(String serviceId) {
				this.serviceId = serviceId;
			}

			/**
			 * 機器変換済ライセンスの存在判定
			 * @param license ライセンス
			 * @return true=存在する/false=存在しない
			 */
			private boolean hasBindedLicense(License license) {
				return hasLicenseFile(license, true);
			}

			/**
			 * ライセンスファイルの存在判定
			 * @param license ライセンス
			 * @param onlyBindedFile true=機器変換済ライセンスを対象とする/false=機器変換されていないライセンスを対象とする
			 * @return true=存在する/false=存在しない
			 */
			private boolean hasLicenseFile(License license, boolean onlyBindedFile) {
				List<String> fileList = FileManager.getInstance().getLicenseFileNameList(this.serviceId, license.getContentId());
				if (LicenseUtil.isListNullOrEmpty(fileList)) {
					return false;
				}

				StringBuffer matchString = new StringBuffer();
				matchString.append(license.getFileName());
				matchString.append("-");

				// 対象のライセンスファイルが存在するか検索する
				for (String file : fileList) {
					if (onlyBindedFile == true) {
						if (file.startsWith(matchString.toString()) == true) {
							return true;
						}
					} else {
						if (file.equals(license.getFileName()) == true) {
							return true;
						}
					}
				}
				return false;
			}

			/**
			 * 非機器変換済ライセンスの存在判定
			 * @param license ライセンス
			 * @return true=存在する/false=存在しない
			 */
			private boolean hasNobindedLicense(License license) {
				return hasLicenseFile(license, false);
			}
		}

		LicenseFileChecker checker = new LicenseFileChecker(this.serviceId);

		// 対象となるライセンスファイルが無い場合は何もしない
		if (checker.hasNobindedLicense(license) == false
				&& checker.hasBindedLicense(license) == false) {
			return;
		}

		// 可能な限り機器IDへの変換処理を行う
		try {
			bindDeviceId(license);
		}
		catch (LicenseException e) {
			// 機器変換されていないライセンスのみが存在する場合は、例外を通知せずに処理を続行する
			if (checker.hasNobindedLicense(license) == true
					&& checker.hasBindedLicense(license) == false) {
				return;
			}

			// それ以外の場合はそのままExceptionを返す
			throw e;
		}
	}

	/**
	 * android端末情報を作成
	 * @param info device info
	 * @return device
	 */
	protected synchronized LicenseeDevice createAndroidDevice(
			DeviceAttributeUtil info) {
		// Returns null when no Android ID is available, and loadLatestDevices then leaves the
		// Android description out.
		return this.deviceFactory.createAndroidDevice(serviceId, info);
	}

	/**
	 * 擬似デバイス情報を作成(SIM)
	 * @param info device info
	 * @return device
	 */
	protected synchronized LicenseeDevice createAppDefinedDevice(
			DeviceAttributeUtil info) {

		// sim対応でない場合はnullを返す
		if (ValleRexManager.getDeviceIdConfig().isSimEnabled() == false) {
			return null;
		}

		String imsi = info.getImsi();
		if (LicenseUtil.isStringNullOrEmpty(imsi)) {
			return null;
		}
		return this.deviceFactory.createAppDefinedDevice(
				"SIM", serviceId, imsi, info);
	}

	/**
	 * <p color="blue">
	 * NOTE:常にnullを返す。
	 * </p>
	 * @param scheme スキーム
	 * @return 機器ID
	 */
	public synchronized String getAddedDeviceId(String scheme) {
		return null;
	}

	/**
	 * エイリアスを取得する
	 * @param deviceId デバイスID
	 * @return エイリアス (Nullの場合もあり)
	 */
	public synchronized String getAlias(String deviceId) {
		Iterator<LicenseeDevice> it = latestDevices.iterator();

		while (it.hasNext()) {
			LicenseeDevice device = (LicenseeDevice) it.next();
			// Linear search by exact device ID that returns the first match, or null when no
			// current device has that ID.
			if (device.getDeviceId().equals(deviceId)) {
				return device.getAlias();
			}
		}
		return null;
	}

	/**
	 * 有効な機器IDのうち先頭のものを返す
	 * @return デバイスID
	 * @throws LicenseException 設定内容に誤りがある場合 ほか
	 */
	public synchronized String getDeviceId() throws LicenseException {
		List<String> deviceIds;

		// 端末IDの有効性検証を行う
		if (LicenseUtil.isListNullOrEmpty(latestDevices)) {
			throw new LicenseException(1402, PropertiesUtil.getString("LI_LICSVR_INET_ERROR"));
		}

		deviceIds = getDeviceIds();

		if (LicenseUtil.isListNullOrEmpty(deviceIds)) {
			throw new LicenseException(1402, PropertiesUtil.getString("LI_LICSVR_INET_ERROR"));
		}

		// The first entry follows the order of latestDevices. Each call can reach the server
		// through getDeviceIds.
		return deviceIds.get(0);
	}

	/**
	 * 現在利用している機器情報
	 * @return device
	 */
	protected synchronized List<LicenseeDevice> getLatestDevices() {
		// Returns the field itself rather than a copy, so changes made by the caller affect this
		// manager.
		return latestDevices;
	}

	/**
	 * リビジョンを取得する
	 * @param deviceId device id
	 * @return リビジョン(Nullの場合もあり)
	 */
	public synchronized String getRevision(String deviceId) {
		Iterator<LicenseeDevice> it = latestDevices.iterator();

		while (it.hasNext()) {
			LicenseeDevice device = (LicenseeDevice) it.next();
			if (device.getDeviceId().equals(deviceId)) {
				return device.getRevision();
			}
		}
		return null;
	}

	/**
	 * @return サービスID
	 */
	protected synchronized String getServiceId() {
		return serviceId;
	}

	/**
	 * サーバから機器IDを取得する
	 * @param info 情報
	 * @param oldIds oldIds
	 */
	protected synchronized void inquireDeviceId(LicenseeDevice info,
			List<LicenseeDevice> oldIds) {
		// Only descriptions with the Android scheme are deleted from storage before the inquiry;
		// saved APP descriptions are kept.
		if (LicenseUtil.isListNullOrEmpty(oldIds) == false) {
			// 保存してあった機器IDを削除する
			if ("AND".equals(info.getScheme())) {
				this.deleteDeviceId(info.getScheme(), oldIds);
			}
		}

		LicenseeDeviceTag licenseeDeviceTag = this.deviceFactory.createDeviceTag(info);

		DeviceIdResponse response = inquireOrValidateDeviceId(licenseeDeviceTag,
				DeviceIdRequestBody.DEVICEID_REQTYPE.inquiry);

		// A null or error response leaves info without an ID, and nothing is saved.
		if (response == null) {
			return;
		}
		// エラーが発生した場合
		if ((response.isError())) {
			return;
		}

		// 新設する機器IDに書き換え、保存しているデバイス情報を更新する
		info.setDeviceId(response.getDeviceId());
		info.setRevision(response.getRevision());
		info.setAlias(response.getAlias());
		info.saveFile();

		return;
	}

	/**
	 * サーバから機器IDを取得する
	 * @param licenseeDeviceTag 機器情報
	 * @param reqType リクエスト種別 DEVICEID_REQTYPE
	 * @return レスポンス情報
	 */
	protected synchronized DeviceIdResponse inquireOrValidateDeviceId(
			LicenseeDeviceTag licenseeDeviceTag, DeviceIdRequestBody.DEVICEID_REQTYPE reqType) {
		DeviceIdResponse response = null;
		LicenseServerCommunication serverCommunication = LicenseServerCommunication
				.getInstance();

		// ランダムなキーを作成する
		CryptoJni cryptoJni = new CryptoJni();
		// Each request gets its own random key of SESSION_KEY_SIZE bytes.
		byte[] randomKey = cryptoJni.createRandomByte(SESSION_KEY_SIZE);

		try {
			// 問い合わせる。
			response = serverCommunication.inquireOrValidateDeviceId(
					serviceId, randomKey, licenseeDeviceTag, reqType);
			// A null response is turned into code 508, which the catch below only logs. Every
			// exception is logged and swallowed, so callers see failure only as a null return.
			if (response == null)
				throw new LicenseException(
						508, PropertiesUtil
								.getString("LI_COMM_INVALID_SERVER_RESPONSE"));
		} catch (LicenseException e) {
			Logger2.log(TAG, "LicenseException=" + e.getMessage());
		} catch (Exception e) {
			Logger2.log(TAG, "Exception=" + e.getMessage());
		}

		return response;
	}

	/**
	 * デバイス情報を読み込む
	 * @return デバイス情報リスト
	 */
	protected synchronized List<LicenseeDevice> loadDeviceId() {
		FileManager fileManager = FileManager.getInstance();

		List<LicenseeDevice> licenseeDevices = null;
		// Returns null rather than an empty list when storage has no device ID list. Entries that
		// cannot be loaded are skipped.
		List<String> deviceIds = fileManager.getDeviceIdList(serviceId);
		if (deviceIds == null) {
			return licenseeDevices;
		}
		licenseeDevices = new ArrayList<LicenseeDevice>();

		for (String deviceId : deviceIds) {
			LicenseeDevice licenseeDevice = this.deviceFactory.loadDevice(
					this.serviceId, deviceId);

			if (licenseeDevice == null) {
				continue;
			}

			licenseeDevices.add(licenseeDevice);
		}

		return licenseeDevices;
	}

	/**
	 * 最新のデバイス情報を読み込む
	 * @param deviceAttr device attribute
	 */
	protected synchronized void loadLatestDevices(DeviceAttributeUtil deviceAttr) {
		// 擬似端末(SIM)
		LicenseeDevice simDeviceId = this.createAppDefinedDevice(deviceAttr);
		if (simDeviceId != null) {
			latestDevices.add(simDeviceId);
		}
		// android機器IDは未取得の場合はnullが帰ってくる
		LicenseeDevice androidDevice = this.createAndroidDevice(deviceAttr);
		if (androidDevice != null) {
			latestDevices.add(androidDevice);
		}
	}

	/**
	 * ID登録
	 */
	public synchronized void registerDeviceId() {
		FileManager fileManager = FileManager.getInstance();
		// Acts only for a service that already exists in storage and has no saved device IDs. The
		// getDeviceId call then asks for and saves an ID, and any LicenseException it throws is
		// dropped.
		if (fileManager.isExistService(this.serviceId)) {
			List<String> fileNames = fileManager.getDeviceIdList(this.serviceId);

			// 初回アクセスならデバイスIDを取得する
			if (LicenseUtil.isListNullOrEmpty(fileNames)) {
				try {
					getDeviceId();
				} catch (LicenseException exception) {
					
				}
			}
		}
	}

	/**
	 * サービスIDを設定する
	 * @param serviceId サービスID
	 */
	protected synchronized void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	/**
	 * デバイスファクトリークラス
	 */
	protected class DeviceFactory {

		/**
		 * エイリアスが有効化判定
		 * @param scheme スキーム
		 * @param serviceId サービスID
		 * @return true=有効/fale=無効
		 */
		private boolean isAliasEnabled(String scheme, String serviceId) {
			// android
			if (scheme.equals("AND")) {
				// android は常に有効
				return true;
			} else if (scheme.equals("APP")) {
				// appdefined, simdefined
				// APP間では1つのエイリアスのみとする
				List<String> deviceIds = FileManager.getInstance().getDeviceIdList(serviceId);
				// For APP, an alias is given only while no saved device ID starts with "APP";
				// schemes other than AND and APP get false.
				if (LicenseUtil.isListNullOrEmpty(deviceIds) == false) {
					for (String deviceId : deviceIds) {
						// Saved IDs must be at least three characters long, or substring throws.
						String prefix = deviceId.substring(0, 3);
						if (prefix.equals("APP")) {
							// すでにAPPのエリアス設定が保存済みの場合
							return false;
						}
					}
				}
				return true;
			}
			return false;
		}

		/**
		 * android端末情報を作成
		 * @param serviceId サービスID
		 * @param info device info
		 * @return device 
		 */
		LicenseeDevice createAndroidDevice(String serviceId, DeviceAttributeUtil info) {	
			AndroidDevice ret = new AndroidDevice(serviceId, info.getAppName(),
					info.getAppVerName(), info.getAppVerNumber(),info.getLibraryName(), info.getLibraryVersion());
			// エイリアス
			if (isAliasEnabled("AND", serviceId)) {
				ret.setAlias(info.getAlias(serviceId));
			}

			boolean result;

			String androidId = info.getAndroidId();

			// Without an Android ID no description is created. The other attributes are stored as
			// returned, even when null or empty.
			result = LicenseUtil.isStringNullOrEmpty(androidId);
			if (result == true) {
				return null;
			}
			ret.setAndroidId(androidId);

			String imei = info.getImei();
			ret.setImei(imei);

			String serial = info.getSerial();
			ret.setSerial(serial);

			String emmc = info.getEmmc();
			ret.setEmmc(emmc);

			String buildVersion = info.getBuildVersion();
			ret.setBuild(buildVersion);

			String model = DeviceAttributeUtil.getModel();
			ret.setModel(model);

			String cpu = info.getCpu();
			ret.setCpu(cpu);

			return ret;
		}

		/**
		 * 擬似端末(SIM)情報を作成
		 * @param scheme スキーム
		 * @param serviceId サービスID
		 * @param id ID
		 * @param info device info
		 * @return device
		 */
		LicenseeDevice createAppDefinedDevice(String scheme, String serviceId,
				String id, DeviceAttributeUtil info) {

			// A null or empty id produces no description.
			boolean result = LicenseUtil.isStringNullOrEmpty(id);
			if (result == true) {
				return null;
			}

			AppDefinedDevice ret = new AppDefinedDevice(scheme, serviceId, info.getAppName(),
					info.getAppVerName(), info.getAppVerNumber(), info.getLibraryName(), info.getLibraryVersion());
			// エイリアス
			if (isAliasEnabled("APP", serviceId)) {
				ret.setAlias(info.getAlias(serviceId));
			}

			ret.setId(id);

			return ret;
		}

		/**
		 * サーバに問い合わせ依頼するためのデバイス 情報を作成
		 * @param info device info
		 * @return device 情報
		 */
		protected LicenseeDeviceTag createDeviceTag(LicenseeDevice info) {
			// Only the AND and APP schemes produce a tag; any other scheme gives null.
			if (info.getScheme().equals("AND")) {
				return new AndroidDeviceTag((AndroidDevice) info);
			} else if (info.getScheme().equals("APP")) {
				return new AppDefinedDeviceTag((AppDefinedDevice) info);
			}
			return null;
		}

		/**
		 * デバイス情報を保存ファイルから読み込み作成
		 * @param serviceId サービスID
		 * @param deviceId デバイスID
		 * @return デバイス情報
		 */
		LicenseeDevice loadDevice(String serviceId, String deviceId) {
			LicenseeDevice device = null;
			// The first three characters of the saved ID choose the description type. An unknown
			// scheme or a file that fails to read gives null.
			String scheme = deviceId.substring(0, 3);

			if (scheme.equals("AND")) {
				device = new AndroidDevice(serviceId, deviceId);
			} else if (scheme.equals("APP")) {
				device = new AppDefinedDevice(serviceId, deviceId);
			} else {
				return null;
			}

			if (device.readFile() == false) {
				return null;
			}
			return device;
		}
	}
}
