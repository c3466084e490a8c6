/*
 * Owns one native capsule handle in capsulePtr and drives its load. openCapsule creates the
 * capsule, or uses one taken from a package, then loads the footer, reads flags, service info and
 * the upper-cased service id, and checks that id with AccessCode. prepareContent builds a
 * LicenseManager and, unless the footer is offline only, loads file info and runs range checks.
 * load then either acquires a license online, ending in openContent, or authenticates offline
 * through loadOffline. Every outcome goes to the optional handler, and failures free the capsule
 * through releaseUnlessKept unless keepOpen is set.
 */
package jp.co.ralbedor.android.vallerex.capsule.cap;

import flags.AuthSettings;
import flags.FileInfoFlags;

import app.license.alert.AuthCallback;
import app.license.alert.AuthValidator;
import app.license.alert.LicenseCallback;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.co.ralbedor.android.vallerex.AccessCode;
import jp.co.ralbedor.android.vallerex.ValleRexError;
import jp.co.ralbedor.android.vallerex.ValleRexHandlerIF;
import jp.co.ralbedor.android.vallerex.ValleRexLicenseInfo;
import jp.co.ralbedor.android.vallerex.ValleRexManager;
import jp.co.ralbedor.android.vallerex.FileHandle;
import jp.co.ralbedor.android.vallerex.capsule.CapsuleInfoForAuth;
import jp.co.ralbedor.android.vallerex.capsule.CapsuleServiceInfo;
import jp.co.ralbedor.android.vallerex.capsule.ContentFacade;
import jp.co.ralbedor.android.vallerex.capsule.reader.ContentReader;
import jp.co.ralbedor.android.vallerex.capsule.util.CapsuleErrorCode;
import jp.co.ralbedor.android.vallerex.license.licenseFolder.FileManager;
import jp.co.ralbedor.android.vallerex.license.model.License;
import jp.co.ralbedor.android.vallerex.monitor.MonitorData;
import jp.co.ralbedor.android.vallerex.monitor.MonitorManager;

import helper.CapsuleHelper;
import jp.co.ralbedor.android.vallerex.license.LicenseException;
import license.LicenseManager;
import log.Logger2;

/**
 * カプセルのnative呼び出しと、ContentReader取得までの処理手続きを提供する。
 * オブジェクト消滅時にカプセルのリソースが解放されるので、Reader利用時には管理に注意すること。
 */
public class CapsuleContent implements ContentReader.ReaderCheckCallback {

	/** コンテンツ名 */
	private native String getContentName(long ptr);
	/** コンテンツID */
	private native long getContentId(long ptr);
	/** コンテンツのデータタイプ情報 */
	private native String getDataType(long ptr);
	private native long createCapsule(FileHandle fileHandle);
	private native long getCapsulePtrFromPkg(long ptr);
	private native void unloadCapsule(long ptr);
	private native String getServiceId(long ptr);
	private native int[] getPolicyArray(long ptr);
	private native int getLicenseSeparatorLength(long ptr);
	private native int getLicenseLength(long ptr);
	private native long getCommodityId(long ptr);
	private native int getFileInfoFlag(long ptr);
	private native int getFooterFlag(long ptr);
	private native CapsuleServiceInfo getServiceInfo(long ptr);
	private native int loadFileInfo(long ptr, byte[] serverLicense);
	private native int loadFooter(long ptr);
	private native int loadContent(long ptr, byte[] serverLicense, MonitorData monitorData);
	private native int loadOffline(long ptr, byte[] data, MonitorData monitorData);
	private native void unloadContentReader(long contentPtr);
	private native long getContentReader(long ptr, int cacheSize, CapsuleErrorCode error);

	/// コンテンツIDを文字列にしたもの
	String contentIdText;
	/// サービス情報
	CapsuleServiceInfo serviceInfo;

	/// サービスID
	String serviceId;
	/// リーダー状態フラグ
	boolean readerCreated;
	/// unload 抑止フラグ
	boolean keepOpen;
	/// カプセルファイルのハンドル
	FileHandle fileHandle;
	// 読み取りリーダー
	ContentReader reader;
	// ライセンス管理
	LicenseManager licenseManager;
	/// 認証等のUI操作に利用するアクティビティ
	private Activity activity;
	// 結果通知ハンドラ
	ValleRexHandlerIF handler;
	// パッケージから生成された場合は true
	boolean fromPackage;
	/**
	 * Native capsule handle; 0 means none is open, and the accessors check this first. It is set
	 * by createCapsule or getCapsulePtrFromPkg and reset to 0 by release.
	 */
	long capsulePtr;

