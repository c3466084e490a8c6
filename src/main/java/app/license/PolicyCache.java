/*
 * Caches Policy objects by license id in memory, backed by encrypted policy files that are read
 * and written through CypherFile. getPolicy answers from the map and otherwise reads the file,
 * while savePolicies creates a policy, a cache entry and a new file for each license id not yet
 * cached. setServiceSource must be called first, because both paths take the service id from that
 * context.
 */
package app.license;

import app.license2.LicenseInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.ralbedor.android.vallerex.license.LicenseException;
import jp.co.ralbedor.android.vallerex.license.authenticate.ServiceContext;
import jp.co.ralbedor.android.vallerex.license.licenseFolder.CypherFile;
import jp.co.ralbedor.android.vallerex.license.model.Policy;
import storage.FileType;

public class PolicyCache {
	/** ライセンスコンテキスト */
	private ServiceContext serviceSource;
	
	/** ポリシーのキャッシュ。 */
	private Map policies = new HashMap();
	
	/**
	 * ポリシーファイルから読み込む。
	 * @param licenseId 読み込むライセンスのライセンス ID
	 * @return 成否
	 */
	private boolean loadPolicyFromFile( String licenseId ) throws LicenseException {
		Policy policy = new Policy();
		policy.setServiceId( serviceSource.getServiceId() );
		policy.setPolicyId( licenseId );
		
		// ライセンスファイルの準備
		CypherFile cypherFile = new CypherFile( FileType.POLICY_FILE );
		// The Policy carrying the service and policy ids is set as the data source before reading,
		// and the object getDataSource returns afterwards is what gets cached.
		cypherFile.setDataSource( policy );
		
		// ライセンスファイルの読み込み
		boolean result = cypherFile.readFile();
		if ( result ) {
			// キャッシュに登録
			policies.put( licenseId, (Policy)cypherFile.getDataSource() );
		}
		return result;
	}
	
	/**
	 * ポリシーを返す。
	 * 既に読み込まれている場合は、メモリから直接取得する。
	 * なければ、ファイルから読み込む。
	 * @param licenseId 読み込むライセンスのライセンス ID
	 * @return ポリシーを返す
	 */
	public Policy getPolicy( String licenseId ) throws LicenseException {
		if ( policies.containsKey( licenseId ) ) {
			return (Policy)policies.get( licenseId );
		}
		if ( loadPolicyFromFile( licenseId ) ) {
			return (Policy)policies.get( licenseId );
		}
		// A failed read caches nothing, so the next call for the same id tries the file again.
		return null;
	}
	
	/**
	 * ライセンスコンテキストを設定する。
	 * @param serviceSource ライセンスコンテキスト
	 */
	public void setServiceSource( ServiceContext serviceSource ) {
		this.serviceSource = serviceSource;
	}
	
	public boolean savePolicies( List serviceLicenseInfoCollection ) throws LicenseException {
		if ( serviceLicenseInfoCollection == null ) return true;
		// A null or empty list is reported as success without touching the cache or any file.
		if ( serviceLicenseInfoCollection.size() == 0 ) return true;

		for ( Iterator it = serviceLicenseInfoCollection.iterator(); it.hasNext() ; ) {
			LicenseInfo licInfo = (LicenseInfo)it.next();
			
			// An id that is already cached is skipped, so an existing policy is not replaced by a
			// later LicenseInfo with the same id.
			if ( policies.containsKey( licInfo.getLicenseId() ) )
			{
				// 更新せず次のループへ
				continue;
			}
			else
			{
				// ファイルに保存
				Policy policy = new Policy( serviceSource.getServiceId(), licInfo );
				
				// ポリシー情報をキャッシュ
				policies.put( licInfo.getLicenseId(), policy );
				
				// ライセンスファイルの準備
				CypherFile cfl = new CypherFile( FileType.POLICY_FILE );
				
				// 新規保存
				cfl.setNewFile();
				// The policy is already in the map at this point, so later getPolicy calls for
				// this id return it from memory without reading the new file.
				cfl.setDataSource( policy );
				cfl.saveFile();
			}
		}
		return true;
	}


}
