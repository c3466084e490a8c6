/*
 * Wires six licence managers to one shared ServiceContext in the constructor, then answers the
 * capsule classes and licence dialogs through them. Licence checks and key requests open the
 * service file first, fetching it from the server when none is stored, and prepare the content
 * before asking contentMgr for a licence. authenticate builds one request, sends it either
 * directly or through a stored licence found for it, then saves policies, contents and the licence
 * and confirms the issue. requestLicense, requestOfflineAuth and authenticate read capsule data
 * that setContentInfo stores in the context for the same content id. The server URL is held by the
 * LicenseServerClient instance, which the constructor, setContentInfo and authenticate all write.
 */
package license;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.drm2.FeedResponse;
import app.license.ContentLicenseManager;
import app.license.ContentLicenseStore;
import app.license.DeviceManager;
import app.license.DeviceManagerProvider;
import app.license.PolicyCache;
import app.license.ServiceLicenseFile;
import app.license.alert.AuthCallback;
import app.license.alert.AuthLauncher;
import app.license.alert.AuthValidator;
import app.license.alert.LicenseCallback;
import app.license2.LicenseRequestParams;
import app.license2.LicenseServerClient;
import flags.AuthSettings;
import flags.FileInfoFlags;
import jp.co.ralbedor.android.vallerex.capsule.CapsuleServiceInfo;
import jp.co.ralbedor.android.vallerex.license.LicenseException;
import jp.co.ralbedor.android.vallerex.license.authenticate.ServiceContext;
import log.Logger2;
import vallerex.device.Messages;

/**
 * コンテンツの利用の制御に関する認証のファサード。<br>
 * ライセンスの有無の確認、認証とライセンス発行、オフライン認証、コンテンツ鍵とサービス鍵の取得、
 * ライセンスの使用と終了を、一つのサービスコンテキストにまとめたライセンス管理 (app.license) で行う。
 * Used by the capsule classes (CapsuleContent) and the licence dialogs (app.license.alert).
 */
public class LicenseManager {

	/**
	 * Public and non-final, but each manager was handed this object in the constructor, so
	 * assigning another context here would not reach them.
	 */
	public ServiceContext serviceContext;

	private final String serviceId;
	/**
	 * May be null; authenticate re-applies it before each request only when it is non-null, so a
	 * null keeps the URL that setContentInfo or another instance set.
	 */
	private final String url;

	private final ContentLicenseManager contentMgr;
	private final ContentLicenseStore contentIssueMgr;
	private final ServiceLicenseFile serviceMgr;
	private final app.license.LicenseManager licenseMgr;
	private final PolicyCache policyMgr;
	private final DeviceManager deviceMgr;

	/**
	 * @param serviceId サービスID
	 * @param url ライセンスサーバURL (カプセルのサービス情報 4)。null の場合は設定済みの URL を使う
	 */
	public LicenseManager(String serviceId, String url) {
		this.serviceId = serviceId;
		this.url = url;

		// マネージャ作成
		contentMgr = new ContentLicenseManager();
		contentIssueMgr = new ContentLicenseStore();
		serviceMgr = new ServiceLicenseFile();
		licenseMgr = new app.license.LicenseManager();
		policyMgr = new PolicyCache();
		deviceMgr = new DeviceManagerProvider(serviceId).create();

		// サービスコンテキスト作成 (every manager exists before the context copies them)
		serviceContext = new ServiceContext();
		serviceContext.setServiceId(serviceId);
		serviceContext.contentManager = contentMgr;
		serviceContext.contentIssueManager = contentIssueMgr;
		serviceContext.serviceManager = serviceMgr;
		serviceContext.licenseManager = licenseMgr;
		serviceContext.policyManager = policyMgr;
		serviceContext.deviceManager = deviceMgr;

		// 各マネージャにコンテキストセット
		contentMgr.setLicenseStore(serviceContext);
		contentIssueMgr.setLicenseStore(serviceContext);
		serviceMgr.setServiceSource(serviceContext);
		licenseMgr.setContext(serviceContext);
		// deviceMgr is the only manager not linked back to the context.
		policyMgr.setServiceSource(serviceContext);

		// サーバURLセット
		LicenseServerClient.getInstance().setServerUrl(url);
	}