	// フッターのフラグ
	AuthSettings footerFlags;
	// ファイル情報のフラグ
	FileInfoFlags fileInfoFlags;

	/**
	 * コンストラクタ1
	 * @param fileHandle コンテンツ(Capsule)ファイルのハンドル
	 */
	public CapsuleContent(FileHandle fileHandle) {
		this.fileHandle = fileHandle;
	}

	/**
	 * オフライン認証でのデータ読み込み。
	 * 10032 以外の結果はハンドラへ通知する。
	 *
	 * @param password 入力されたパスワード
	 * @return 読み込み結果
	 */
	private int loadOfflineData(String password) {
		// A result of 10032 is not reported and not sent to the handler, but it is returned and
		// still triggers release. A result of 0 with a monitor error set is reported, yet the
		// handler gets code 0. Any other nonzero value is reported, releases the capsule unless
		// kept, and reaches the handler.
		MonitorData monitorData = new MonitorData();
		int result = loadOffline(capsulePtr, password.getBytes(), monitorData);

		if (result != 10032 && (result != 0 || monitorData.isErrorCodeSet())) {
			monitorData.setCapsualizedFileServiceId(serviceId);
			MonitorManager.report(result, monitorData);
		}

		if (result != 0) {
			releaseUnlessKept();
		}

		if (result != 10032) {
			if (handler != null) {
				handler.handle(new ValleRexError(result, CapsuleHelper
						.getErrorMessage(result)), null);
			}
		}
		return result;
	}

	private static boolean isAccessCodeValid(String serviceId) {
		if (!AccessCode.getInstance().isServiceIdUsable(serviceId)) {
			return false;
		}
		return true;
	}

	/**
	 * サービス情報を設定する。
	 * @param serviceInfo サービス情報
	 */
	public void setServiceInfo(CapsuleServiceInfo serviceInfo) {
		this.serviceInfo = serviceInfo;
	}

	/**
	 * 指定位置のポリシーIDを返す。
	 * @param page ポリシーの位置
	 * @return ポリシーID。カプセル未読み込み時、範囲外の場合はnull
	 */
	public String getPolicyIdAt(int page) {
		// The index selects from the policy list. For policies [5, 7], 0 gives "5", 1 gives "7",
		// and 2 or -1 gives null.
		if (capsulePtr == 0) {
			return null;
		}
		ArrayList<String> policyIds = getPolicyIds();

		if (page < 0 || page >= policyIds.size()) {
			return null;
		}

		return getPolicyIds().get(page);
	}

	public void releaseLicenseStore() {
		if (licenseManager != null) {
			licenseManager.release();
		}
	}

	/** パッケージのカプセルとして扱う<br>
	 * @param ptr パッケージのnativeポインタ
	 */
	public CapsuleContent(long ptr) {
		// No file handle is kept, so openCapsule skips createCapsule and uses this pointer.
		// release later drops the pointer without unloading it.
		this.fromPackage = true;
		this.capsulePtr = getCapsulePtrFromPkg(ptr);
	}

	/**
	 * 認証等のUI操作に利用するアクティビティをセット
	 *
	 * @param activity 認証等のアクションに付帯するアクティビティ
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 処理結果を通知するハンドラをセット
	 *
	 * @param handler ハンドラオブジェクト
	 */
	public void setHandler(ValleRexHandlerIF handler) {
		this.handler = handler;
	}

	/**
	 * ライセンス認証処理
	 *
	 * @param serviceId サービスID（現在利用していない）
	 */
	private void acquireLicense(final String serviceId) {
		// If a license for the content id and its policy ids is already stored, content opens at
		// once with issued false. Otherwise LicenseManager requests one using the activity, and
		// only onSuccess opens content, with issued true.
		final ArrayList<String> policyIds;

		try {
			policyIds = getPolicyIds();

			// ライセンスを保持している場合はそのままコンテンツを読み込む
			if (licenseManager.hasLicense(contentIdText, policyIds)) {
				openContent(false);

				return;
			}

			licenseManager.requestLicense(contentIdText, policyIds, new AuthCallback() {
				@Override
				public void onSuccess() {
					openContent(true);
				}

				@Override
				public void onError(int i, String s) {
					releaseUnlessKept();
					if (handler != null) {
						handler.handle(new ValleRexError(i, s), null);
					}
				}

				@Override
				public void onCancel() {
					releaseUnlessKept();
					if (handler != null) {
						handler.handle(new ValleRexError(10031,
								CapsuleHelper.getErrorMessage(10031)), null);
					}
				}
			}, activity);
		} catch (LicenseException e) {
			releaseUnlessKept();
			// 例外処理
			if (handler != null) {
				handler.handle(new ValleRexError(e.getErrorCode(), e.getMessage()), null);
			}
		}
	}

