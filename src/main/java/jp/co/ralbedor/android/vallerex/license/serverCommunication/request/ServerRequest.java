package jp.co.ralbedor.android.vallerex.license.serverCommunication.request;

import app.license2.DeviceInfo;
import jp.co.ralbedor.android.vallerex.license.LicenseException;

import java.util.Date;
import java.util.List;

import jp.co.ralbedor.android.vallerex.crypto.CryptoHelper;

import net.rentarex.XmlRequest;

import vallerex.device.TextUtils2;

/**
 * サーバ要求のマッピングです。
 */
public class ServerRequest extends XmlRequest {

	private String type;
	/** リクエストボディ */
	private ServiceRequestBody requestBody;
	/** セッションキー */
	private String sessionKey;
	/** 初期化ベクトル */
	private String iv;
	/** 暗号化されたリクエスト */
	private String encryptedData;

	
	/**
	 * サービスリクエストをセットアップする。
	 * 
	 * @param serviceId サービスID
	 */
	public void setupServiceRequest(String serviceId) {
		// The type string goes into the plain request element, while the body with the details is
		// sent encrypted.
		type = "SERVICE";
		requestBody = new ServiceRequestBody();
		requestBody.setServiceId(serviceId);
	}

	
	/**
	 * ライセンス発行要求をセットアップする。
	 * 
	 * @param serviceId サービスID
	 * @param licenses ライセンスIDリスト
	 * @param uniqueMachineId 固有のマシンID
	 * @param deviceIdRevision デバイスIDのリビジョン
	 * @param date 発行要求日
	 * @param authBeforeIssue 発行前の認証を行う場合にtrue
	 * @param googlePlayDeviceId Google Play Device ID
	 */
	public void setupIssueRequest(String serviceId, List licenses, String uniqueMachineId, String deviceIdRevision, Date date, boolean authBeforeIssue, String googlePlayDeviceId) {
		// Issue and confirm share the LICENSE type; the body's reqtype element tells them apart.
		type = "LICENSE";
		
		LicenseRequestBody body = new LicenseRequestBody(LicenseRequestBody.RequestType.issue);
		body.setServiceId(serviceId);
		body.setLicenses(licenses);
		body.setUniqueMachineId(uniqueMachineId);
		body.setDeviceIdRevision(deviceIdRevision);
		body.setDate(date);
		body.setAuthBeforeIssue(authBeforeIssue);
		body.setGooglePlayDeviceId(googlePlayDeviceId);
		requestBody = body;
	}

	
	/**
	 * ライセンス発行確認要求をセットアップする。
	 * 
	 * @param serviceId サービスID
	 * @param licenses ライセンスIDリスト
	 * @param uniqueMachineId  固有のマシンID
	 * @param date 発行要求日
	 * @param clientSpecInfoGetId Client Specific Info ID
	 */
	public void setupConfirmRequest(String serviceId, List licenses, String uniqueMachineId, Date date, String clientSpecInfoGetId) {
		type = "LICENSE";
		
		LicenseRequestBody body = new LicenseRequestBody(LicenseRequestBody.RequestType.confirm);
		body.setServiceId(serviceId);
		body.setUniqueMachineId(uniqueMachineId);
		body.setDate(date);
		body.setLicenses(licenses);
		body.setClientSpecInfoGetId(clientSpecInfoGetId);
		requestBody = body;
	}
	

	/**
	 * 認証サーバのURLを取得する要求をセットアップする。
	 * 
	 * @param serviceId サービスID
	 * @param licenses コンテンツIDリスト
	 */
	public void setupAuthUrlRequest(String serviceId, List licenses) {
		type = "AUTHURL";
		
		LicenseRequestBody body = new LicenseRequestBody(LicenseRequestBody.RequestType.authurl);
		body.setServiceId(serviceId);
		body.setLicenses(licenses);
		requestBody = body;
	}
	

	/**
	 * デバイスID要求をセットアップする。
	 * 
	 * @param serviceId サービスID
	 * @param license ライセンス情報
	 * @param requestType デバイスID要求種別
	 */
	public void setupDeviceIdRequest(String serviceId, DeviceInfo license, LicenseRequest.RequestType requestType) {
		type = "DEVICEID";
		
		LicenseRequest body = new LicenseRequest(requestType);
		body.setServiceId(serviceId);
		body.setLicense(license);
		requestBody = body;
	}

	
	/**
	 * 保持したサービスリクエストを暗号化します。
	 * 
	 * @param licenseCertificate ライセンスオブジェクト
	 * @return true は暗号化に成功した場合。それ以外は暗号化失敗。
	 */
	public boolean decryptResponse(byte[] licenseCertificate) throws LicenseException {
		// ヘルパクラスのインスタンスを生成する。
		CryptoHelper cryptoHelper = new CryptoHelper();
		
		// 暗号化結果を保持する。
		String[] results = new String[3];	// 0: encrypteddata, 1: sessionkey, 2: iv
		
		// 保持されたサービスリクエスト(XML文字列)をシリアライズして暗号化する。
		if (cryptoHelper.encryptRequest(requestBody.serialize(), licenseCertificate, results)) {
			// The fields are filled only on success. After a failure they keep their earlier
			// values, which are null on a fresh instance.
			encryptedData = results[0];
			sessionKey = results[1];
			iv = results[2];
			return true;
		} else {
			// 暗号化失敗。
			return false;
		}
	}
	
	
	/**
	 * 次の形式のXML文字列を生成する。
	 * <pre>
	 * &lt;request&gt;type&lt;/request&gt;
	 * &lt;sessionkey&gt;sessionkey&lt;/sessionkey&gt;
	 * &lt;iv&gt;iv&lt;/iv&gt;
	 * &lt;encrypteddata&gt;encrypteddata&lt;/encrypteddata&gt;
	 * </pre>
	 * 
	 * @return リクエストXML文字列
	 */
	@Override
	public String serialize() {
		// Must follow a successful decryptResponse, because the session key, IV and encrypted data
		// are set only there. The output has no XML declaration and no root element.
		StringBuilder builder = new StringBuilder();
		
		builder.append(TextUtils2.toXmlElement("request", getType()));
		builder.append(TextUtils2.toXmlElement("sessionkey", getSessionKey()));
		builder.append(TextUtils2.toXmlElement("iv", getIv()));
		builder.append(TextUtils2.toXmlElement("encrypteddata", getEncryptedData()));

		return builder.toString();
	}


	public String getEncryptedData() {
		return encryptedData;
	}


	public String getIv() {
		return iv;
	}


	public String getType() {
		return type;
	}


	public String getSessionKey() {
		return sessionKey;
	}

}
