/*
 * Keeps licenses in memory, keyed by content id, and backs them with encrypted license files read
 * and written through CypherFile. Issuing runs in steps. execAuthenticateBeforeIssue can first
 * rewrite a request tag. execLicenseIssue then calls the server and sorts the returned tags into
 * two work lists: existing local licenses and tags with no local file. saveLicenses persists one
 * of them, and execLicenseConfirm reports back and prepares the issue dialog that showIssueDialog
 * attaches. Use goes through useLicense, which may start at once or via a confirm dialog, and ends
 * with endLicense or cancelLicense. setServiceContext must come first, and execLicenseIssue must
 * run before saveLicenses because it sets currentDate and refills the work lists.
 */
package jp.co.ralbedor.android.vallerex.license.manager;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import log.Logger2;
import jp.co.ralbedor.android.vallerex.UserInfoManager;
import jp.co.ralbedor.android.vallerex.capsule.cap.CapsuleFooterFlag;
import jp.co.ralbedor.android.vallerex.crypto.CryptoJni;
import jp.co.ralbedor.android.vallerex.license.LicenseException;
import jp.co.ralbedor.android.vallerex.license.authenticate.ServiceContext;
import jp.co.ralbedor.android.vallerex.license.dialog.CallUseLicenseIF;
import jp.co.ralbedor.android.vallerex.license.dialog.LicenseIssueDialog;
import jp.co.ralbedor.android.vallerex.license.dialog.LicenseUseConfirmDialog;
import jp.co.ralbedor.android.vallerex.license.dialog.LicenseUseConfirmIF;
import jp.co.ralbedor.android.vallerex.license.licenseFolder.CypherFile;
import jp.co.ralbedor.android.vallerex.license.licenseFolder.CypherFileType;
import jp.co.ralbedor.android.vallerex.license.licenseFolder.MachineKey;
import jp.co.ralbedor.android.vallerex.license.model.InavailableState;
import jp.co.ralbedor.android.vallerex.license.model.License;
import jp.co.ralbedor.android.vallerex.license.model.Licensibility;
import jp.co.ralbedor.android.vallerex.license.model.Policy;
import jp.co.ralbedor.android.vallerex.license.model.UnusedState;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.AuthenticationServerCommunication;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.LicenseServerCommunication;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.LicenseServerException;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.LicenseTag;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.response.AuthenticateServerResponse;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.response.LicenseConfirmResponse;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.response.LicenseIssueResponse;
import jp.co.ralbedor.android.vallerex.license.util.LicenseUtil;
import jp.co.ralbedor.android.vallerex.license.util.MachineKeyGenerator;
import jp.co.ralbedor.android.vallerex.license.util.PropertiesUtil;

/**
 * Implements LicenseUseConfirmIF so the confirm dialog built in useLicense, which receives this
 * object, can call back into licenseUseStart or licenseNoUse.
 */
@SuppressWarnings("deprecation")
public class LicenseManager implements LicenseUseConfirmIF {

	/**
	 * Supplies the service id, policy, device and content-issue managers and the capsule footer
	 * flags; nearly every method dereferences it, so it must be set via setServiceContext first.
	 */
	private ServiceContext serviceContext;
	/**
	 * Keyed by content id, not license id, so each content id holds at most one license and a put
	 * replaces the previous one.
	 */
	private Map<String, License> licenses = new HashMap<String, License>();

	/* issue */

	/** 確認・登録用ライセンス一時保存領域1 */
	private List<LicenseTag> newEffectiveLicenseTags = new ArrayList<LicenseTag>();
	/** 確認・登録用ライセンス一時保存領域2 */
	private List<License> updateEffectiveLicenses = new ArrayList<License>();

	/* issueここまで */

	/* use start */
	/** バックアップ用ライセンス一時保存Map */
	private Map<String, License> backupLicense = new HashMap<String, License>();
	/** 利用中ライセンス一時保存Map key:ContentId value:License */
	private Map<String, License> usingLicense = new HashMap<String, License>();

	/** ダイアログ　利用確認ダイアログ*/
	private LicenseUseConfirmDialog confirmDialog = null;

	/** ダイアログ　登録完了ダイアログ*/
	private LicenseIssueDialog issueDialog = null;
	/* use startここまで */

	private Date currentDate;
	/**
	 * Written by necessaryToIssue(License) and read by the switch in useLicense right after that
	 * call returns false, to choose the error code.
	 */
	private Licensibility.AVAILABILITY lastAvailability;