	/**
	 * コンテンツロード。<br>
	 * カプセルを読み込み、認証処理を経てコンテンツを読み込む。
	 */
	public void load() {
		// 1. カプセルファイルの読み込み
		if (!openCapsule()) {
			return;
		}

		// 2. 読み込みに必要な項目ロード
		if (!prepareContent()) {
			return;
		}

		if (footerFlags.isOfflineOnly()) { // オフライン認証のみ運用の場合
			acquireOfflineLicense(serviceId);
		} else {
			acquireLicense(serviceId);
		}
	}

	// 空データでのオフライン読み込み
	private void loadOfflineEmpty() {
		// Unlike loadOfflineData, there is no 10032 case here: the handler is always called, with
		// code 0 on success, and no password bytes are sent.
		MonitorData monitorData = new MonitorData();
		int result = loadOffline(capsulePtr, "".getBytes(), monitorData);

		if (result != 0 || monitorData.isErrorCodeSet()) {
			monitorData.setCapsualizedFileServiceId(serviceId);
			MonitorManager.report(result, monitorData);
		}

		if (result != 0) {
			releaseUnlessKept();
		}

		if (handler != null) {
			handler.handle(new ValleRexError(result, CapsuleHelper
					.getErrorMessage(result)), null);
		}
	}

	/**
	 * unload抑止フラグをセット。<br>
	 */
	public void setKeepOpen(boolean keepOpen) {
		this.keepOpen = keepOpen;
	}

	/**
	 * オフラインでの認証(フッター設定値に依存)。<br>
	 *
	 * @param serviceId サービスID（現在利用していない）
	 */
	private void acquireOfflineLicense(final String serviceId) {
		// Both password modes prompt through LicenseManager and check each entry with
		// loadOfflineData; the no-password mode loads at once. If none of the three flags is set,
		// neither branch runs and the handler is not called.
		if (footerFlags.isOfflinePasswordAuth() || footerFlags.isOfflineUserPasswordAuth()) {
			// パスワードを入力させて認証する
			licenseManager.requestOfflineAuth(contentIdText, new AuthValidator() {
				@Override
				public int getStatusCode() {
					return 0;
				}

				@Override
				public int checkPassword(String password) {
					return loadOfflineData(password);
				}

				@Override
				public void onCancelled() {
					releaseUnlessKept();

					if (handler != null) {
						handler.handle(new ValleRexError(10031,
								CapsuleHelper.getErrorMessage(10031)), null);
					}
				}
			}
			, activity);
		} else if (footerFlags.isOfflineNoPasswordAuth()) {
			loadOfflineEmpty();
		}
	}

	// コンテンツ（カプセル）読み込み
	private void openContent(boolean issued) {
		// Fetches stored license data for the content id and policy ids and hands it to
		// loadContent. A result of 0 is not final: fetchLicense must still supply a License, whose
		// dates and remaining counts become the ValleRexLicenseInfo sent with code 0, with issued
		// passed as withIssue.
		try {
			String contentId = String.valueOf(getContentId(capsulePtr));
			ArrayList<String> policyIds = getPolicyIds();

			// ライセンス取得
			byte[] license = licenseManager.getLicenseData(contentId, policyIds);
			MonitorData monitorData = new MonitorData();

			// カプセル読み込み
			int result = loadContent(capsulePtr, license, monitorData);

			if (result != 0 || monitorData.isErrorCodeSet()) {
				monitorData.setCapsualizedFileServiceId(serviceId);
				// fileHandle is null for a capsule taken from a package, so no URL is recorded in
				// that case.
				if (fileHandle != null) {
					monitorData.setFileUrl(fileHandle.getPath());
				}
				MonitorManager.report(result,
						monitorData);
			}

			if (result == 0) {
				// ライセンス情報を取得する
				licenseManager.fetchLicense(contentId, new LicenseCallback() {
					@Override
					public void onLicense(License license) {
						// success
						if (handler != null) {
							handler.handle(new ValleRexError(0, null), new ValleRexLicenseInfo
									.Builder()
									.setEndDate(new Date(license
											.getEndContractDate()))
									.setStartDate(new Date(license
											.getStartDate()))
									.setRemainingPc(license
											.getLicensiblePC())
									.setRemainingIssue(license
											.getLicensibleIssue())
									.setWithIssue(issued)
									.build());
						}
					}

					@Override
					public void onNoLicense() {
						releaseUnlessKept();
						if (handler != null) {
							handler.handle(new ValleRexError(10031, CapsuleHelper.getErrorMessage(10031)), null);
						}
					}
				}, activity);
			} else {
				// エラー
				releaseUnlessKept();
				if (handler != null) {
					handler.handle(new ValleRexError(result, CapsuleHelper.getErrorMessage(result)), null);
				}
			}
		} catch (LicenseException e) {
			releaseUnlessKept();
			// 例外処理
			if (handler != null) {
				handler.handle(new ValleRexError(e.getErrorCode(), e.getMessage()), null);
			}
		}
	}

