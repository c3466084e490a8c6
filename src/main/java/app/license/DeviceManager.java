/*
 * Manages the licensee devices known for one content ID and works out which device ID a license is
 * bound to. The constructor that takes a content ID builds the current device from DeviceInfo
 * through DeviceFactory. collectDeviceIds compares each in-memory device with the device files
 * read by loadDevices. It merges stored ID data where they match, or asks the license server
 * through sendRequest: an inquiry for a new device, or a validate request when minor attributes
 * differ. Server answers are written into the device and saved with saveFile, and activateDevice
 * and ensureLicenseFile both build on the collected IDs.
 */
package app.license;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.license2.AndroidDeviceInfo;
import app.license2.AppDefinedDeviceInfo;
import app.license2.LicenseServerClient;
import jp.co.ralbedor.android.vallerex.license.LicenseException;
import storage.FileType;
import jp.co.ralbedor.android.vallerex.crypto.CryptoJni;
import jp.co.ralbedor.android.vallerex.license.licenseFolder.CypherFile;
import jp.co.ralbedor.android.vallerex.license.licenseFolder.FileManager;
import jp.co.ralbedor.android.vallerex.license.model.License;
import jp.co.ralbedor.android.vallerex.license.model.device.AndroidDevice;
import jp.co.ralbedor.android.vallerex.license.model.device.AppDefinedDevice;
import jp.co.ralbedor.android.vallerex.license.model.device.LicenseeDevice;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.request.LicenseRequest;
import jp.co.ralbedor.android.vallerex.monitor.MonitorData;
import log.Logger2;
import app.drm2.AppResponse;
import vallerex.device.DeviceInfo;
import vallerex.device.Messages;
import vallerex.device.TextUtils2;

public class DeviceManager {
	private String contentId;                  // コンテンツID
	/**
	 * Filled by addDevices; the no-argument constructor leaves it empty, and an empty list makes
	 * activateDevice and resolveLicenseFile throw error 1402.
	 */
	private List devices;                      // Licensee Device list
	private DeviceFactory factory;
	private final int maxDevices = 16;

	public DeviceManager(String contentId) {
		this.devices = new ArrayList();
		this.factory = new DeviceFactory();
		this.contentId = contentId;
		// May add nothing when the running device reports no device ID, which leaves the list
		// empty.
		addDevices(new DeviceInfo());
	}

	public DeviceManager() {
		this.devices = new ArrayList();
		this.factory = new DeviceFactory();
	}

	/**
	 * スキーム別に登録デバイスを削除
	 * 
	 * @param scheme
	 * @param device
	 */
	private static void removeDevicesByScheme(String scheme, List device) {
		// Each matching device's file is deleted before it is dropped from the list, so the stored
		// copy and the passed list stay in step. Removing through the iterator avoids a concurrent
		// modification error.
		Iterator iterator = device.iterator();
		while (iterator.hasNext()) {
			LicenseeDevice temp = (LicenseeDevice) iterator.next();
			if (temp.getScheme().equals(scheme)) {
				temp.deleteFile();
				iterator.remove();
			}
		}
	}

