/*
 * Coordinates licence handling for one service ID: the constructor builds the content,
 * content-issue, service, licence, policy and device managers, gathers them into a shared
 * ServiceContext and points the LicenseServerCommunication singleton at the given URL. Callers
 * register each content's capsule data through setCapsuleInfo, and later calls look that data up
 * by content ID. setAuthenticationParams builds licence tags and runs licenseIssue, which issues,
 * stores and confirms licences. Key retrieval and licence checks first ensure the service info is
 * present and opened, then open the content. Checked LicenseExceptions leave the non-throwing
 * paths through sneakyThrow.
 */
package jp.co.ralbedor.android.vallerex.license.authenticate;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import log.Logger2;
import jp.co.ralbedor.android.vallerex.capsule.cap.CapsuleFileInfoFlag;
import jp.co.ralbedor.android.vallerex.capsule.cap.CapsuleFooterFlag;
import jp.co.ralbedor.android.vallerex.capsule.cap.CapsuleServiceInfo;
import jp.co.ralbedor.android.vallerex.license.LicenseException;
import jp.co.ralbedor.android.vallerex.license.dialog.AuthenticationDialogDistribution;
import jp.co.ralbedor.android.vallerex.license.dialog.CallAuthenticationDialogIF;
import jp.co.ralbedor.android.vallerex.license.dialog.CallAuthenticationOfflineDialogIF;
import jp.co.ralbedor.android.vallerex.license.dialog.CallUseLicenseIF;
import jp.co.ralbedor.android.vallerex.license.manager.ContentIssueManager;
import jp.co.ralbedor.android.vallerex.license.manager.ContentManager;
import jp.co.ralbedor.android.vallerex.license.manager.DeviceManager;
import jp.co.ralbedor.android.vallerex.license.manager.DeviceManagerFactory;
import jp.co.ralbedor.android.vallerex.license.manager.LicenseManager;
import jp.co.ralbedor.android.vallerex.license.manager.PolicyManager;
import jp.co.ralbedor.android.vallerex.license.manager.ServiceManager;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.LicenseServerCommunication;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.LicenseTag;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.response.LicenseIssueResponse;
import jp.co.ralbedor.android.vallerex.license.util.LicenseUtil;
import jp.co.ralbedor.android.vallerex.license.util.PropertiesUtil;
import jp.co.ralbedor.android.vallerex.trusty.TrustyMonitor;

/**
 * コンテンツの利用の制御に関する認証機前クラス <br/>
 *
 * ライセンスの取得、コンテンツの利用などの統括的な制御を行います。
 *
 */
public class Authentication 
{
	/**
	 * Built once by createContext in the constructor and handed to five managers, so they all read
	 * the same per-content capsule maps and manager references.
	 */
	public ServiceContext serviceContext;
	
	private String serviceId;
	/**
	 * May be null; when non-null it is pushed again to the shared communication singleton before
	 * every licence issue.
	 */
	private String url;
	
	private ContentManager contentMgr;
	private ContentIssueManager contentIssueMgr;
	private ServiceManager serviceMgr;
	private LicenseManager licenseMgr;
	private PolicyManager policyMgr;
	private DeviceManager deviceMgr;
	
	/**
	 * コンストラクタ
	 */
	public Authentication(String serviceId, String url) 
	{
	    this.serviceId = serviceId;
	    this.url = url;
		
    	// マネージャ作成
		contentMgr = new ContentManager();
		contentIssueMgr = new ContentIssueManager();
		serviceMgr = new ServiceManager();
		licenseMgr = new LicenseManager();
		policyMgr = new PolicyManager();
		
		// デバイスマネージャ作成
		DeviceManagerFactory dmFactory = new DeviceManagerFactory(serviceId);
		// The device manager must exist before createContext runs, because the context copies each
		// manager reference at that moment. The setServiceContext calls must come after it, or the
		// managers would be given null.
		deviceMgr = dmFactory.createDeviceManager();
		
    	// サービスコンテキスト作成
    	createContext();
    	
    	// 各マネージャにコンテキストセット
		contentMgr.setServiceContext(serviceContext);
		contentIssueMgr.setServiceContext(serviceContext);
		serviceMgr.setServiceContext(serviceContext);
		licenseMgr.setServiceContext(serviceContext);
		policyMgr.setServiceContext(serviceContext);
		
	    // サーバURLセット
	    LicenseServerCommunication.getInstance().setUrlString(url);
	}
	