	/**
	 * Number of random session bytes created for each server request.
	 */
	private final int SESSION_KEY_SIZE = 16;
	/**
	 * Tag error code that marks a successfully issued license.
	 */
	private final int LICENSE_SUCCESS = 0;

	/**
	 * The cache is looked up by content id alone. On a miss the license file is opened, and only a
	 * non-null result is cached, so a missing file is retried on the next call.
	 */
	public Object getLicense(String licenseId, String contentId) throws LicenseException{
		if(licenses.containsKey(contentId)) {
			return licenses.get(contentId);
		}

		// A skeleton carrying only service, license and content ids, which openLicense uses to
		// locate the file.
		License tempL = new License();
		tempL.setServiceId(this.serviceContext.getServiceId());
		tempL.setLicenseId(licenseId);
		tempL.setContentId(contentId);
		License license = this.openLicense(tempL);
		if (license == null) {
			return null;
		} else {
			this.licenses.put(contentId, license);
		}
		return license;
	}

	/**
	 *
	 * @param contentId
	 * @return true 削除成功 false 削除失敗
	 */
	public boolean deleteLicense(String contentId) {
		// A content id with no cached license counts as already deleted.
		if (!this.licenses.containsKey(contentId)) {
			return true;
		}
		Logger2.log("LicenseManager","Delete Licenses ContentId:"+contentId);

		// The file is located from the cached license, and the map entry is removed only after the
		// file is deleted, so a failed delete leaves the entry cached.
		CypherFile keyHashFile = new CypherFile(CypherFileType.LICENSE_FILE);
		keyHashFile.setDataSource(this.licenses.get(contentId));
		if (!keyHashFile.deleteFile()){
			Logger2.log("LicenseManager","[deleteLicense] Delete Licenses Failed.");
			return false;
		}
		licenses.remove(contentId);
		return true;
	}

	/**
	 * Persists at most one license per call. Existing local licenses from updateEffectiveLicenses
	 * are tried first; the first that saves is cached under contentId, registered with
	 * contentIssueManager, and ends the method. Only when none saves are the
	 * newEffectiveLicenseTags turned into new licenses.
	 */
	public void saveLicenses(String contentId) {
		if (licenses.containsKey(contentId)) {
			licenses.remove(contentId);
		}
		try {
			// Keyed by license id; because each loop breaks after the first save, it holds zero or
			// one entry, and non-empty means a save succeeded.
			Map<String, License> isLicense = new HashMap<String, License>();
			for(License l : updateEffectiveLicenses) {
				if (this.saveLicense(l)) {
					this.licenses.put(contentId, l);
					isLicense.put(l.getLicenseId(), l);
					break;
				}
			}

			if (isLicense.size() != 0) {
				serviceContext.contentIssueManager.addLicenses(isLicense);
				return;
			}

			for (LicenseTag tag : newEffectiveLicenseTags) {
				License newLicense = new License(this.serviceContext.getServiceId(),tag);
				// A new license needs a known policy; tags whose policy id the policy manager
				// cannot resolve are skipped.
				Policy policy = this.serviceContext.policyManager.getPolicy(newLicense.getPolicyId());
				if (policy == null) {
					continue;
				}
				newLicense.setPolicy(policy);
				// The tag time was overwritten with currentDate by execLicenseIssue, so this is
				// the moment of the issue request.
				newLicense.setFirstIssueDate(tag.getTime().getTime());
				// Status 1 is the only status useLicense accepts.
				newLicense.setStatus(1);

				if (this.saveLicense(newLicense)) {
					this.licenses.put(contentId, newLicense);
					isLicense.put(newLicense.getLicenseId(), newLicense);
					break;
				}
			}
			if (isLicense.size() != 0) {
				serviceContext.contentIssueManager.addLicenses(isLicense);
			}
		}catch (Exception e){
			// 保存失敗は無視する
		}
	}

	/**
	 * Filters server tags and returns true if at least one survives chkLocalLicense. A tag is
	 * dropped if it has an error, a contract end before currentDate, or a negative licensible
	 * issue or PC count; null counts pass. Every tag is visited, with no early exit, so both work
	 * lists are filled as a side effect.
	 */
	private boolean chkLicenses(List<LicenseTag> list) {
		boolean valid = false;

		for (LicenseTag tag : list) {

			if (tag.getError() != 0) {
				continue;
			} else {
				if(tag.getEndContractDate()!= null &&
						tag.getEndContractDate().before(this.currentDate)) {
					// ライセンスタグ取得日付が契約終了日付より後
					continue;
				}

				if ((tag.getLicensibleIssue() != null)&&
						(tag.getLicensibleIssue() < 0)) {
					continue;
				}

				if ((tag.getLicensiblePC() != null) &&
						(tag.getLicensiblePC() < 0)) {
					continue;
				}
			}


			// ライセンスチェック
			if (this.chkLocalLicense(tag)) {
				valid = true;
			}

		}

		return valid;
	}