	/**
	 * ライセンスのデバイスIDを解決する
	 * 
	 * @param lic ライセンス
	 * @throws LicenseException 
	 */
    private void resolveLicenseFile(License lic) throws LicenseException {
    	// IDが解決済み
    	if (!TextUtils2.isEmptyOrZero(lic.getDeviceId())) {
    		return;
    	}

    	// Without a registered device there is nothing to match license files against.
    	if (TextUtils2.isEmptyList(devices)) {
    		throw new LicenseException(1402, Messages.getMessage("LI_FILE_DEVICE_NOT_FOUND"));
    	}

    	// 登録デバイスIDを取得
    	List deviceIds = collectDeviceIds();
    	if (TextUtils2.isEmptyList(deviceIds)) {
    		throw new LicenseException(1402, Messages.getMessage("LI_LICSVR_INET_ERROR"));
    	}

    	// wkLic is a copy used to probe file names for each candidate ID, so lic itself changes
    	// only once a match is chosen.
    	License wkLic = new License(lic);
    	CypherFile cFile = new CypherFile(FileType.LICENSE_FILE);

    	// 登録デバイスIDのライセンスが存在すれば、そのデバイスIDを採用
    	for (Iterator i = deviceIds.iterator(); i.hasNext();) {
    		String deviceId = (String) i.next();
    		wkLic.setDeviceId(deviceId);
    		cFile.setDataSource(wkLic);
    		// Example: with collected IDs [A, B] and only B's license file present, A is probed
    		// and not found, then B is found and written into lic.
    		if (cFile.isExist()) {
    			lic.setDeviceId(deviceId);
    			return;
    		}
    	}

    	// 旧デバイスIDのライセンスを新デバイスIDでコピー
    	cFile.setDataSource(lic);
    	// Falls back to the file named with lic's current, unresolved ID. If it exists, it is
    	// copied under the first collected ID (say A) and lic is rebound to A. If neither file
    	// exists, lic is left unchanged and no error is raised.
    	if (cFile.isExist()) {
    		String deviceId = (String) deviceIds.get(0);
    		wkLic.setDeviceId(deviceId);
    		cFile.copyFile(wkLic.getFileName());
    		lic.setDeviceId(deviceId);
    	}
    }

    /**
     * デバイスID取得
     * 
     * @return デバイスID
     * @throws LicenseException 
     */
	private List collectDeviceIds() throws LicenseException {
		List devices;               // ファイルから読み込んだデバイス一覧
		LicenseeDevice device;
		List tmpDeviceID = new ArrayList();

		// Saved device files are read fresh on every call. A null result skips the matching loop,
		// so each device without an ID goes straight to inquiry.
		devices = loadDevices();
		for (Iterator i = this.devices.iterator(); i.hasNext();) {
			boolean chkFlag = false;
			device = (LicenseeDevice) i.next();
            if (!TextUtils2.isEmptyList(devices)) {
            	for (Iterator j = devices.iterator(); j.hasNext();) {
            		LicenseeDevice tmpDevice = (LicenseeDevice) j.next();
            		// A stored device counts only when both the major attributes and the app name
            		// match. Its ID data is merged first, and then a minor difference triggers
            		// revalidation, which clears the ID and fills it again.
            		if (device.verifyMajorAttributeValue(tmpDevice)) {
            			if (device.getAppName().equals(tmpDevice.getAppName())){
                            device.setDeviceIdInfo(tmpDevice);
            				// Major属性が一致した場合は、デバイスID情報をマージ
                            if(!device.verifyMinorAttributeValue(tmpDevice)){
                            	// マイナー属性に差分があった場合は再認証する
                            	refreshDevice(device, devices);
                            	// Marks that refreshDevice already ran, so no second inquiry
                            	// follows; refreshDevice itself falls back to inquiry only on
                            	// status 329.
                            	chkFlag = true;
                            }
            			}
            		}
            	}
            }

            // デバイスIDが未取得の場合は、新しく認証する
            if (TextUtils2.isEmptyOrZero(device.getDeviceId()) && chkFlag == false) {
            	// Devices with no matching stored file, or whose match carried no ID, are
            	// registered anew.
            	inquireDevice(device, devices);
            }

            // Devices the server gave no ID for are left out, so the result can be shorter than
            // devices or empty.
            if (!TextUtils2.isEmptyOrZero(device.getDeviceId())) {
            	tmpDeviceID.add(device.getDeviceId());
            }
		}
        return tmpDeviceID;
	}