	// 端末チェック
	private int checkAccessCodes() {
		// Returns the first failing check: 557 from the content id range, 558 from the commodity
		// id range, 559 from the auth type, else 0. The two range checks run only when a
		// license-id, user-id or user-password auth flag is set; the auth-type check always runs.
		String serviceId = getUpperServiceId();

		if (footerFlags.hasLicenseIdAuth() || footerFlags
				.hasUserIdAuth() || footerFlags.hasUserIdPasswordAuth()) {
			if (!AccessCode.getInstance().isContentIdInRange(serviceId,
					getContentId(capsulePtr))) {
				// カプセル内のコンテンツID
				return 557;
			}

			if (!AccessCode.getInstance().isCommodityIdInRange(serviceId,
					getCommodityId(capsulePtr))) {
				// 商品ID
				return 558;
			}
		}

		if (!AccessCode.getInstance().isAuthTypeAllowed(serviceId,
				footerFlags.getAuthType())) {
			return 559;
		}

		return 0;
	}

	@Override
	public boolean isEnabled(int index) {
		if (readerCreated)
			return true;
		else {
			return false;
		}
	}

	// カプセル内のポリシーID一覧
	private ArrayList<String> getPolicyIds() {
		// A null native array gives an empty list, so getPolicyIdAt returns null for any index.
		// Each int becomes its decimal string, so [12, 3] gives ["12", "3"].
		ArrayList<String> policyIds = new ArrayList<>();
		int[] policyArray = getPolicyArray(capsulePtr);
		if (policyArray != null) {
			for (int policyId : policyArray) {
				policyIds.add(String.valueOf(policyId));
			}
		}
		return policyIds;
	}

	// 大文字化したサービスID
	private String getUpperServiceId() {
		return getServiceId(capsulePtr).toUpperCase(Locale.ENGLISH);
	}

	/**
	 * When serviceInfo is unset, it takes the capsule's service info; when it is already set, it
	 * is updated in place. A null native result leaves serviceInfo unchanged, possibly still null.
	 */
	private void updateServiceInfo() {
		// カプセルが利用できる場合にサービス情報を取得
		if (capsulePtr != 0) {
			CapsuleServiceInfo info = getServiceInfo(capsulePtr);
			if (info != null) {
				if (serviceInfo == null) {
					// アプリケーション側では未設定の場合は取得した情報をセット
					serviceInfo = info;
				} else {
					// アプリケーション側でのセット済みの値を更新
					serviceInfo.updateWith(info);
				}
			}
		}
	}

	private boolean openCapsule() {
		// release runs first so that a capsule opened by an earlier call on this object is
		// unloaded before its pointer is overwritten. load, getCapsuleInfoForAuth,
		// fetchServiceInfo and removeLicense all pass through here.
		if (!fromPackage && fileHandle.isValid()) {
			// パッケージではないので、ファイルからカプセルを作成
			release();
			capsulePtr = createCapsule(fileHandle);
		}

		// カプセルが存在しない場合
		if (capsulePtr == 0) {
			if (handler != null) {
				handler.handle(new
								ValleRexError(10001, CapsuleHelper
								.getErrorMessage(10001)),
						null);
			}

			return false;
		}

		// The footer must be loaded before the footer flags, service info and service id below are
		// read. A nonzero load result goes to the handler unchanged.
		int result = loadFooter(capsulePtr);
		if (result != 0) {
			releaseUnlessKept();
			if (handler != null) {
				handler.handle(new ValleRexError(result, CapsuleHelper
						.getErrorMessage(result)), null);
			}
			return false;
		}

		// フッター値を取得
		footerFlags = new AuthSettings(getFooterFlag(capsulePtr));
		// サービス情報を取得
		updateServiceInfo();
		// サービスIDを取得
		serviceId = getUpperServiceId();

		if (!isAccessCodeValid(serviceId)) {
			releaseUnlessKept();
			if (handler != null) {
				handler.handle(new ValleRexError(556,
						CapsuleHelper.getErrorMessage(556)), null);
			}
			return false;
		}

		return true;
	}