	/**
	 * 該当のライセンスIdのライセンスが存在するかチェックする.
	 * ライセンスが存在しない場合　newEffectiveLicenseTagsに追加.
	 * ライセンスが存在し有効の場合updateEffectiveLicenseに追加.
	 * @param tag
	 * @return true チェック成功 false チェック失敗
	 */
	private boolean chkLocalLicense(LicenseTag tag) {
		// A License built from the tag serves as the key for the local file; a LicenseException
		// while opening is logged and treated the same as no local file.
		License databaseLicense = new License(this.serviceContext.getServiceId(), tag);
		License newLicense = null;
		try {
			newLicense = this.openLicense(databaseLicense);
		} catch (LicenseException e) {
			if(e.getMessage()!=null) {
				Logger2.log(e.getMessage());
			}
		}

		// No local license: the tag is queued for creation in saveLicenses and always accepted.
		if (newLicense == null) {
			this.newEffectiveLicenseTags.add(tag);
			return true;
		} else {


			// Requires the opened license to carry a policy, which openLicense guarantees for
			// non-null results.
			if (newLicense.getPolicy().getPolicyFlag().isAccessLimit() &&
					newLicense.getCreaditsLeft() <= 0) {
				// ローカル回数不足
				return false;
			}

			// A server contract end later than the local one rejects the tag, and the tag is then
			// added to neither work list.
			if(tag.getEndContractDate()!= null &&
				tag.getEndContractDate().after(new Date(newLicense.getEndContractDate()))) {
				// サーバー契約終了日付がローカル契約終了日付より後
				return false;
			}
			// Accepted existing license: refresh its last issue date from the tag and queue it for
			// saveLicenses.
			newLicense.setLastIssueDate(tag.getTime().getTime());
			this.updateEffectiveLicenses.add(newLicense);
			return true;
		}
	}

	/**
	 * 認証情報を受け取るサーバーに接続して認証情報を取得し、
	 * 適用させるメソッドです。<br>
	 * <br>
	 * 処理に失敗した場合、nullを返しますので認証情報の利用は<br>
	 * nullチェックを前提として行ってください。<br>
	 * また認証処理を要求されなかった場合も同様に、nullです。<br>
	 * 
	 * @param list ライセンス発行要求タグ
	 * @return 改変後の要求タグ
	 */
	public LicenseTag execAuthenticateBeforeIssue(List<LicenseTag> list) throws LicenseException {
		// One session key is created per call and shared by every tag. The first tag that yields
		// both an authentication URL and a response is modified in place and returned; tags
		// without a URL or response are skipped, and null is returned if none qualifies.
		LicenseServerCommunication instance = LicenseServerCommunication.getInstance();
		CryptoJni cryptoJni = new CryptoJni();
		byte[] randomBytes = cryptoJni.createRandomByte(SESSION_KEY_SIZE);
		try {
			for (LicenseTag tag : list) {

				// 認証サーバーURL取得
				String url = instance.getAuthenticateServerUrl(this.serviceContext.getServiceId(), randomBytes, tag);

				if (url == null) continue;

				AuthenticateServerResponse authenticateServerResponse = this.execAuthenticateServer(url, tag);

				if (authenticateServerResponse == null) continue;

				/*
				 * ライセンス発行リクエスト改変
				 */
				if (tag.getPassword() != null) {
					// Once authentication succeeded, the password is removed from the returned
					// tag.
					tag.setPassword(null);
				}

				if (authenticateServerResponse.getConvertId() != null) {
					tag.setUserId(authenticateServerResponse.getConvertId());
				}

				// Only a non-empty SPKI replaces the tag's value, and SHA-256 is then set as its
				// hash algorithm.
				if (!LicenseUtil.isStringNullOrEmpty(authenticateServerResponse.getSpki())) {
					tag.setSpki(authenticateServerResponse.getSpki());

					// 推奨のアルゴリズムを設定する
					tag.setSpkiHashAlgorithm("SHA-256");
				}

				// Tags after the first authenticated one are not examined.
				return tag;
			}
			return null;
		}catch (LicenseException e){
			throw e;
		}
	}