	/**
	 * デバイス再認証(マイナー属性共)
	 * 
	 * @param device 対象デバイス
	 * @param devices 保存済みの全てのデバイス
	 * @throws LicenseException
	 */
	protected void refreshDevice(LicenseeDevice device, List devices) throws LicenseException {
		app.license2.DeviceInfo request = this.factory.toRequest(device);

		// Clearing these first means a null or failed response leaves the device without an ID, so
		// collectDeviceIds omits it.
		device.setDeviceId("");
		device.setRevision("");
		device.setAlias("");

		AppResponse appRes = sendRequest(request, LicenseRequest.RequestType.validate);

		if (appRes != null) {
			// A status of zero or below counts as success. The provider ID, key and name become
			// the device ID, revision and alias, and are saved.
			if (appRes.getStatus() <= 0) {
				device.setDeviceId(appRes.getProviderId());
				device.setRevision(appRes.getProviderKey());
				device.setAlias(appRes.getProviderName());
				device.saveFile();
			}else{
				// Only the low 16 bits of the status are compared. For example, 0x00010149 masks
				// to 0x149, which is 329, and leads to a fresh inquiry; other failures leave the
				// device cleared.
				if (329 == (appRes.getStatus() & 0xFFFF)) {
	                // 新しく認証する
					inquireDevice(device, devices);
				}
			}
		}
	}


	/**
	 * デバイス認証
	 * 
	 * @param request リクエストデバイス
	 * @return AppResponse
	 */
    protected synchronized AppResponse sendRequest(app.license2.DeviceInfo request, LicenseRequest.RequestType requestType) {
    	LicenseServerClient client = LicenseServerClient.getInstance();
        // A new 16-byte random value is created for every request and passed to the client
        // together with the content ID.
        byte[] randomBytes = new CryptoJni().createRandomBytes(16);
        AppResponse appres = null;

        // Every failure is logged and swallowed, including a null reply turned into error 508.
        // Callers get null and must check for it.
        try {
            appres = client.requestLicenseCheck(this.contentId, randomBytes, request, requestType);
        	if (appres != null) {
        		return appres;
        	} else {
        		throw new LicenseException(508, Messages.getMessage("LI_COMM_INVALID_SERVER_RESPONSE"));
        	}
        	
        }catch(LicenseException e){
        	Logger2.log("DeviceManager", "LicenseException=" + e.getMessage());
        }catch(Exception e){
        	Logger2.log("DeviceManager", "Exception=" + e.getMessage());
        }
        return appres;
    }

    /**
     * デバイスアクティベート
     * 
     * @return デバイスID
     * @throws LicenseException 
     */
    public synchronized String activateDevice() throws LicenseException {
    	if (TextUtils2.isEmptyList(devices)) {
    		throw new LicenseException(1402, Messages.getMessage("LI_FILE_DEVICE_NOT_FOUND"));
    	}

        List deviceIds = collectDeviceIds();
        if (TextUtils2.isEmptyList(deviceIds)) {
    		throw new LicenseException(1402, Messages.getMessage("LI_LICSVR_INET_ERROR"));
        }
        
        // The first collected ID is taken as the active one and pushed to the monitor data. Its
        // position follows the order of the devices list.
        updateMonitorDeviceId((String) deviceIds.get(0));
    	
        return (String) deviceIds.get(0);
    }
    
    /**
     * 指定デバイスIDを解決する（何も行わない）
     * 
     * @param deviceId 対象デバイスID
     * @return 常に null
     */
    public synchronized String resolveDeviceId(String deviceId) {
    	return null;
    }

    /**
     * 指定スキームのデバイスを生成
     * 
     * @param deviceInfo DeviceInfo
     * @return 生成デバイス
     */
    protected synchronized LicenseeDevice buildDevice(DeviceInfo deviceInfo) {
        // Returns null when the running device reports no device ID.
        return this.factory.createDevice(this.contentId, deviceInfo);
    }

