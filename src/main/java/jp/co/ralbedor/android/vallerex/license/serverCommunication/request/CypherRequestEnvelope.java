package jp.co.ralbedor.android.vallerex.license.serverCommunication.request;

import java.util.Date;
import java.util.List;

import jp.co.ralbedor.android.vallerex.crypto.CRCrypto;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.LicenseServerException;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.LicenseTag;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.LicenseeDeviceTag;
import jp.co.ralbedor.android.vallerex.license.util.LicenseUtil;

/**
 * this class is request envelope of {@link CypherRequestFactory}<br>
 *
 * it is formated as the below<br>
 *
 * &lt;cypherinfo&gt;<br>
 *   &lt;request&gt;&lt;/request&gt;<br>
 *   &lt;sessionkey&gt;&lt;/sessionkey&gt;<br>
 *   &lt;iv&gt;&lt;/iv&gt;<br>
 *   &lt;encrypteddata&gt;&lt;/encrypteddata&gt;<br>
 * &lt;/cypherinfo&gt;<br>
 *
 * @see CypherRequest#REQUEST_HEADER_DATA
 * @see CypherRequest#REQUEST_HEADER_BODY
 * @see CypherRequest
 */
public class CypherRequestEnvelope extends CypherRequest  {
	/** set value fixed within SDK */
	private final static String REQUEST_STRING_AUTHURL = "AUTHURL";
	/** set value fixed within SDK */
	private final static String REQUEST_STRING_DEVICEID = "DEVICEID";
	/** set value fixed within SDK */
	private final static String REQUEST_STRING_LICENSE = "LICENSE";
	/** set value fixed within SDK */
	private final static String REQUEST_STRING_SERVICE = "SERVICE";
	/** encrypted request body xml */
	private String encryptedData;
	/** crypt vector */
	private String iv;
	/** request. (AUTHURL or DEVICEID or LICENSE or SERVICE) */
	private String request;
	/** request body */
	private CypherRequestBody reqbody;
	/** encrypted session key */
	private String sessionKey;

	/**
	 * default constructor
	 */
	public CypherRequestEnvelope()
	{
	}

	/**
	 * create request data
	 * @param publicKey public key used for encryption
	 * @return boolean
	 * @throws LicenseServerException cypher class exception
	 */
	public boolean createRequestData(byte[] publicKey) throws LicenseServerException {
		CRCrypto cypher = new CRCrypto();

		// [0] encrypted data, [1] session key, [2] iv
		String[] tmpstrs = new String[3];
		// The whole body XML, including its own XML declaration, is encrypted, and only the
		// encrypted result reaches the envelope. One of the init methods must have set reqbody
		// first, or this throws NullPointerException.
		boolean isEncryped = cypher.encryptRequestXML(this.reqbody.toXmlString(), publicKey, tmpstrs);

	    // On failure the three fields keep whatever they held before, so a reused envelope can
	    // still carry output from an earlier call.
	    if( !isEncryped ){
	    	return false;
	    }

		// These indexes must match the order in which encryptRequestXML fills the array.
		this.encryptedData = tmpstrs[0];
		this.sessionKey = tmpstrs[1];
		this.iv = tmpstrs[2];

		return true;
	}

	/**
	 * get encrypted data
	 * @return String
	 */
	public String getEncryptedData() {
		return encryptedData;
	}

	/**
	 * get crypt vector
	 * @return String
	 */
	public String getIv() {
		return iv;
	}

	/**
	 * get request body
	 * @return {@link CypherRequestBody} instance
	 */
	public CypherRequestBody getReqbody() {
		return reqbody;
	}

	/**
	 * get request. (AUTHURL or DEVICEID or LICENSE or SERVICE)
	 * @return String value
	 */
	public String getRequest() {
		return request;
	}

	/**
	 * get session key
	 * @return String
	 */
	public String getSessionKey() {
		return sessionKey;
	}