	private AuthenticateServerResponse execAuthenticateServer(String urlStr,
                                                              LicenseTag tag) {
		// A fresh communication object is made for each URL.
		AuthenticationServerCommunication comm = new AuthenticationServerCommunication(urlStr);
		return comm.authenticateIssue(tag);
	}

	/**
	 * Requires a cached license for contentId. Picks the first tag matching both that license's id
	 * and the content id, sends it for confirmation, logs any failure instead of throwing, and
	 * prepares the issue dialog regardless of the outcome.
	 */
	public void execLicenseConfirm(List<LicenseTag> tagList, String contentId) {
		LicenseServerCommunication serverCommunication = LicenseServerCommunication.getInstance();

		List<LicenseTag> targetList = new ArrayList<LicenseTag>();
		License targetLicense = this.licenses.get(contentId);
		for (LicenseTag tag : tagList) {
			if (targetLicense.getLicenseId().equals(tag.getLicenseId())
			    && tag.getContentId().equals(contentId)) { 
				targetList.add(tag);
				break;
			}
		}

		LicenseConfirmResponse confirmResponse = null;
		CryptoJni cryptoJni = new CryptoJni();
		byte[] randomBytes = cryptoJni.createRandomByte(SESSION_KEY_SIZE);
		try {
			// In device-id mode the identifier sent is the matched tag's added-device machine id
			// if present, else the first tag's alias, else the first tag's device id;
			// execLicenseIssue copied these onto every tag.
			if(DeviceManager.isEnabledDeviceId()){
				String deviceId = tagList.get(0).getDeviceId();
				String deviceAlias = tagList.get(0).getAlias();

				if(!LicenseUtil.isStringNullOrEmpty(targetList.get(0).getUniqueMachineIdForAddedDeviceId())){
					deviceAlias = targetList.get(0).getUniqueMachineIdForAddedDeviceId();
				} else if(LicenseUtil.isStringNullOrEmpty(deviceAlias)){
					// エイリアスが無い場合はデバイスIDをエイリアスとして使用する
					deviceAlias = deviceId;
				}
				String serviceId = this.serviceContext.getServiceId();

				confirmResponse = serverCommunication.licenseConfirm(serviceId, randomBytes, deviceAlias, targetList, currentDate);
			}else{
				// Without device ids, the old machine key identifies the terminal instead.
				MachineKey key = MachineKeyGenerator.getOldMachineKey();
				confirmResponse = serverCommunication.licenseConfirm(this.serviceContext.getServiceId(), randomBytes, key.getKey(), targetList, currentDate);
			}

			if(confirmResponse == null){
				// 508 is the same code execLicenseIssue throws for a null server response.
				Logger2.log("LicenseManager", "execLicenseConfirm errCode" + String.valueOf(508));
			}
		}catch(LicenseException e){
			Logger2.log("LicenseManager", "execLicenseConfirm errCode" + String.valueOf(e.getErrorCode()));
		}catch(Exception e){
			Logger2.log("LicenseManager", "execLicenseConfirm err " + e.getMessage());
		}

		CapsuleFooterFlag capsule = this.serviceContext.getCapsuleFooterFlag(contentId);
		// Built from the matched tag with display options taken from the content's capsule footer
		// flags; it is shown later by showIssueDialog.
		this.issueDialog = new LicenseIssueDialog(targetList.get(0));
		this.issueDialog.setAlways(capsule.isDisplayAlwaysWhenIssueLisence());
		this.issueDialog.setPeriod(capsule.isDisplayAvailablePeriodWhenIssueLisence());
		this.issueDialog.setTerminal(capsule.isDisplayAvailableTerminalWhenIssueLisence());
		this.issueDialog.setTimes(capsule.isDisplayAvailableTimesWhenIssueLisence());
	}