	/**
	 * デバイス認証(新規)
	 * 
	 * @param device 対象デバイス
	 * @param devices 保存済みの全てのデバイス
	 * @throws LicenseException
	 */
	protected synchronized void inquireDevice(LicenseeDevice device, List devices) throws LicenseException {
		// Android デバイスは保存済みの同スキームのデバイスを削除してから認証する
		if (!TextUtils2.isEmptyList(devices) && "AND".equals(device.getScheme())) {
			// Every stored AND device is deleted and removed from the passed list. Later devices
			// in the same collectDeviceIds pass therefore no longer see them.
			removeDevicesByScheme(device.getScheme(), devices);
		}

		AppResponse appRes = sendRequest(this.factory.toRequest(device), LicenseRequest.RequestType.inquiry);

		// Success here is judged by isError, whereas refreshDevice checks the status value. On
		// failure the device keeps whatever ID it already had.
		if (appRes != null && !appRes.isError()) {
			device.setDeviceId(appRes.getProviderId());
			device.setRevision(appRes.getProviderKey());
			device.setAlias(appRes.getProviderName());
			device.saveFile();
		}
	}
    
    /**
     * アプリ定義デバイスの生成（生成しない）
     * 
     * @param deviceInfo DeviceInfo
     * @return 常に null
     */
    protected synchronized LicenseeDevice createAppDevice(DeviceInfo deviceInfo) {
    	return null;
    }

    /**
     * ライセンス前に、前提となるデバイス情報の確定をおこないます。
     */
    public synchronized void ensureLicenseFile(final License lic) throws LicenseException {
    	// A local helper that lists the stored file names under this manager's content ID and the
    	// license's content ID. It compares each name with the license file name, either exactly
    	// or as a prefix followed by a dash.
    	class LicenseFileMatcher
    	{
    		private String contentId;
    		
    		LicenseFileMatcher(String contentId)
    		{
    			this.contentId = contentId;
    		}
    		
    		static boolean hasPrefixMatch(LicenseFileMatcher matcher, License lic)
    		{
    			return matcher.matchesPrefix(lic);
    		}
    		
    		static boolean hasExactMatch(LicenseFileMatcher matcher, License lic)
    		{
    			return matcher.matchesExact(lic);
    		}
    		
    		private boolean matchesPrefix(License lic)
    		{
    			return matches(lic, true);
    		}
    		
    		private boolean matches(License lic, boolean compareWithPrefix)
    		{
    	    	List fileNames = FileManager.getInstance().listContents(contentId, lic.getContentId());
    	    	// A missing or empty listing means no match in either mode.
    	    	if (TextUtils2.isEmptyList(fileNames)) {
    	    		return false;
    	    	}
    	    	
    	    	// Example: for a license file name N, prefix mode matches a stored name that
    	    	// begins with "N-", while exact mode needs N itself.
    	    	StringBuffer pattern = new StringBuffer();
    	    	pattern.append(lic.getFileName());
    	    	pattern.append("-");
    	    	
            	for ( Iterator iterator = (Iterator)fileNames.iterator(); iterator.hasNext(); )
            	{
                    String wkfile = (String) iterator.next();
                    if (compareWithPrefix)
                    {
                    	if (wkfile.startsWith( pattern.toString() )) {
                        	return true;
                        }
                    }
                    else
                    {
                        if (wkfile.equals( lic.getFileName() )) {
                        	return true;
                        }
                    }
            	}
            	
            	return false;
    		}
    		
    		private boolean matchesExact(License lic)
    		{
    			return matches(lic, false);
    		}
    	}
    	
    	LicenseFileMatcher matcher = new LicenseFileMatcher(contentId);
    	// Resolution runs only for a license without a device ID, and only when a stored file for
    	// it exists in one of the two forms. Otherwise lic is left as it is.
    	if (TextUtils2.isEmptyOrZero(lic.getDeviceId()))
    	{
    		if (LicenseFileMatcher.hasExactMatch(matcher, lic) || LicenseFileMatcher.hasPrefixMatch(matcher, lic))
    		{
        		try {
					resolveLicenseFile(lic);
				} catch (LicenseException ex) {
					// デバイスIDが取得出来ない場合でも、完全一致のみが存在すれば処理を継続します
					if (!LicenseFileMatcher.hasExactMatch(matcher, lic) || LicenseFileMatcher.hasPrefixMatch(matcher, lic)) {
						// The error is rethrown unless an exact-name file exists and no
						// prefix-named file does; in that case lic keeps its empty ID.
						throw ex;
					}
				}
    		}
    	}
    }
	
