package jp.co.ralbedor.android.vallerex.license.serverCommunication.request;

import app.license2.DeviceInfo;
import jp.co.ralbedor.android.vallerex.license.LicenseException;
import app.license2.LicenseRequestParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.rentarex.HelloRequest;

import net.rentarex.XmlRequest;

/**
 * サーバとの通信に使用するリクエストを生成する静的ファクトリーです。
 */
public abstract class RequestFactory {
	
	/**
	 * デフォルトの要求を生成する。
	 * 
	 * @return 要求オブジェクト
	 */
	public static XmlRequest createDefaultRequest() {
		// デフォルトリクエストを生成して返す。
		XmlRequest request = new XmlRequest();
		// The hello request needs no certificate or encryption, so this method never returns null.
		request.setCypherInfo(new HelloRequest());
		return request;
	}
	
	
	/**
	 * サービスリクエストを生成する。
	 * 
	 * @param serviceId サービスID 
	 * @param licenseCertificate ライセンス証明書のデータ
	 * @return 要求オブジェクト
	 */
	public static XmlRequest createServiceRequest(String serviceId, byte[] licenseCertificate) throws LicenseException {
		// サービスリクエストを生成して返す。
		ServerRequest serviceRequest = new ServerRequest();
		
		serviceRequest.setupServiceRequest(serviceId);
		
		// decryptResponse encrypts the serialized body with the certificate. A false result gives
		// null, while a LicenseException propagates to the caller.
		if (serviceRequest.decryptResponse(licenseCertificate)) {
			// サービスリクエストの生成に成功した場合、
			XmlRequest request = new XmlRequest();
			// The outer XmlRequest carries the ServerRequest as its cypher info; every create
			// method here wraps its request the same way.
			request.setCypherInfo(serviceRequest);
			
			return request;
		} else {
			// サービスリクエストの生成に失敗した場合。
			return null;
		}
	}
	
	
	/**
	 * ライセンス発行要求を生成する。
	 * 
	 * @param serviceId サービスID
	 * @param licenseCertificate ライセンス証明書のデータ
	 * @param uniqueMachineId  固有のマシンID
	 * @param deviceIdRevision デバイスIDのリビジョン
	 * @param licenses ライセンスIDリスト
	 * @param date 発行要求日
	 * @param authBeforeIssue 発行前の認証を行う場合にtrue
	 * @param googlePlayDeviceId Google Play Device ID
	 * @return 要求オブジェクト
	 */
	public static XmlRequest createIssueRequest(String serviceId, byte[] licenseCertificate, String uniqueMachineId, String deviceIdRevision, List licenses, Date date, boolean authBeforeIssue, String googlePlayDeviceId) throws LicenseException {
		// ライセンス発行要求を生成して返す。
		ServerRequest issueRequest = new ServerRequest();
		
		issueRequest.setupIssueRequest(serviceId, licenses, uniqueMachineId, deviceIdRevision, date, authBeforeIssue, googlePlayDeviceId);
		
		// Returns null when encryption fails, so callers must check before sending.
		if (issueRequest.decryptResponse(licenseCertificate)) {
			// ライセンス発行要求の生成に成功した場合、
			XmlRequest request = new XmlRequest();
			request.setCypherInfo(issueRequest);
			
			return request;
		} else {
			// ライセンス発行要求の生成に失敗した場合。
			return null;
		}
	}
	
	
	/**
	 * ライセンス発行確認要求を生成する。
	 * 
	 * @param serviceId サービスID
	 * @param licenseCertificate ライセンス証明書のデータ
	 * @param uniqueMachineId 固有のマシンID
	 * @param licenses ライセンスIDリスト
	 * @param date 発行要求日
	 * @param clientSpecInfoGetId Client Specific Info ID
	 * @return 要求オブジェクト
	 */
	public static XmlRequest createConfirmRequest(String serviceId, byte[] licenseCertificate, String uniqueMachineId, List licenses, Date date, String clientSpecInfoGetId) throws LicenseException {
		// ライセンス発行確認要求を生成して返す。
		ServerRequest confirmRequest = new ServerRequest();
		
		confirmRequest.setupConfirmRequest(serviceId, licenses, uniqueMachineId, date, clientSpecInfoGetId);
		
		if (confirmRequest.decryptResponse(licenseCertificate)) {
			// ライセンス発行確認要求の生成に成功した場合、
			XmlRequest request = new XmlRequest();
			request.setCypherInfo(confirmRequest);
			
			return request;
		} else {
			// ライセンス発行確認要求の生成に失敗した場合。
			return null;
		}
	}
	
	
	/**
	 * 認証サーバのURLを取得する要求を生成します。
	 * 
	 * @param serviceId サービスID
	 * @param licenseCertificate ライセンス証明書のデータ
	 * @param licenseParam ライセンス情報
	 * @return 要求オブジェクト
	 */
	public static XmlRequest createAuthUrlRequest(String serviceId, byte[] licenseCertificate, LicenseRequestParams licenseParam) throws LicenseException {
		// 認証サーバのURLを取得する要求を生成して返す。
		ServerRequest authUrlRequest = new ServerRequest();
		
		// ライセンス情報をListに変換する。
		List licenses = new ArrayList();
		// The authurl body reads only get(0), so the single parameter is wrapped in a one-element
		// list.
		licenses.add(licenseParam);
		
		authUrlRequest.setupAuthUrlRequest(serviceId, licenses);
		
		if (authUrlRequest.decryptResponse(licenseCertificate)) {
			// 要求の生成に成功した場合、
			XmlRequest request = new XmlRequest();
			request.setCypherInfo(authUrlRequest);
			
			return request;
		} else {
			// 要求の生成に失敗した場合。
			return null;
		}
	}
	
	
	/**
	 * デバイスID要求を生成する。
	 * 
	 * @param serviceId サービスID
	 * @param licenseCertificate ライセンス証明書のデータ
	 * @param license ライセンス情報
	 * @param requestType デバイスID要求種別
	 * @return 要求オブジェクト
	 */
	public static XmlRequest createDeviceIdRequest(String serviceId, byte[] licenseCertificate, DeviceInfo license, LicenseRequest.RequestType requestType) throws LicenseException {
		// デバイスID要求を生成して返す。
		ServerRequest deviceIdRequest = new ServerRequest();
		
		deviceIdRequest.setupDeviceIdRequest(serviceId, license, requestType);
		
		// As with the other requests, a failed encryption gives null instead of an exception.
		if (deviceIdRequest.decryptResponse(licenseCertificate)) {
			// 要求の生成に成功した場合、
			XmlRequest request = new XmlRequest();
			request.setCypherInfo(deviceIdRequest);
			
			return request;
		} else {
			// 要求の生成に失敗した場合。
			return null;
		}
	}
	
	
}