	/**
	 * ライセンス発行を行います。<br>
	 * <br>
	 * 有効なライセンスが無かった場合にエラーを投げる。
	 *
	 * @param licenseTags 発行するライセンスタグ群
	 * @param ignoreFlag 見合いが無いのを無視するかどうか
	 * @return ライセンス発行レスポンス
	 */
	public LicenseIssueResponse execLicenseIssue(List<LicenseTag> licenseTags, boolean ignoreFlag) throws LicenseException{
		LicenseServerCommunication serverCommunication = LicenseServerCommunication.getInstance();

		try{
			// Clearing the work lists keeps results from an earlier call from reaching
			// saveLicenses.
			updateEffectiveLicenses.clear();
			newEffectiveLicenseTags.clear();

			// Captured once and reused for the request, the time-lag check, the tag times and the
			// contract check in chkLicenses.
			this.currentDate = new Date();

			CryptoJni cryptoJni = new CryptoJni();
			byte[] randomBytes = cryptoJni.createRandomByte(SESSION_KEY_SIZE);

			LicenseIssueResponse response = null;
			String deviceId = null;
			String deviceAlias = null;

			try {
				if(DeviceManager.isEnabledDeviceId()){
					deviceId = serviceContext.deviceManager.getDeviceId();
					deviceAlias = serviceContext.deviceManager.getAlias(deviceId);
					String deviceRevision = serviceContext.deviceManager.getRevision(deviceId);
					String Mig4AddedDeviceid = serviceContext.deviceManager.getAddedDeviceId(deviceId);
					// The alias is sent when present; a null or empty alias falls back to the
					// device id.
					String id = deviceAlias;
					if(LicenseUtil.isStringNullOrEmpty(id)) {
						id = deviceId;
					}
					response  = serverCommunication.licenseIssue(this.serviceContext.getServiceId(), randomBytes,id, deviceRevision, licenseTags, this.currentDate,ignoreFlag,Mig4AddedDeviceid);
				} else {
					MachineKey key = MachineKeyGenerator.getOldMachineKey();
					response  = serverCommunication.licenseIssue(this.serviceContext.getServiceId(), randomBytes, key.getKey(), null, licenseTags, this.currentDate,ignoreFlag,null);
				}

				if (response == null) {
					throw new LicenseException(508,
							PropertiesUtil.getString("LI_COMM_INVALID_SERVER_RESPONSE"));
				}
			} catch (LicenseException e) {
				// LicenseExceptions pass through unchanged, while any other failure during the
				// exchange is wrapped as 603.
				throw e;
			} catch (Exception e) {
				throw new LicenseException(603,
						PropertiesUtil.getString("LI_LICSVR_INET_ERROR"),e);
			}
			// サーバー通信に成功した場合
			if (response.getLicenses().size() != 0) {
				// Stops at the first tag with code 0; otherwise badError holds the last failing
				// code. Errors [5, 0] succeed, while [5, 7] leave badError at 7.
				boolean isSuccess = false;
				int badError = 0;
				for (LicenseTag tag : response.getLicenses()) {
					if (tag.getError() != this.LICENSE_SUCCESS) {
						// ライセンス発行エラー
						badError = tag.getError();
						continue;
					}
					isSuccess = true;
					break;
				}
				if (!isSuccess) {
					// If createException yields null for that code, nothing is thrown here and
					// processing continues.
					LicenseServerException cause = serverCommunication.createException(badError);
					if (cause != null) {
						// 想定されるライセンス発行エラー
						throw cause;
					}
				}
			}
			Date issueDate = response.getIssueDate();

			// Example: local 10:00:05 and server 10:00:00 give a lag of 5000 ms; the allowable lag
			// is compared against the absolute difference, so a local clock running behind is
			// treated the same as one running ahead.
			long lag = this.currentDate.getTime() - issueDate.getTime();
			if (response.getAllowableTimeLag() < Math.abs(lag)) {
				// 時刻誤差超過
				throw new LicenseException(621,
						PropertiesUtil.getString("LI_LICSVR_UNALLOWABLE_TIMELAG"));
			}

			// 現在日付を新しいLicenseTagに設定
			for (LicenseTag tag : response.getLicenses()) {
				// Tag times become currentDate, which later feeds first and last issue dates in
				// chkLocalLicense and saveLicenses.
				tag.setTime(this.currentDate);
			}

			if(DeviceManager.isEnabledDeviceId()) {
				//LicenseTagにdeviceIdやaliasの追加
				for (LicenseTag tag : response.getLicenses()) {
					// deviceId and deviceAlias were read above only in device-id mode, where they
					// are copied onto each returned tag.
					tag.setDeviceId(deviceId);
					tag.setAlias(deviceAlias);
				}
			}

			// Besides the check, this fills updateEffectiveLicenses and newEffectiveLicenseTags
			// for saveLicenses.
			if (!this.chkLicenses(response.getLicenses())) {
				throw new LicenseException(619,
						PropertiesUtil.getString("LI_AUTH_ERROR_NOT_PURCHASE"));
			}
			return response;
		}catch(LicenseException e){
			throw e;
		}
	}