	/**
	 * DeviceIDに対応するリビジョン取得
	 * 
	 * @param deviceId 指定デバイスID
	 * @return リビジョン
	 */
	public synchronized String getRevisionByDeviceId(String deviceId) {
		for (Iterator iterator = this.devices.iterator(); iterator.hasNext();) {
	    	LicenseeDevice device = (LicenseeDevice) iterator.next();
	        // The first device whose ID equals deviceId wins, and null is returned when none does.
	        if (device.getDeviceId().equals(deviceId)) {
	            return device.getRevision();
	         }
	    }
	    return null;
	}
	
	/**
	 * DeviceIDに対応するエイリアス取得
	 * 
	 * @param deviceId 指定デバイスID
	 * @return エイリアス (該当なし時　null)
	 */
	public synchronized String getAliasByDeviceId(String deviceId) {
		for (Iterator iterator = this.devices.iterator(); iterator.hasNext();) {
	    	LicenseeDevice device = (LicenseeDevice) iterator.next();
	        if (device.getDeviceId().equals(deviceId)) {
	            return device.getAlias();
	         }
	    }

	    return null;
	}
	
	/**
	 * デバイス情報	取得
	 * 
	 * @return デバイス情報一覧
	 */
	protected synchronized List getDevices() {
		// Returns the live list rather than a copy, so changes made by callers affect this
		// manager.
		return devices;
	}

	/**
	 * デバイス登録
	 * 指定スキームのデバイスを、有効ならば追加する
	 * 
	 * @param deviceInfo 対象デバイス(スキーム)情報
	 */
	protected synchronized void addDevices(DeviceInfo deviceInfo) {
		LicenseeDevice device;

		// An app-defined device, when createAppDevice returns one, goes before the built Android
		// device. Its ID then comes first in collectDeviceIds and is the one activateDevice
		// returns.
		device = createAppDevice(deviceInfo);
		if (device != null) {
			this.devices.add(device);
		}
		
		device = buildDevice(deviceInfo);
		if (device != null){
			this.devices.add(device);
		}
	}

	/**
	 * コンテンツID取得
	 * 
	 * @return コンテンツID
	 */
	protected synchronized String getContentId() {
		return this.contentId;
	}

	/**
	 * コンテンツID設定
	 * 
	 * @param contentId 設定コンテンツID
	 * 
	 */
	protected synchronized void setContentId(String contentId) {
		this.contentId = contentId;
	}
	
	/**
	 * デバイスIDのモニタ情報更新
	 * 
	 * @param deviceId デバイスID
	 */
	void updateMonitorDeviceId(String deviceId){
		try {
            // Any failure here is ignored, so activation still returns the ID.
            MonitorData.setDeviceId(deviceId);
		} catch (Exception e) {
		}
	}

    /**
     * ファイルロード
     * 
     * @return ロードされたデバイス一覧
     * @throws LicenseException 
     */
	protected synchronized List loadDevices() throws LicenseException {
    	// A null listing is passed on as null. Unreadable files and files of unknown scheme are
    	// skipped, so an empty result can mean either no files or none loadable.
    	List names = FileManager.getInstance().listDevices(this.contentId);
    	if (names == null) {
    		return null;
    	}

    	List devices = new ArrayList();
		for (Iterator iterator = names.iterator(); iterator.hasNext();) {
			String name = (String) iterator.next();
			LicenseeDevice device = this.factory.loadDeviceFromFile(this.contentId, name);
			if (device != null) {
				devices.add(device);
			}
		}

		return devices;
	}