	private boolean prepareContent() {
		// Relies on openCapsule having set serviceId, serviceInfo and footerFlags. Info string 4
		// reaches the LicenseManager constructor in every mode, but only the online path rejects a
		// null value, with 10062.
		licenseManager = new LicenseManager(serviceId, serviceInfo.getInfoStringWithId(4));

		// On the offline-only path, file info, fileInfoFlags and the access checks are skipped.
		// setContentInfo then receives fileInfoFlags as it was, which is null on a fresh object.
		if (!footerFlags.isOfflineOnly()) { // オフライン認証運用のみでない場合
			try {
				if (serviceInfo.getInfoStringWithId(4) == null) {
					releaseUnlessKept();
					if (handler != null) {
						handler.handle(new ValleRexError(10062,
								CapsuleHelper.getErrorMessage(10062)), null);
					}

					return false;
				}

				// ファイル情報読み込み
				byte[] license = licenseManager.getFileInfo();
				// fileInfoFlags is read only after this native load returns 0.
				int result = loadFileInfo(capsulePtr, license);
				if (result != 0) {
					releaseUnlessKept();
					if (handler != null) {
						handler.handle(new ValleRexError(result, CapsuleHelper
								.getErrorMessage(result)), null);
					}
					return false;
				}
			} catch (LicenseException e) {
				releaseUnlessKept();
				// 例外処理
				if (handler != null) {
					handler.handle(new ValleRexError(e.getErrorCode(), e.getMessage()), null);
				}
				return false;
			}

			fileInfoFlags = new FileInfoFlags(getFileInfoFlag(capsulePtr));

			int accessCodes = checkAccessCodes();
			if (accessCodes != 0) {
				releaseUnlessKept();
				if (handler != null) {
					handler.handle(new ValleRexError(accessCodes, CapsuleHelper
							.getErrorMessage(accessCodes)), null);
				}
				return false;
			}
		}

		// contentIdText is the id later used by acquireLicense, the offline prompt and
		// removeLicense. The content name is trimmed before it goes to the license manager.
		contentIdText = String.valueOf(getContentId(capsulePtr));
		String contentName = getContentName(capsulePtr);
		// 前後の空白を除去する
		if (contentName != null) {
			contentName = contentName.trim();
		}

		int rejectLicenseSctList = getLicenseSeparatorLength(capsulePtr);
		int rejectLicenseStore = getLicenseLength(capsulePtr);
		licenseManager.setContentInfo(contentIdText, serviceInfo, footerFlags,
				fileInfoFlags, rejectLicenseSctList, rejectLicenseStore, contentName);

		return true;
	}

	/**
	 * 認証に必要なカプセル情報を取得する。
	 *
	 * @return 認証情報。カプセルを開けない場合はnull
	 */
	public CapsuleInfoForAuth getCapsuleInfoForAuth() {
		// Opens the capsule without running prepareContent, so no file info or license data is
		// loaded. The builder takes service string 1, the footer flags, and the two lengths
		// straight from native calls.
		if (!openCapsule()) {
			return null;
		}

		return new CapsuleInfoForAuth.Builder().setServiceId(
				serviceId.toUpperCase(Locale.ENGLISH))
				.setServiceString(serviceInfo.getInfoStringWithId(1))
				.setAuthMode(footerFlags.hasLicenseIdAuth(), footerFlags
						.hasUserIdAuth(), footerFlags.hasUserIdPasswordAuth())
				.setAllowSaveUserId(footerFlags.allowSaveUserId())
				.setAllowSavePassword(footerFlags
						.allowSavePassword()).setAllowAutoAuth(footerFlags.allowAutoAuth())
				.setCheckAutoAuthAtFirst(footerFlags
						.checkAutoAuthAtFirst()).setIssueLicenseDisplayPeriod(footerFlags.issueLicenseDisplayPeriod())
				.setIssueLicenseDisplayTerminal(footerFlags.issueLicenseDisplayTerminal()).setIssueLicenseDisplayTimes(footerFlags
						.issueLicenseDisplayTimes()).setIssueLicenseDisplayAlways(footerFlags.issueLicenseDisplayAlways())
				.setBegingUseDisplayPeriod(footerFlags
						.begingUseDisplayPeriod()).setLicenseIdSeparatorSize(getLicenseSeparatorLength(capsulePtr))
				.setLicenseIdSize(getLicenseLength(capsulePtr))
				.build();
	}