	public void initAuthenticationServerUrl(String serviceId,
			List<LicenseTag> licenses) {
		// Each init method replaces both the request name and reqbody. createRequestData must run
		// afterwards for the new body to reach the encrypted fields.
		this.request = REQUEST_STRING_AUTHURL;

		LicenseRequestBody body = new LicenseRequestBody(LicenseRequestBody.LICENSE_REQTYPE.authurl);
		body.setServiceId(serviceId);
		body.setLicenses(licenses);

		this.reqbody = body;
	}

	public void initDeviceIdInquireOrValidate(String serviceId, LicenseeDeviceTag licenseedevice, DeviceIdRequestBody.DEVICEID_REQTYPE reqtype) {
		this.request = REQUEST_STRING_DEVICEID;

		DeviceIdRequestBody body = new DeviceIdRequestBody(reqtype);
		body.setServiceId(serviceId);
		body.setDeviceTag(licenseedevice);

		this.reqbody = body;
	}

	public void initLicenseConfirm(String serviceId,
			List<LicenseTag> licenses,
			String licenseeDeviceId,
			Date currentDateForTest) {
		this.request = REQUEST_STRING_LICENSE;

		LicenseRequestBody body = new LicenseRequestBody(LicenseRequestBody.LICENSE_REQTYPE.confirm);
		body.setServiceId(serviceId);
		body.setDeviceId(licenseeDeviceId);
		body.setCurrentDate(currentDateForTest);
		body.setLicenses(licenses);

		this.reqbody = body;
	}

	public void initLicenseIssue(String serviceId,
			List<LicenseTag> licenses,
			String licenseeDeviceId,
			String licenseeDeviceRev,
			Date currentDateForTest,
			boolean isBeforeIssue, String aliasDeviceId) {
		// Confirm and issue share the LICENSE request name and differ only in the
		// LicenseRequestBody type, which sits inside the encrypted body.
		this.request = REQUEST_STRING_LICENSE;

		LicenseRequestBody body = new LicenseRequestBody(LicenseRequestBody.LICENSE_REQTYPE.issue);
		body.setServiceId(serviceId);
		body.setLicenses(licenses);
		body.setDeviceId(licenseeDeviceId);
		body.setRevision(licenseeDeviceRev);
		body.setCurrentDate(currentDateForTest);
		body.setBeforeIssue(isBeforeIssue);
		body.setAddedDeviceId(aliasDeviceId);

		this.reqbody = body;
	}

	/**
	 * initialize request service instance
	 * @param serviceId service id
	 */
	public void initService(String serviceId) {
		this.request = REQUEST_STRING_SERVICE;
		this.reqbody = new CypherRequestBody();
		this.reqbody.setServiceId(serviceId);
	}

	/**
	 * set encrypted data
	 * @param encryptedData String value
	 */
	public void setEncryptedData(String encryptedData) {
		this.encryptedData = encryptedData;
	}

	/**
	 * set crypt vectore
	 * @param iv crypt vectore
	 */
	public void setIv(String iv) {
		this.iv = iv;
	}

	/**
	 * set request body
	 * @param reqbody {@link CypherRequestBody} instance
	 */
	public void setReqbody(CypherRequestBody reqbody) {
		this.reqbody = reqbody;
	}

	/**
	 * set session key
	 * @param sessionKey session key
	 */
	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	/**
	 * convert to xml foramtted string
	 */
	@Override
	public String toXmlString() {
		StringBuilder sb = new StringBuilder();
		// Element order is request, sessionkey, iv, encrypteddata. The plain reqbody never appears
		// here, only its encrypted form, and null fields are passed to createXMLString as they
		// are.
		sb.append(LicenseUtil.createXMLString("request", this.getRequest()));
		sb.append(LicenseUtil.createXMLString("sessionkey", this.getSessionKey()));
		sb.append(LicenseUtil.createXMLString("iv", this.getIv()));
		sb.append(LicenseUtil.createXMLString("encrypteddata", this.getEncryptedData()));

		return sb.toString();
	}
}