	/**
	 * サービス情報ファイルを開く。無い場合はライセンスサーバから取得する。
	 */
	private boolean openService() throws LicenseException {
		// A service file is fetched only when none is stored; a fetched file is then read like a
		// stored one, and a false from either step gives false here.
		if (!serviceMgr.serviceFileExists()) {
			if (!serviceMgr.fetchService()) {
				return false;
			}
		}
		if (!serviceMgr.readServiceFile()) {
			Logger2.log("LicenseManager", "Service File Not Found. ID : " + serviceId);
			return false;
		}
		return true;
	}

	/**
	 * 該当コンテンツIDの利用できるライセンスの有無を返す。
	 * 見つかったライセンスはライセンス管理に渡される。
	 *
	 * @param contentId コンテンツID
	 * @param policyIds 利用ポリシーID
	 * @return ライセンスの有無
	 */
	public boolean hasLicense(String contentId, ArrayList<String> policyIds) throws LicenseException {
		// A missing service or content file returns false, the same answer as having no usable
		// licence.
		if (!openService()) {
			return false;
		}
		// コンテンツ存在チェック
		if (!contentMgr.prepareContent(contentId)) {
			Logger2.log("LicenseManager", "Content File Not Found. ID : " + contentId);
			return false;
		}
		return contentMgr.acquireLicense(contentId, policyIds, false);
	}

	/**
	 * 認証 (自動認証、保存された認証情報、認証ダイアログ) を行い、結果を callback に通知する。
	 */
	public void requestLicense(String contentId, ArrayList<String> policyIds, AuthCallback callback, Activity activity) {
		// Both values come from what setContentInfo stored for this content id; the outcome
		// reaches callback later instead of being returned.
		CapsuleServiceInfo servInfo = serviceContext.getCapsuleServiceInfo(contentId);
		AuthSettings flag = serviceContext.getCapsuleFooterFlag(contentId);

		AuthLauncher.authenticate(servInfo, flag, contentId, policyIds, callback, this, activity,
				serviceContext.getContentName(contentId), serviceId);
	}

	/**
	 * オフライン認証 (パスワード) を行う。
	 */
	public void requestOfflineAuth(String contentId, AuthValidator validator, Activity activity) {
		CapsuleServiceInfo servInfo = serviceContext.getCapsuleServiceInfo(contentId);
		AuthSettings flag = serviceContext.getCapsuleFooterFlag(contentId);

		AuthLauncher.authenticateOrShowDialog(servInfo, flag, validator, activity);
	}

	/**
	 * コンテンツ鍵を取得する。
	 *
	 * @return コンテンツ鍵。コンテンツが保存されていないか、利用できるライセンスが無い場合は null
	 */
	public byte[] getLicenseData(String contentId, ArrayList<String> policyIds) throws LicenseException {
		// Unlike hasLicense and getFileInfo, this does not open the service file first.
		if (!contentMgr.prepareContent(contentId)) {
			return null;
		}
		if (!contentMgr.acquireLicense(contentId, policyIds, false)) {
			return null;
		}
		// The key is read from the licence that acquireLicense just took, so these two calls must
		// stay in this order.
		return contentMgr.getDecodedContentKey();
	}

	/**
	 * ライセンスを使用する (利用確認のうえ、結果を callback に通知する)。
	 */
	public void fetchLicense(String contentId, LicenseCallback callback, Activity activity) throws LicenseException {
		licenseMgr.useLicense(contentId, callback, activity);
	}

	/**
	 * サービス鍵を取得する。
	 *
	 * @return サービス鍵。サービス情報を取得できない場合は null
	 */
	public byte[] getFileInfo() throws LicenseException {
		if (!openService()) {
			return null;
		}
		// Only reached after openService succeeded, so the key comes from the service file that
		// was just read.
		return serviceMgr.getServiceKey2();
	}

	/**
	 * コンテンツのカプセル情報をセットする。ライセンスサーバの URL が未設定の場合は
	 * サービス情報 4 を使う。
	 */
	public void setContentInfo(String contentId, CapsuleServiceInfo servInfo, AuthSettings footerFlag,
			FileInfoFlags fileInfoFlag, int licenseIdSepIndex, int licenseIdLength, String contentName) {
		serviceContext.setCapsuleData(contentId, servInfo, footerFlag, fileInfoFlag,
				licenseIdSepIndex, licenseIdLength, contentName);

		// Only an unset URL is filled: a non-null URL already set by a constructor or an earlier
		// capsule is kept over this capsule's service information 4.
		if (LicenseServerClient.getInstance().getServerUrl() == null) {
			LicenseServerClient.getInstance().setServerUrl(servInfo.getInfoStringWithId(4));
		}
	}