	/**
	 * サービスコンテキスト作成
	 */
	private void createContext()
	{
		// Fields are assigned by reference, so any later reassignment of a manager field would not
		// reach the context.
		serviceContext = new ServiceContext();
		
		serviceContext.setServiceId(serviceId);
		
		serviceContext.contentManager = contentMgr;
		serviceContext.contentIssueManager = contentIssueMgr;
		serviceContext.serviceManager = serviceMgr;
		serviceContext.licenseManager = licenseMgr;
		serviceContext.policyManager = policyMgr;
		serviceContext.deviceManager = deviceMgr;

		return;
	}
	
	/**
	 * ポリシーID取得
	 * 
	 * @param policyIds - List<String> 利用ポリシーID配列
	 * @return int ポリシーID（ゼロの場合はエラー）
	 */
	private int getPolicyId(List<String> policyIds)
	{
		// Zero doubles as "no usable ID": the caller treats it as the unrestricted case.
		int id = 0;	// 0はエラー
		
		// 数チェック
		if(policyIds == null || policyIds.size() == 0)
			return id;
		
		// 有効IDの取得
		int temp_id;
		Iterator<String> it = policyIds.iterator();
		while(it.hasNext())
		{
			// A non-numeric entry throws NumberFormatException out to the caller, since nothing
			// here catches it.
			temp_id = Integer.parseInt(it.next());
			
			// 「制限なし」は無視
			if(temp_id == 0)
				continue;
			
			// Example: ["0","3","3"] gives 3 because zeros are skipped and repeats match.
			// ["3","5"] gives 0. ["0"] also gives 0.
			if(id > 0)
			{
				// 異なるIDが存在する場合はエラーとする（1つは許可）
				if(id != temp_id)
				{
					id = 0;
					break;
				}
			}
			else
			{
				id = temp_id;
			}
		}
		
		return id;
	}
	
