/*
 * Builds the XML body of a service request: serialize wraps a fixed authid and, once setServiceId
 * has stored a non-null ID, the serviceid element from buildServiceInfo in reqbody, which
 * LicenseRequestBody also reuses for its own serviceinfo.
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication.request;

import vallerex.device.TextUtils2;

import net.rentarex.XmlRequest;

/**
 * サーバ要求の中のボディ部のマッピングです。
 */
public class ServiceRequestBody extends XmlRequest {
	
	private String serviceId;
	
	/**
	 * 次の形式のXML文字列を生成する。
	 * <pre>
	 * &lt;serviceid&gt;サービスID&lt;/serviceid&gt;
	 * </pre>
	 * サービスIDが未設定の場合は空文字列を返す。
	 * 
	 * @return サービス情報XML文字列
	 */
	protected String buildServiceInfo() {
		String xml = "";
		
		// Only null leaves the element out; an empty ID is still passed to toXmlElement.
		if (serviceId != null) {
			// サービス情報のXMLを構築する。
			xml = TextUtils2.toXmlElement("serviceid", serviceId);
		}
		
		return xml;
	}
	
	
	@Override
	public String serialize() {
		StringBuilder builder = new StringBuilder();
		builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		// 認証ID
		builder.append("<reqbody>");
		builder.append(TextUtils2.toXmlElement("authid", "YOUR_AUTH_ID"));
		// サービスID
		builder.append(buildServiceInfo());
		builder.append("</reqbody>");
		return builder.toString();
	}
	
	
	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}
	
}
