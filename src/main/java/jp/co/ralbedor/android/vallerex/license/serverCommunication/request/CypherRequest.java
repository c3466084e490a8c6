package jp.co.ralbedor.android.vallerex.license.serverCommunication.request;

import jp.co.ralbedor.android.vallerex.license.util.LicenseUtil;

/**
 * {@link CypherRequest} format.<br>
 *
 * data=<?xml version="1.0" encoding="UTF-8"?>
 * <cypherinfo>
 *   <request>[request name]</request>
 *   ...
 * </cypherinfo><br><br>
 *
 * @see CypherRequestEnvelope
 */
public class CypherRequest implements ICypherRequest {
	/** start with */
	protected static final String REQUEST_HEADER_DATA = "data=";
	/** start with */
	protected static final String REQUEST_HEADER_BODY = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	/** date time format pattern */
	protected static final String REQUEST_DATETIME_PATTERN = "yyyy/MM/dd HH:mm:ss";

	/** child */
	private ICypherRequest child;
	/** url string */
	private String urlString;

	/**
	 * get child
	 * @return child
	 */
	public ICypherRequest getChild() { return this.child;}

	/**
	 * get urlString
	 * @return urlString
	 */
	public String getUrlString() { return this.urlString; }

	/**
	 * set child
	 * @param child child
	 */
	public void setChild(ICypherRequest child) {
		this.child = child;
	}

	/**
	 * set urlString
	 * @param urlString urlString
	 */
	public void setUrlString(String urlString) {
		this.urlString = urlString;
	}

	/**
	 * convert to xml format string
	 */
	@Override
	public String toXmlString() {
		// The body is form-encoded: the "data=" prefix, then the XML declaration, then the child's
		// XML inside a cypherinfo element. With no child set, null is passed as the element
		// content.
		StringBuilder sb = new StringBuilder();
		sb.append(REQUEST_HEADER_DATA)
		.append(REQUEST_HEADER_BODY).append(LicenseUtil.createXMLString("cypherinfo", this.getChild() != null ? this.getChild().toXmlString() : null));

		return sb.toString();
	}
}