	/**
	 * 認証、ライセンス発行、コンテンツ取得保存
	 * (パスワードの変更の場合もこのメソッドを使用する)
	 * 
	 * @param tagList - List<LicenseTag> ライセンスタグリスト
	 * @param contentId - String コンテンツID 
	 * @return boolean 成功したか否か 
	 */
	private boolean licenseIssue(List<LicenseTag> tagList, String contentId)
	{
		// Stays null when authenticate-before-issue yields no tag, which makes the method return
		// false.
		LicenseIssueResponse response = null;
		
		try
		{
		    // 今回の接続先URLがあればそれを使う
		    if(url != null)
		    {
		        // The communication object is a process-wide singleton, so another caller may have
		        // changed its URL since this instance was constructed.
		        LicenseServerCommunication.getInstance().setUrlString(url);
		    }
		    
			// ライセンス先行発行モードかどうかで実行を変える
			CapsuleFileInfoFlag flag = serviceContext.getCapsuleFileInfoFlag(contentId);
			// Requires setCapsuleInfo to have registered a file-info flag for contentId. Otherwise
			// the lookup returns null and the resulting exception is reported as internal error
			// 200.
			if(flag.isAuthenticationBeforeIssue())
			{
				// Two-step mode: one authentication tag replaces the caller's tags, and issue is
				// then requested with the flag set to true.
				LicenseTag authTag = licenseMgr.execAuthenticateBeforeIssue(tagList);
				if(authTag != null)
				{
					// 再利用のため再度リストを作る
					tagList = new ArrayList<LicenseTag>();
					tagList.add(authTag);
					
					// ライセンス発行
					response = licenseMgr.execLicenseIssue(tagList, true);
				}
			}
			else
			{			
				
				// ライセンス発行
				response = licenseMgr.execLicenseIssue(tagList, false);
			}		
			// Order matters below: policies and contents are prepared before licences are saved,
			// and confirmation is sent only after storage succeeds.
			if(response == null)
				return false;
			
			// ポリシー保存
			policyMgr.savePolicies(response.getPolicies());
			
			// コンテンツ変換
			contentIssueMgr.convertToContents(response.getContents());
			
			// ライセンス保存
			licenseMgr.saveLicenses(contentId);
			
			// コンテンツ保存
			if(!contentIssueMgr.saveContents(contentId))
			{
				// ライセンス削除
				licenseMgr.deleteLicense(contentId);
				
				// The licence saved just above is deleted, so no licence is left stored without
				// its content.
				return false;
			}
			
			// 端末IDとエイリアスを取得
			String deviceId = "";
			String alias = "";
			// Takes the first non-empty device ID and the first non-empty alias across all
			// licences. Example: tags (A, "") and (B, x) give deviceId A and alias x, so x is
			// sent.
			Iterator<LicenseTag> it = response.getLicenses().iterator();
			while(it.hasNext())
			{
				LicenseTag tag = it.next();
				
				// 1つでもエイリアスがあればそれを使い、無ければ端末IDを使う
				if(LicenseUtil.isStringNullOrEmpty(deviceId))
					deviceId = tag.getDeviceId();
				
				if(LicenseUtil.isStringNullOrEmpty(alias))
					alias = tag.getAlias();
			}
			
			// Trustyへリクエスト
			if(!LicenseUtil.isStringNullOrEmpty(alias))
				TrustyMonitor.PutRequest(alias);
			else
				TrustyMonitor.PutRequest(deviceId);
			
			// ライセンス発行完了通知
			licenseMgr.execLicenseConfirm(response.getLicenses(), contentId);
			
			// エンドライセンスが必要となったことを設定
			licenseMgr.necessaryToIssue();
			
			return true;
		}
		catch(LicenseException ex)
		{
			// Rethrown unchanged; sneakyThrow lets it pass even though the method declares no
			// checked exception.
			throw sneakyThrow(ex);
		}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    		// Any other failure becomes LicenseException code 200, with the original kept as its
    		// cause.
    		throw sneakyThrow(new LicenseException(200, PropertiesUtil.getString("LI_INTERNAL_ERROR"), ex));
    	}
	}
	
	/**
	 * 認証ダイアログ表示
	 * 
	 * @param contentId 　String コンテンツID
	 * @param policyIds List<String> 利用ポリシーID配列
	 * @param adlg CallAuthenticationDialogIF 認証結果通知用リスナー
	 * @param activity Activity アクティビティ
	 */
	public void authenticationDialog(String contentId, List<String> policyIds, CallAuthenticationDialogIF adlg, Activity activity)
	{
		// Both lookups return null for a content ID that was never registered through
		// setCapsuleInfo, and those nulls are passed on as they are.
		CapsuleServiceInfo servInfo = serviceContext.getCapsuleServiceInfo(contentId);
		CapsuleFooterFlag flag = serviceContext.getCapsuleFooterFlag(contentId);
		
		AuthenticationDialogDistribution.showAuthenticationDialog(servInfo, flag, contentId, policyIds, adlg, this, activity, serviceContext.getContentName(contentId), serviceId);
	}
	
	/**
	 * ミニ認証ダイアログ表示
	 * 
	 * @param contentId 　String コンテンツID
	 * @param adlg CallAuthenticationOfflineDialogIF 認証結果通知用リスナー
	 * @param activity Activity アクティビティ
	 */
	public void authenticationOfflineDialog(String contentId, CallAuthenticationOfflineDialogIF adlg, Activity activity)
	{
		CapsuleServiceInfo servInfo = serviceContext.getCapsuleServiceInfo(contentId);
		CapsuleFooterFlag flag = serviceContext.getCapsuleFooterFlag(contentId);
		
		AuthenticationDialogDistribution.showAuthenticationOfflineDialog(servInfo, flag, adlg, activity);
	}
	
	/**
	 * ライセンス解約
	 * @param contentId String ライセンス解約を行うコンテンツID
	 */
	public void cancelLicense(String contentId)
	{
		// ライセンス解約
		licenseMgr.cancelLicense(contentId);
		return;
	}
	
	/**
	 * ライセンス終了
	 * @return boolean true:成功
	 */
	public boolean endLicense(String contentId)
	{
		// Passes the manager's result straight through to the caller.
		return licenseMgr.endLicense(contentId);
	}
	
	/**
	 * コンテンツ鍵を取得
	 * 
	 * @param contentId - String コンテンツID
	 * @param policyIds - List<String> 利用ポリシーID配列
	 * @return byte[] コンテンツ鍵
	 */
	public byte[] getContentKey(String contentId, List<String> policyIds) throws LicenseException
	{
		// Stays null if the content is absent or cannot be opened with these policy IDs.
		byte[] key = null;
		
		// コンテンツ存在チェック
		if(!contentMgr.isExistContent(contentId))
			return key;
		
		// コンテンツ付随情報開封
		if(!contentMgr.openContnet(contentId,  policyIds))
			return key;
		
		// コンテンツ鍵を取得
		key = contentMgr.getContentKey();
		
		return key;
	}
	
	/**
	 * サービス鍵を取得.
	 * 
	 * @return byte[] サービス鍵
	 */
	public byte[] getServiceKey() throws LicenseException
	{
		// サービス情報ファイルが存在しない場合は取得
		if(!serviceMgr.isExistServiceInfo())
		{
			// Fetches the service info only when none is stored, so later calls reuse the stored
			// copy.
			if(!serviceMgr.getServiceInfo())
				return null;
		}
		
		// サービス情報を開封
		if(!serviceMgr.openServiceInfo())
			return null;
		
		byte[] key = serviceMgr.getServiceKey();
		return key;
	}
	
	/**
	 * 該当コンテンツIDのライセンスの有無を返す
     * 
	 * @param contentId String チェックを行うコンテンツID
	 * @param policyIds List<String> 利用ポリシーID配列（カプセルに登録されているものと同IDでなければエラー）
	 * @return boolean ライセンスの有無
	 */
	public boolean isExistAvailableLicense(String contentId, List<String> policyIds) throws LicenseException
	{
		boolean ret = false;
		
		// The do/while(false) block lets each failed step break to the single return with ret
		// still false.
		do
		{
			// サービス情報ファイルが存在しない場合は取得
			if(!serviceMgr.isExistServiceInfo())
			{
				if(!serviceMgr.getServiceInfo())
					break;
			}
			
			// サービス情報を開封
			if(!serviceMgr.openServiceInfo())
			{
				// Reached when the service info exists or was just fetched but could not be
				// opened.
				String msg = "Service File Not Found. ID : " + serviceId;
				Logger2.log("Authentication", msg);
				break;
			}
			
			// コンテンツ存在チェック
			if(!contentMgr.isExistContent(contentId))
			{
				String msg = "Content File Not Found. ID : " + contentId;
				Logger2.log("Authentication", msg);
				break;
			}
			
			// コンテンツ付随情報開封
			if(!contentMgr.openContnet(contentId, policyIds))
				break;
			
			// ライセンス情報をセット
			contentMgr.setLicenseToLicenseMgr();
	
			// データ全てが取得成功した場合のみ正常とする
			ret = true;
		}
		while(false);
		
		// True only after the licence data has been handed to the licence manager, which later
		// calls such as useLicense can then rely on.
		return ret;
	}
	
	/**
	 * 認証パラメータセット
     * 
	 * @param contentId - String コンテンツID
	 * @param licenseId - String ライセンスID
	 * @param policyIds - List<String> 利用ポリシーID配列
	 * @param userId - String ユーザID
	 * @param userPasswd - String ユーザパスワード
	 * @return boolean 設定成功したか否か 
	 */
	public boolean setAuthenticationParams(String contentId, String licenseId, List<String> policyIds, 
											String userId, String userPasswd)
	{
		// ライセンスタグリスト作成
		List<LicenseTag> tagList = new ArrayList<LicenseTag>();
		
		// パラメータセット
		int validId = getPolicyId(policyIds);
		// A single non-zero policy ID is stored in the tag as a decimal string.
		if(validId != 0)
		{
			LicenseTag tag = new LicenseTag();
			tag.setContentId(contentId);
			tag.setLicenseId(licenseId);
			tag.setUserId(userId);
			tag.setPassword(userPasswd);
			tag.setPolicyId(String.valueOf(validId));
			tagList.add(tag);
		}
		else
		{
			// 「制限なし」が指定された場合は無制限のタグを作成
			LicenseTag tag = new LicenseTag();
			tag.setContentId(contentId);
			tag.setLicenseId(licenseId);
			tag.setUserId(userId);
			tag.setPassword(userPasswd);
			// The same fields as above, but with no policy ID set: this covers empty lists,
			// all-zero lists and lists with conflicting IDs.
			tagList.add(tag);
		}
		
		// ライセンス発行
		if(!licenseIssue(tagList, contentId))
			return false;
		
		return true;
	}
	
	/**
	 * コンテンツのカプセル情報セット
	 * 
	 * @param contentId - String コンテンツID
	 * @param servInfo - CapsuleServiceInfo サービスカプセル情報
	 * @param footerFlag - CapsuleFooterFlag フッターフラグ
	 * @param fileInfoFlag - CapsuleFileInfoFlag ファイル情報フラグ
	 * @param licenseIdSepIndex - int ライセンスID区切り文字位置
	 * @param licenseIdLength - int ライセンスIDの長さ
	 * @param contentName - String コンテンツ名
	 */
	public void setCapsuleInfo(String contentId, CapsuleServiceInfo servInfo, CapsuleFooterFlag footerFlag, CapsuleFileInfoFlag fileInfoFlag, 
							   int licenseIdSepIndex, int licenseIdLength, String contentName)
	{
	    // SDK内に情報セット
		serviceContext.setCapsuleData(contentId, servInfo, footerFlag, fileInfoFlag, 
										licenseIdSepIndex, licenseIdLength, contentName);
		
	    // ライセンスサーバのURLをサービスカプセルから読み取る
		// 起動時にあればそれを使う
		if(LicenseServerCommunication.getInstance().getUrlString() == null)
		{
		    // The URL comes from the service capsule only when the singleton holds none, so a URL
		    // set at construction takes precedence.
		    LicenseServerCommunication.getInstance().setUrlString(servInfo.getInfoStringWithId(4));
		}
	}
	
	/**
	 * コンテンツ使用
	 * 
	 * @param contentId - String コンテンツID
	 * @param useLicenseIF - CallUseLicenseIF 
	 * @return boolean 成功したか否か 
	 */
	public boolean useLicense(String contentId, CallUseLicenseIF useLicenseIF, Activity activity)
	{
		// ライセンス使用
		try
		{
			// LicenseException and any other exception are logged below instead of thrown, so a
			// false result can mean either failure.
			return licenseMgr.useLicense(contentId, useLicenseIF, activity);
		}
		catch(LicenseException ex)
		{
			String msg = String.format("UseLicense Failed. ErrorCode : %d", ex.getErrorCode());
			Logger2.log("Authentication", msg);
		}
		catch(Exception ex)
		{
			String msg = ex.toString();
			Logger2.log("Authentication", msg);
		}
		
		// Reached only after an exception was caught and logged.
		return false;
	}
	
	/**
	 * 検査例外を宣言なしで呼び出し元へ送出する
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// Generics are erased, so the cast is unchecked and the original throwable propagates as
		// is. The declared RuntimeException return exists only so callers can write "throw
		// sneakyThrow(...)".
		throw (T) thrown;
	}
}