	/**
	 * 利用できるライセンスを確認する<br>
	 * 
	 * @param license Licenseオブジェクト
	 * @return true 利用できる false 利用できない
	 */
	public boolean necessaryToIssue(License license) {
		// A license without a policy returns false before lastAvailability is touched, so that
		// field keeps its previous value.
		Policy policy = license.getPolicy();
		if (policy == null) {
			return false;
		}

		Licensibility availabitiy = license.getLicensibility();
		this.lastAvailability = availabitiy.isAvailable();

		if (this.lastAvailability != Licensibility.AVAILABILITY.AVAILABLE) {
			return false;
		}

		// If the same license id is already cached for this content id, the cached object stays
		// and the argument is not stored; a different license id is replaced by the argument.
		if (this.licenses.containsKey(license.getContentId())) {
			if (this.licenses.get(license.getContentId()).getLicenseId()
			        .equals(license.getLicenseId())) {
				return true;
			}
			this.licenses.remove(license.getContentId());
		}

		this.licenses.put(license.getContentId(), license);

		return true;
	}

	/**
	 * 利用できるライセンスがある場合<br>
	 * コンテントIDとライセンスのMapを生成する。
	 * ただしライセンスが変わるのはnecessaryToIssueなので
	 * 変更があるケースとしては同じコンテントIDで
	 * ライセンスIDが違うデータが存在する場合削除し新たにセットしなおす。
	 *
	 * @return 利用できるライセンスが1つ以上の場合 true 無い場合 false
	 */
	public boolean necessaryToIssue() {
		// Returns on the first cached license that is available, so later entries are not checked.
		for(License l: this.licenses.values()){
			if(this.necessaryToIssue(l)){
				return true;
			}
		}
		return false;
	}

	/**
	 *
	 * @param license コンテントIDとライセンスID、サービスIdのみが所持されたライセンス
	 * @return ボディまでLicenseの構築がされたライセンス
	 * @throws LicenseException
	 */
	public License openLicense(License license) throws LicenseException {
		// In device-id mode the device id is bound onto the given license before a new License
		// built from it becomes the file's data source.
		if(DeviceManager.isEnabledDeviceId()) {
			serviceContext.deviceManager.bindDeviceIdAsPossible(license);
		}

		CypherFile keyHashFile = new CypherFile(CypherFileType.LICENSE_FILE);
		keyHashFile.setDataSource(new License(license));
		// A missing file, a failed read or an unknown policy all yield null, which callers treat
		// as no local license.
		if (keyHashFile.isExist()) {
			if(!keyHashFile.readFile()) {
				return null;
			}
			// The returned license is the object held by the CypherFile after reading, with its
			// policy attached.
			License fromFileLicense = (License) keyHashFile.getDataSource();

			//ポリシーが取得できない場合
			Policy policy = this.serviceContext.policyManager.getPolicy(fromFileLicense.getPolicyId());
			if(policy == null){
				return null;
			}
			fromFileLicense.setPolicy(policy);
			return fromFileLicense;
		}
		return null;
	}

	/**
	 * Licenseの保存をする<br>
	 * 
	 * @param license License実態
	 * @return true正しく保存  false保存失敗
	 */
	private boolean saveLicense(License license) throws LicenseException {
		// 回数制限を使い切った場合は終了状態にする
		if (license.getPolicy().getPolicyFlag().isAccessLimit() && license.getCreaditsLeft() <= 0) {
			// Status 0 makes useLicense refuse the license; this requires the license to carry a
			// policy.
			license.setStatus(0);
		}

		CypherFile keyHashFile = new CypherFile(CypherFileType.LICENSE_FILE);
		keyHashFile.setNewFile();
		keyHashFile.setDataSource(license);
		return keyHashFile.saveFile();
	}

	/**
	 * 利用の開始<br>
	 * 
	 * @param license ライセンス
	 */
	@Override
	public void licenseUseStart(License license) {
		if(license == null) {
			return;
		}
		// A snapshot taken before use, keyed by content id, which cancelLicense writes back.
		License backupLic = new License(license);
		this.backupLicense.put(backupLic.getContentId(), backupLic);

		license.use();
		this.usingLicense.put(license.getContentId(), license);
		license.end();

		// Write failures are only logged; the license stays in usingLicense either way.
		try{
			if (!this.saveLicense(license)) {
				Logger2.log("LicenseManager", "[licenseUseStart] License write error(start)");
			}
		}catch (LicenseException e){
			Logger2.log("LicenseManager",""+e.getErrorCode());
		}
	}

	@Override
	public void licenseNoUse() {
	}

