package jp.co.ralbedor.android.vallerex.license.authenticate;

import java.util.HashMap;
import java.util.Map;

import app.license.ContentLicenseManager;
import app.license.ContentLicenseStore;
import app.license.DeviceManager;
import app.license.LicenseManager;
import app.license.PolicyCache;
import app.license.ServiceLicenseFile;
import flags.AuthSettings;
import flags.FileInfoFlags;
import jp.co.ralbedor.android.vallerex.capsule.CapsuleServiceInfo;

/**
 * Holds capsule data per content ID, plus the managers shared by one licence facade
 * ({@code license.LicenseManager}).
 */
public class ServiceContext 
{
	private Map<String, CapsuleServiceInfo> capsuleServiceInfoMap;
	private Map<String, AuthSettings> capsuleFooterFlagMap;
	private Map<String, FileInfoFlags> capsuleFileInfoFlagMap;
	private Map<String, Integer> licenseIdSeparatorIndexMap;		// ライセンスID区切り文字位置
	private Map<String, Integer> licenseIdLengthMap;				// ライセンスID長さ
	private Map<String, String> contentNameMap;						//コンテンツ名
	private String	serviceId;
	
	public ContentLicenseManager contentManager;
	public ContentLicenseStore contentIssueManager;
	public ServiceLicenseFile serviceManager;
	public LicenseManager licenseManager;
	public PolicyCache policyManager;
	public DeviceManager deviceManager;
	
	public ServiceContext()
	{
		capsuleServiceInfoMap = new HashMap<String, CapsuleServiceInfo>();
		capsuleFooterFlagMap = new HashMap<String, AuthSettings>();
		capsuleFileInfoFlagMap = new HashMap<String, FileInfoFlags>();
		licenseIdSeparatorIndexMap = new HashMap<String, Integer>();
		licenseIdLengthMap = new HashMap<String, Integer>();
		contentNameMap = new HashMap<String, String>();
	}
	
	/**
	 * コンテンツIDに対応したファイル情報フラグを返す
	 * @param contentId String コンテンツID
	 * @return FileInfoFlags ファイル情報フラグ
	 */
	public FileInfoFlags getCapsuleFileInfoFlag(String contentId)
	{
		// Returns null for an unknown content ID. Since null values are never stored, null always
		// means "not set".
		FileInfoFlags value = null;
		
		do
		{
			if(!capsuleFileInfoFlagMap.containsKey(contentId))
				break;
			
			value = capsuleFileInfoFlagMap.get(contentId);
		}
		while(false);
		
		return value;
	}
	
	/**
	 * コンテンツIDに対応したフッターフラグを返す
	 * @param contentId String コンテンツID
	 * @return AuthSettings フッターフラグ
	 */
	public AuthSettings getCapsuleFooterFlag(String contentId)
	{
		AuthSettings value = null;
		
		do
		{
			if(!capsuleFooterFlagMap.containsKey(contentId))
				break;
			
			value = capsuleFooterFlagMap.get(contentId);
		}
		while(false);
		
		return value;
	}
	
	/**
	 * コンテンツIDに対応したカプセル情報を返す
	 * 
	 * @param contentId String コンテンツID
	 * @return CapsuleServiceInfo
	 */
	public CapsuleServiceInfo getCapsuleServiceInfo(String contentId)
	{
		CapsuleServiceInfo value = null;
		
		do
		{
			if(!capsuleServiceInfoMap.containsKey(contentId))
				break;
			
			value = capsuleServiceInfoMap.get(contentId);
		}
		while(false);
		
		return value;
	}
	
	/**
	 * コンテンツIDに対応したコンテンツ名を返す
	 * 
	 * @param contentId String コンテンツID
	 * @return String コンテンツ名
	 */
	public String getContentName(String contentId)
	{
		String value = null;
		
		do
		{
			if(!contentNameMap.containsKey(contentId))
				break;
			
			value = contentNameMap.get(contentId);
		}
		while(false);
		
		return value;
	}
	
	/**
	 * コンテンツIDに対応したライセンスID長さを返す
	 * 
	 * @param contentId String コンテンツID
	 * @return int ライセンスID長さ
	 */
	public int getLicenseIdLength(String contentId)
	{
		// Returns 0 for an unknown content ID, which cannot be told apart from a stored length of
		// 0.
		int value = 0;
		
		do
		{
			if(!licenseIdLengthMap.containsKey(contentId))
				break;
			
			value = licenseIdLengthMap.get(contentId).intValue();
		}
		while(false);
		
		return value;
	}
	
	/**
	 * コンテンツIDに対応したライセンスID区切り文字位置を返す
	 * 
	 * @param contentId String コンテンツID
	 * @return int ライセンスID区切り文字位置
	 */
	public int getLicenseIdSeparatoeIndex(String contentId)
	{
		// Returns 0 for an unknown content ID, the same as a stored index of 0.
		int value = 0;
		
		do
		{
			if(!licenseIdSeparatorIndexMap.containsKey(contentId))
				break;
			
			value = licenseIdSeparatorIndexMap.get(contentId).intValue();
		}
		while(false);
		
		return value;
	}
	
	/**
	 * サービスID返す
	 * 
	 * @return String サービスID
	 */
	public String getServiceId()
	{
		return serviceId;
	}
	
	/**
	 * コンテンツカプセルデータセット
	 * nullの値は登録しない
	 * 重複時は上書き
	 * 
	 * @param contentId String コンテンツID
	 * @param servInfo CapsuleServiceInfo サービスカプセル
	 * @param footerFlag AuthSettings フッターフラグ
	 * @param fileInfoFlag FileInfoFlags ファイル情報フラグ
	 * @param licenseIdSepIndex int ライセンスID区切り文字位置
	 * @param licenseIdLength int ライセンスID長さ
	 * @param contentName String コンテンツ名
	 */
	public void setCapsuleData(String contentId, CapsuleServiceInfo servInfo, AuthSettings footerFlag, FileInfoFlags fileInfoFlag, 
			   int licenseIdSepIndex, int licenseIdLength, String contentName)
	{
		// A null content ID ignores the whole call, so nothing is stored.
		if(contentId == null)
			return;
		
		// A null object leaves any earlier value for this content ID in place instead of removing
		// it.
		if(servInfo != null)
			capsuleServiceInfoMap.put(contentId, servInfo);
		
		if(footerFlag != null)
			capsuleFooterFlagMap.put(contentId, footerFlag);
		
		if(fileInfoFlag != null)
			capsuleFileInfoFlagMap.put(contentId, fileInfoFlag);
		
		// The two ints are always overwritten, even when the objects above were null. A later
		// partial call therefore keeps the old capsule objects but replaces the index and length.
		licenseIdSeparatorIndexMap.put(contentId, new Integer(licenseIdSepIndex));
		licenseIdLengthMap.put(contentId, new Integer(licenseIdLength));
		
		if(contentName != null)
			contentNameMap.put(contentId, contentName);
		
		return;
	}	
	
	/**
	 * サービスID設定.
	 * 
	 * @param serviceId サービスID
	 */
	public void setServiceId(String serviceId)
	{
		this.serviceId = serviceId;
		return;
	}
}
