package jp.co.ralbedor.android.vallerex.license.serverCommunication.request;

import jp.co.ralbedor.android.vallerex.license.util.LicenseUtil;

/**
 * {@link PublicKeyRequest} class<br>
 *
 * it is formated as the below<br>
 *
 * &lt;request&gt;[HELLO]&lt;/request&gt;<br>
 * &lt;version&gt;[HELLO_VERSION_CODE]&lt;/version&gt;<br>
 */
public class PublicKeyRequest extends CypherRequest {
	public static final String HELLO_VERSION_CODE = "megalodon";
	private final static String REQUEST_STRING_HELLO = "HELLO";

	public PublicKeyRequest() {
	}

	/**
	 * convert to xml formatted string (without xml declaration)
	 */
	@Override
	public String toXmlString() {
		StringBuffer sb = new StringBuffer();
		// This is sent unencrypted and without an XML declaration, because the outer CypherRequest
		// supplies one. Both values are fixed constants.
		sb.append(LicenseUtil.createXMLString("request", PublicKeyRequest.REQUEST_STRING_HELLO))
		.append(LicenseUtil.createXMLString("version", PublicKeyRequest.HELLO_VERSION_CODE));

		return sb.toString();
	}
}