	/**
	 * Missing content or a status other than 1 throws 1242. A license already in use returns true
	 * without a dialog, and an unresolvable policy returns false rather than throwing.
	 */
	public boolean useLicense(String contentId, CallUseLicenseIF callUse, Activity act) throws LicenseException {
		boolean result = false;

		// ライセンスが存在しない場合はエラーとする
		if (!this.licenses.containsKey(contentId)) {
			LicenseException e = new LicenseException();
			e.setErrorCode(1242);
			throw e;
		}

		License license = this.licenses.get(contentId);
		if (license.getStatus() != 1) {
			throw new LicenseException(1242, PropertiesUtil.getString("LI_AUTH_ERROR_NOT_EFFECTIVE"));
		}
		// 既にライセンス利用中
		if (this.usingLicense.containsKey(contentId)) {
			return true;
		}

		if (license.getPolicy() == null) {
			Policy policy = this.serviceContext.policyManager.getPolicy(license.getPolicyId());
			if (policy == null){
				return false;
			}

			license.setPolicy(policy);
		}

		// On refusal the license is put in the unavailable state, and lastAvailability picks the
		// code; for example L_PASSED_END_CONTRACT_DATE throws 1241 and L_OVER_USER_LIMIT throws
		// 614.
		if (!this.necessaryToIssue(license)) { // 利用不可
			Licensibility availabitiy = license.getLicensibility();
			InavailableState state = new InavailableState();
			availabitiy.setState(state);

			LicenseException exception;
			switch(this.lastAvailability){
			// ↓状態関連エラー
				case INVALID_STATUS: // ライセンス状態が無効
					exception = new LicenseException(1242, PropertiesUtil.getString("LI_FILE_LICENSE_NOT_ACTIVE"));
					break;
				case UNMUCH_LOGON_USER: // 許可ユーザーと異なるユーザーでログオンされている。
					exception = new LicenseException(1244, PropertiesUtil.getString("LI_FILE_LICENSE_NOT_LICENSED_USER"));
					break;
				case P_BEFORE_ISSUE_DATE: // ライセンス発行年月日以前
					exception = new LicenseException(1240, PropertiesUtil.getString("LI_FILE_LICENSE_NOT_EFFECTIVE"));
					break;
				case P_BEFORE_LAST_START_DATE: // 最終利用開始年月日以前
					exception = new LicenseException(1243, PropertiesUtil.getString("LI_FILE_LICENSE_BAD_CURRENT_TIME"));
					break;
				case P_BEFORE_LAST_END_DATE: // 最終利用終了年月日以前
					exception = new LicenseException(1243, PropertiesUtil.getString("LI_FILE_LICENSE_BAD_CURRENT_TIME"));
					break;
				case L_BEFORE_START_DATE: // 契約開始年月日前
					exception = new LicenseException(1243, PropertiesUtil.getString("LI_FILE_LICENSE_BAD_CURRENT_TIME"));
					break;
				case L_PASSED_END_CONTRACT_DATE: // 契約終了年月日を過ぎている
					exception = new LicenseException(1241, PropertiesUtil.getString("LI_FILE_LICENSE_EXPIRED"));
					break;
				case L_OVER_USER_LIMIT: // 発行許諾ユーザ数を超えた
					exception = new LicenseException(614, PropertiesUtil.getString("LI_LICSVR_MAX_PC"));
					break;
				case L_OVER_ACCES_LIMIT: // 発行許諾回数を超えた
					exception = new LicenseException(1239, PropertiesUtil.getString("LI_FILE_LICENSE_NO_CREDITS"));
					break;
				case CORRUPTED_FILE: // ライセンスファイルが壊れている
					exception = new LicenseException(1231, PropertiesUtil.getString("LI_FILE_LICENSE_BROKEN"));
					break;
				default: // エラー
					exception = new LicenseException(200, PropertiesUtil.getString("LI_INTERNAL_ERROR"));
			}
			throw exception;
		}

		// Without dialogs, use starts at once and callUse is notified on the calling thread.
		if (!UserInfoManager.getInstance().isUseDialog()) { //ダイアログ無しの場合
			this.licenseUseStart(license);
			callUse.licenseUseStart();
			result = true;
		}else { //ダイアログ有りの場合

			boolean calledLooperPrepare = false;

			// A dialog needs a Looper, so a non-UI thread without one prepares it here;
			// Looper.loop below then blocks this thread until that loop is quit.
			if (!Thread.currentThread().equals(act.getMainLooper().getThread())) {
				if (Looper.myLooper() == null) {
					Logger2.log("LicenseManager","[LicenseUseConfirmDialog] No UI Thread!! Call Looper.prepare()");
					Looper.prepare();
					calledLooperPrepare = true;
				}
			}

			this.confirmDialog = new LicenseUseConfirmDialog(this, callUse);

			CapsuleFooterFlag capsule = this.serviceContext.getCapsuleFooterFlag(contentId);
			this.confirmDialog.setProperty(license,capsule.isDisplayAvailablePeriodWhenBeginUse(),capsule.isDisplayAvailableTimesWhenBeginUse(),capsule.isDisplayInquiryWhenBeginUse());

			this.confirmDialog.showUseConfirmDialog(act);

			if (calledLooperPrepare) {
				Logger2.log("LicenseManager","[LicenseUseConfirmDialog] Call Looper.loop()");
				Looper.loop();
			}

			// True here means the dialog was shown, not that use has begun; the dialog callbacks
			// decide that.
			result = true;
		}
		return result;
	}