	/**
	 * Creates devices from the running device's info or from stored files, and turns them into
	 * server request objects. The choice is keyed by the three-letter scheme AND or APP.
	 */
	protected class DeviceFactory {
		/**
		 * 指定スキームが利用できるか判定
		 * 
		 * AND: 利用できる
		 * 
		 * APP：既にデバイスファイルが存在すれば利用できない
		 * 
		 * @param scheme デバイススキーム
		 * @param contentId コンテンツID
		 * @return true=利用できる false=利用できない
		 */
		private boolean isSchemeUsable(String scheme, final String contentId) {
			// Android の場合は利用できる
			if (scheme.equals("AND")) {
				return true;
			}

			// APP is usable only while no stored device file name starts with APP; any scheme
			// other than AND or APP is not usable.
			if (scheme.equals("APP")) {
				// デバイスファイル取得
				List fileNames = FileManager.getInstance().listDevices(contentId);

				if (!TextUtils2.isEmptyList(fileNames)) {
					for (Iterator iterator = fileNames.iterator(); iterator
							.hasNext();) {
						String fileName = (String) iterator.next();
						// The scheme is the first three characters of the file name.
						String deviceType = fileName.substring(0, 3);

						if (deviceType.equals("APP")) {
							return false;
						}
					}
				}

				return true;
			}

			return false;
		}

		/**
		 * デバイス情報からリクエスト用データに変換
		 * 
		 * @param device 変換元デバイス情報
		 * @return リクエスト用データ
		 */
		protected app.license2.DeviceInfo toRequest(LicenseeDevice device) {
	    	if (device.getScheme().equals("AND")) {
	    		return new AndroidDeviceInfo((AndroidDevice) device);
	    	}
	    	else if (device.getScheme().equals("APP")) {
	    		return new AppDefinedDeviceInfo((AppDefinedDevice) device);
	    	}

	    	// Schemes other than AND and APP yield null.
	    	return null;
		}

		LicenseeDevice createDevice(String contentId, DeviceInfo source) {
	        AndroidDevice tmpDevice = new AndroidDevice(contentId, source.getPackageName(), source.getVersionName(), source.getVersionCode(), source.getSdkName(), source.getValleRexVersion());

            // AND is always usable, so the alias is always taken from the source here.
            if (isSchemeUsable("AND", contentId)) {
                tmpDevice.setAlias(source.getAlias(contentId));
            }

            String deviceId = source.getDeviceId();

			// デバイスIDが無いデバイスは登録しない
			if (TextUtils2.isEmptyOrZero(deviceId)) {
				return null;
			}

			// The source device ID becomes the Android ID. The mapping is not one-to-one by name:
			// the subscriber ID goes to setSerial and the source serial to setEmmc.
			tmpDevice.setAndroidId(deviceId);
			tmpDevice.setImei(source.getImei());
			tmpDevice.setSerial(source.getSubscriberId());
			tmpDevice.setEmmc(source.getSerial());
			tmpDevice.setBuild(source.getSdkVersion());
			tmpDevice.setModel(DeviceInfo.getDeviceModel());
			tmpDevice.setCpu(source.getAbi());

			return tmpDevice;
		}

		LicenseeDevice loadDeviceFromFile(String contentId, String fileName) throws LicenseException {
			LicenseeDevice device = null;
			String schemeHeader = fileName.substring(0, 3);

			if (schemeHeader.equals("AND")) {
				device = new AndroidDevice(contentId, fileName);
				// A file that cannot be read yields null, as does any name that does not start
				// with AND or APP.
				if (!device.readFile()) {
					device = null;
				}
			}
			else if (schemeHeader.equals("APP")) {
				device = new AppDefinedDevice(contentId, fileName);
				if (!device.readFile()) {
					device = null;
				}
			}

			return device;
		}
	}
}
