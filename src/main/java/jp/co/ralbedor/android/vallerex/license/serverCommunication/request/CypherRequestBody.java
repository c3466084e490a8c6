package jp.co.ralbedor.android.vallerex.license.serverCommunication.request;

import jp.co.ralbedor.android.vallerex.license.util.LicenseUtil;

/**
 * this class is request body of {@link CypherRequestFactory}<br>
 *
 * it is formated as the below<br>
 *
 * &lt;reqbody&gt;<br>
 *  &lt;authid&gt;&lt;/authid&gt;	(reqired)<br>
 *  &lt;serviceid&gt;&lt;/serviceid&gt;<br>
 * &lt;/reqbody&gt;<br>
 *
 * @see CypherRequestEnvelope
 * @see CypherRequest
 */
public class CypherRequestBody extends CypherRequest {
	/** authentication id. (set fixed value within SDK) */
	protected static final String REQUEST_STRING_AUTHID = "YOUR_AUTH_ID";

	/**
	service id
	*/
	private String serviceId;

	/**
	 * default constructor
	 */
	public CypherRequestBody() {
	}

	/**
	 * gets authentication id
	 * @return getAuthId
	 */
	public String getAuthId() {
		return CypherRequestBody.REQUEST_STRING_AUTHID;
	}

	/**
	 * set service id
	 * @param serviceId serviceId
	 */
	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	/**
	 * convert to xml string (for UTF-8)
	 */
	@Override
	public String toXmlString() {
		StringBuilder sb = new StringBuilder();
		sb.append(CypherRequest.REQUEST_HEADER_BODY);
		// authid is always written first and always comes from the fixed constant, so every body
		// subclass sends the same value.
		sb.append("<reqbody>").append(LicenseUtil.createXMLString("authid", this.getAuthId()));

		// service Tag
		sb.append(this.toXmlStringServiceInfo());

		sb.append("</reqbody>");

		return sb.toString();
	}

	/**
	 * create service id xml format string
	 * @return String
	 */
	protected String toXmlStringServiceInfo() {
		// A null service id leaves out the serviceid element entirely, but an empty string still
		// writes it.
		if (serviceId == null) {
			return "";
		}

		return LicenseUtil.createXMLString("serviceid", serviceId);
	}
}