	/**
	 * 利用中ライセンス保存Mapから該当するライセンスを抽出・削除しライセンス終了処理を行う
	 * @param capkey
	 * @return true 終了成功 false 終了失敗
	 */
	public boolean endLicense(String capkey){
		// capkey is the content id used in usingLicense. Returns false if the license is not in
		// use, if end() fails, or if the save returns false, which leaves it in usingLicense; a
		// LicenseException from the save is logged and still counts as success.
		if (!this.usingLicense.containsKey(capkey)) {
			return false;
		}

		License license = this.usingLicense.get(capkey);
		if (!license.end()) {
			return false;
		}
		Licensibility availabitiy = license.getLicensibility();
		UnusedState state = new UnusedState();
		availabitiy.setState(state);

		try{
			if (!this.saveLicense(license)) {
				Logger2.log("LicenseManager","[endLicense] License write error(end)");
				return false;
			}
		}catch (LicenseException e){
			Logger2.log("LicenseManager","" + e.getErrorCode());
		}
		// 利用中ライセンス削除
		this.usingLicense.remove(capkey);
		// The ended license replaces whatever licenses held under the same key.
		this.licenses.put(capkey, license);
		return true;
	}

	/**
	 * Does nothing unless the license is in use and cancel() succeeds. It then rewrites the file
	 * from the backup taken in licenseUseStart, while the licenses map keeps its current object.
	 */
	public void cancelLicense(String capkey) {
		if (!this.usingLicense.containsKey(capkey)) {
			return;
		}

		License license = this.usingLicense.get(capkey);

		if (license.cancel()) {
			Licensibility availabitiy = license.getLicensibility();
			UnusedState state = new UnusedState();
			availabitiy.setState(state);

			// 利用中ライセンス削除し、バックアップを保存し直す
			this.usingLicense.remove(capkey);
			License backupLic = this.backupLicense.get(capkey);

			try{
				if (!this.saveLicense(backupLic)) {
					Logger2.log("LicenseManager","[cancelLicense] Lisence write (cansel)");
				}
			}catch (LicenseException e){
				Logger2.log("LicenseManager",""+e.getErrorCode());
			}
		}
	}

	/**
	 * Must be called before any method that reads serviceContext.
	 */
	public void setServiceContext(ServiceContext serviceContext) {
		this.serviceContext = serviceContext;
	}

	/**
	 * Requires an activity, an issue dialog prepared by execLicenseConfirm that wants display, and
	 * dialogs enabled for the user. Attaching the activity is this method's only direct step on
	 * the dialog, using the same Looper handling as useLicense.
	 */
	public void showIssueDialog(Activity act){

		if(act == null){
			return;
		}

		if (this.issueDialog!= null &&
			this.issueDialog.isShowDialog() &&
			UserInfoManager.getInstance().isUseDialog()) {

			boolean calledLooperPrepare = false;

			if (!Thread.currentThread().equals(act.getMainLooper().getThread())) {
				if (Looper.myLooper() == null) {
					Logger2.log(" LicenseManager","[showIssueDialog]  No UI Thread!! Call Looper.prepare()");
					Looper.prepare();
					calledLooperPrepare = true;
				}
			}

			this.issueDialog.setParentAct(act);

			if (calledLooperPrepare) {
				Logger2.log("LicenseManager", "[showIssueDialog] Call Looper.loop()");
				Looper.loop();
			}
		}
	}

	/**
	 * Re-keys the given licenses by content id; when two share a content id, the one iterated last
	 * wins.
	 */
	public void setLicensesFromLicenseIdKeyMap(Map<String, License> filterLicenses){
		for(License l : filterLicenses.values()){
			this.licenses.put(l.getContentId(), l);
		}
	}

}