	/**
	 * 使用中のライセンスをすべて終了する。
	 */
	public void release() {
		licenseMgr.endAll();
	}

	/**
	 * ポリシーID取得: the one non-zero id of the list, 0 when there is none or two differ.
	 */
	private int getPolicyId(List policyIds) {
		// Examples: ["0","5","5"] gives 5, ["3","7"] gives 0 because the ids differ, ["0"] gives
		// 0; each element must be a numeric String.
		int id = 0;
		if (policyIds == null || policyIds.size() == 0) {
			return id;
		}
		for (Iterator it = policyIds.iterator(); it.hasNext();) {
			int tempId = Integer.parseInt((String) it.next());
			// 「制限なし」は無視
			if (tempId == 0) {
				continue;
			}
			if (id > 0) {
				// 異なるIDが存在する場合はエラーとする
				if (id != tempId) {
					id = 0;
					break;
				}
			} else {
				id = tempId;
			}
		}
		return id;
	}

	/**
	 * 認証、ライセンス発行、コンテンツ取得保存。
	 *
	 * @param contentId コンテンツID
	 * @param licenseId ライセンスID
	 * @param policyIds 利用ポリシーID
	 * @param userId ユーザID
	 * @param password パスワード
	 * @return 発行して保存できたか
	 */
	public boolean authenticate(String contentId, String licenseId, List policyIds, String userId, String password)
			throws LicenseException {
		// 要求パラメータ (LicenseRequestParams keeps the request fields under these names)
		LicenseRequestParams params = new LicenseRequestParams();
		params.setUserId(contentId);
		params.setDeviceId(licenseId);
		params.setProductName(userId);
		params.setScheme(password);
		// Called outside the try below, so a non-numeric policy id ends the call with
		// NumberFormatException instead of a LicenseException.
		int validId = getPolicyId(policyIds);
		// 0 means no single policy applies, and the request then carries no commodity id.
		if (validId != 0) {
			params.setCommodityId(String.valueOf(validId));
		}
		List list = new ArrayList();
		list.add(params);

		try {
			if (url != null) {
				LicenseServerClient.getInstance().setServerUrl(url);
			}

			FeedResponse response = null;
			FileInfoFlags flag = serviceContext.getCapsuleFileInfoFlag(contentId);
			// With authentication before issue, the request sent is the one findLicense returns
			// for this list, passed with true; when findLicense returns null nothing is sent and
			// response stays null, so the method returns false.
			if (flag.isAuthenticationBeforeIssue()) {
				LicenseRequestParams authParams = licenseMgr.findLicense(list);
				if (authParams != null) {
					list = new ArrayList();
					list.add(authParams);
					response = licenseMgr.requestLicenses(list, true);
				}
			} else {
				response = licenseMgr.requestLicenses(list, false);
			}
			if (response == null) {
				return false;
			}

			// ポリシー保存
			policyMgr.savePolicies(response.getLinks());
			// コンテンツ変換
			contentIssueMgr.addAllContents(response.getItems());
			// ライセンス保存
			licenseMgr.restoreLicense(contentId);
			// コンテンツ保存
			if (!contentIssueMgr.saveContent(contentId)) {
				// The licence restored above is deleted again, so no licence stays behind for
				// content that failed to save.
				licenseMgr.deleteLicense(contentId);
				return false;
			}

			// ライセンス発行完了通知
			String userName = ((LicenseRequestParams) response.getEntries().get(0)).getUserName();
			// The device id sent with the confirmation is resolved from the user name of the
			// response's first entry.
			licenseMgr.confirmLicense(response.getEntries(), contentId, deviceMgr.resolveDeviceId(userName));
			return true;
		} catch (LicenseException ex) {
			// LicenseExceptions pass through unchanged; any other exception from the steps above
			// is logged and wrapped as code 200 with the LI_INTERNAL_ERROR text.
			throw ex;
		} catch (Exception ex) {
			Logger2.error(ex);
			throw new LicenseException(200, Messages.getMessage("LI_INTERNAL_ERROR"), ex);
		}
	}
}