	/**
	 * サービス情報を取得する。
	 *
	 * @return サービス情報。カプセルを開けない場合はnull
	 */
	public CapsuleServiceInfo fetchServiceInfo() {
		// Success is sent to the handler as code 0 before returning. The result is null when
		// neither the app nor the capsule supplied service info.
		if (!openCapsule()) {
			return null;
		}

		if (handler != null) {
			handler.handle(new ValleRexError(0, null), null);
		}

		return serviceInfo;
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			super.finalize();
		} finally {
			release();
		}
	}

	/**
	 * コンテンツIDを文字列で返す。
	 *
	 * @return コンテンツID。カプセル未読み込み時はnull
	 */
	public String getContentIdString() {
		if (capsulePtr == 0) {
			return null;
		}

		return String.valueOf(getContentId(capsulePtr));
	}

	/**
	 * コンテンツ名を返す。
	 */
	public String fetchContentName() {
		if (capsulePtr == 0) {
			return null;
		}

		return getContentName(capsulePtr);
	}

	/**
	 * ContentReader を生成する。生成済みの場合はそれを返す。
	 */
	public synchronized ContentReader openContentReader() {
		// Synchronized so concurrent callers share one reader, with the cache size taken from
		// getDRMMemorySize. On an error code the failure is logged and null is returned with
		// readerCreated still false, so the next call tries again.
		if (capsulePtr == 0) {
			return null;
		}

		if (readerCreated) {
			return reader;
		}

		CapsuleErrorCode errCode = new CapsuleErrorCode();
		long readerPtr = getContentReader(capsulePtr, ValleRexManager.getDRMMemorySize(), errCode);
		if (errCode.getCode() != 0) {
			Logger2.error(getClass().getSimpleName(), String.format("getContentReader return ERROR!!!! [%d]", errCode.getCode()));

			return null;
		}

		reader = new ContentReader(readerPtr,
				1, this);
		readerCreated = true;

		return reader;
	}

	/**
	 * コンテンツのデータタイプを返す。
	 */
	public ContentFacade.DataType resolveDataType() {
		if (capsulePtr == 0) {
			return null;
		}

		return CapsuleHelper.toDataType(getDataType(capsulePtr));
	}

	/** ライセンス削除
	 */
	public boolean removeLicense() {
		// Needs prepareContent for serviceId and contentIdText. On the online path, a file-info or
		// access-check failure stops the deletion and is reported to the handler.
		if (!openCapsule()) {
			return false;
		}

		if (!prepareContent()) {
			return false;
		}

		return FileManager.getInstance().deleteContent(serviceId, contentIdText);
	}

	/**
	 * A second call returns at once because capsulePtr is zeroed. The license manager is released
	 * but its reference is kept, and readerCreated is cleared so isEnabled turns false.
	 */
	public void release() {
		if (capsulePtr == 0) {
			return;
		}
		if (licenseManager != null) {
			licenseManager.release();
		}

		// パッケージ由来のカプセルはここでは解放しない
		if (!fromPackage) {
			unloadCapsule(capsulePtr);
		}
		capsulePtr = 0;
		readerCreated = false;
	}

	/**
	 * The flag is cleared before the native unload. The old reader field is left in place, but the
	 * next openContentReader builds a new reader.
	 */
	public void closeContentReader() {
		if (capsulePtr == 0) {
			return;
		}

		readerCreated = false;
		unloadContentReader(capsulePtr);
	}

	/**
	 * Called on every failure path. With keepOpen true, the pointer and license manager remain, so
	 * content id, name and type can still be read after a failed load.
	 */
	public void releaseUnlessKept() {
		if (!keepOpen) {
			release();
		}
	}
}
