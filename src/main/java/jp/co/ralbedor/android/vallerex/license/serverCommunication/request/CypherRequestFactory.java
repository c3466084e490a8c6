/*
 * Builds the request objects sent to the license server. Each encrypted variant creates a
 * CypherRequestEnvelope, fills its body through one init method, and then encrypts that body with
 * the server public key via createRequestData. The envelope is then set as the child of a plain
 * CypherRequest, which adds the "data=" prefix and the XML declaration around the cypherinfo
 * element. A failed encryption yields null, while exceptions from the cipher propagate as
 * LicenseServerException. The public key request needs no key and is not encrypted.
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication.request;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.ralbedor.android.vallerex.license.serverCommunication.LicenseServerException;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.LicenseTag;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.LicenseeDeviceTag;

/**
 * factory creating {@link CypherRequest} instance methods<br>
 *
 */
public class CypherRequestFactory {

	public static CypherRequest createAuthenticateUrlRequest(String serviceId,
			byte[] publicKey, LicenseTag autheticateServerLicense)  throws LicenseServerException {

		CypherRequestEnvelope env = new CypherRequestEnvelope();

		// The envelope's license body takes a list, so the single authentication-server license is
		// wrapped in a one-element list.
		List<LicenseTag> list = new ArrayList<LicenseTag>();
		list.add(autheticateServerLicense);
		env.initAuthenticationServerUrl(serviceId, list);
		// The init call must come first, because createRequestData serializes reqbody, which is
		// still null on a new envelope.
		if(!env.createRequestData(publicKey)){
			return null;
		}

		// The outer request contributes only the prefix and the cypherinfo wrapper; the envelope
		// supplies the request name, session key, iv and encrypted data inside it.
		CypherRequest req = new CypherRequest();
		req.setChild(env);

		return req;
	}

	public static CypherRequest createDeviceIdInquireOrValidateRequest(
			String serviceId, byte[] publicKey,
			LicenseeDeviceTag licenseeDevice, DeviceIdRequestBody.DEVICEID_REQTYPE reqType) throws LicenseServerException {
		CypherRequestEnvelope env = new CypherRequestEnvelope();

		env.initDeviceIdInquireOrValidate(serviceId, licenseeDevice, reqType);
		if(!env.createRequestData(publicKey)){
			// Callers must check for null: it means encryption reported failure and no request can
			// be sent.
			return null;
		}

		CypherRequest req = new CypherRequest();
		req.setChild(env);

		return req;
	}

	public static CypherRequest createLicenseConfirmRequest(
			String serviceId, byte[] publicKey, String deviceId, List<LicenseTag> list,
			Date currentDateForTest) throws LicenseServerException {
		CypherRequestEnvelope env = new CypherRequestEnvelope();

		env.initLicenseConfirm(serviceId, list, deviceId, currentDateForTest);
		if(!env.createRequestData(publicKey)){
			return null;
		}

		CypherRequest req = new CypherRequest();
		req.setChild(env);

		return req;
	}

	public static CypherRequest createLicenseIssueRequest(
			String serviceId, byte[] publicKey, String deviceId, String revision,
			List<LicenseTag> list,
			Date currentDateForTest, boolean isbeforeissue, String addDeviceId) throws LicenseServerException {
		CypherRequestEnvelope env = new CypherRequestEnvelope();

		env.initLicenseIssue(serviceId, list, deviceId, revision, currentDateForTest, isbeforeissue, addDeviceId);
		if(!env.createRequestData(publicKey)){
			return null;
		}

		CypherRequest req = new CypherRequest();
		req.setChild(env);

		return req;
	}

	/**
	 * The public key must be fetched before any encrypted request can be built, so this request
	 * carries only the plain request and version elements from PublicKeyRequest.
	 */
	public static ICypherRequest createPublicKeyRequest() {
		CypherRequest req = new CypherRequest();
		PublicKeyRequest hello = new PublicKeyRequest();

		req.setChild(hello);

		return req;
	}

	/**
	 * create Service Information request
	 * @param serviceId serviceId
	 * @param publicKey public key used for encryption
	 * @return CypherRequest instance
	 * @throws LicenseServerException license server exception
	 */
	public static CypherRequest createServiceInfoRequest(String serviceId, byte[] publicKey) throws LicenseServerException {
		CypherRequestEnvelope env = new CypherRequestEnvelope();

		env.initService(serviceId);
		if(!env.createRequestData(publicKey)){
			return null;
		}

		CypherRequest req = new CypherRequest();
		req.setChild(env);

		return req;
	}

}
