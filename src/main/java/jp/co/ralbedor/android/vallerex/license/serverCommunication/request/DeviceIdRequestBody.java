/*
 * Serializes the plain-text body of a device ID inquiry or validation request, which the envelope
 * then encrypts. toXmlString writes a fixed element order: reqtype, authid, optional serviceid,
 * scheme, app, library, optional alias, a validate section for validate requests only, then device
 * attributes and a comments block when LicenseUtil reports an unsupported device. Every helper
 * reads the shared tag, so setDeviceTag must be called before toXmlString. The device section
 * depends on the tag's scheme: "AND" casts the tag to AndroidDeviceTag, and any other scheme casts
 * it to AppDefinedDeviceTag, so the scheme must match the tag's runtime class.
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication.request;

import jp.co.ralbedor.android.vallerex.license.serverCommunication.AndroidDeviceTag;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.AppDefinedDeviceTag;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.LicenseeDeviceTag;
import jp.co.ralbedor.android.vallerex.license.util.DeviceAttributeUtil;
import jp.co.ralbedor.android.vallerex.license.util.LicenseUtil;

public class DeviceIdRequestBody extends CypherRequestBody {
	/**
	 * Selects the body shape: validate adds the validate element with device id and revision,
	 * while inquiry omits it.
	 */
	public enum DEVICEID_REQTYPE
	{
		inquiry,
		validate
	}

	/** デバッグフラグ */
	private final boolean DEBUG = false;

	/** licensee device tag */
	private LicenseeDeviceTag tag;

	/** request type */
	private DEVICEID_REQTYPE reqType;


	/**
	 * one argument constructor
	 * @param reqType request type
	 */
	public DeviceIdRequestBody(DEVICEID_REQTYPE reqType) {
		this.reqType = reqType;
	}

	/**
	 * Maps the enum to the reqtype text, which equals the constant name; a null reqType yields
	 * null as the element content.
	 */
	private String getReqTypeStr()
	{
		if(this.reqType == DEVICEID_REQTYPE.inquiry)
			return "inquiry";
		else if(this.reqType == DEVICEID_REQTYPE.validate)
			return "validate";

		return null;
	}

	/**
	 * Each field is written only when non-null and non-empty; if all three are empty this returns
	 * "", and toXmlString still emits an empty app element.
	 */
	private String toXmlStringApp()
	{
		StringBuilder sb = new StringBuilder();

		if(!LicenseUtil.isStringNullOrEmpty(this.tag.getAppName()))
			sb.append(LicenseUtil.createXMLString("name", this.tag.getAppName()));
		if(!LicenseUtil.isStringNullOrEmpty(this.tag.getAppVerName()))
			sb.append(LicenseUtil.createXMLString("versionname", this.tag.getAppVerName()));
		if(!LicenseUtil.isStringNullOrEmpty(this.tag.getAppVerNum()))
			sb.append(LicenseUtil.createXMLString("versionnumber", this.tag.getAppVerNum()));

		return sb.toString();
	}

	private String toXmlStringDevice() {
		StringBuilder sb = new StringBuilder();

		// equals is called on getScheme(), so the scheme must be non-null here.
		if(this.tag.getScheme().equals("AND")){
			AndroidDeviceTag device = (AndroidDeviceTag)this.tag;
			sb.append("<attribute>");
			sb.append("<code>AND01</code>");
			// The Android ID is always written as AND01, even when empty, while AND02 to AND08
			// below are added only when their values are non-empty.
			sb.append("<value>").append(device.getAndroidId()).append("</value>");
			sb.append("</attribute>");

			if(!LicenseUtil.isStringNullOrEmpty(device.getImei())){
				sb.append("<attribute>");
				sb.append("<code>AND02</code>");
				sb.append("<value>").append(device.getImei()).append("</value>");
				sb.append("</attribute>");
			}
			if(!LicenseUtil.isStringNullOrEmpty(device.getSerial())){
				sb.append("<attribute>");
				sb.append("<code>AND03</code>");
				sb.append("<value>").append(device.getSerial()).append("</value>");
				sb.append("</attribute>");
			}
			if(!LicenseUtil.isStringNullOrEmpty(device.getEmmc())){
				sb.append("<attribute>");
				sb.append("<code>AND04</code>");
				sb.append("<value>").append(device.getEmmc()).append("</value>");
				sb.append("</attribute>");
			}
			if(!LicenseUtil.isStringNullOrEmpty(device.getBuild())){
				sb.append("<attribute>");
				sb.append("<code>AND06</code>");
				sb.append("<value>").append(device.getBuild()).append("</value>");
				sb.append("</attribute>");
			}
			if(!LicenseUtil.isStringNullOrEmpty(device.getModel())){
				sb.append("<attribute>");
				sb.append("<code>AND07</code>");
				sb.append("<value>").append(device.getModel()).append("</value>");
				sb.append("</attribute>");
			}
			if(!LicenseUtil.isStringNullOrEmpty(device.getCpu())){
				sb.append("<attribute>");
				sb.append("<code>AND08</code>");
				sb.append("<value>").append(device.getCpu()).append("</value>");
				sb.append("</attribute>");
			}
		} else {
			// Any scheme other than "AND" takes this branch, and both APP01 (sub-scheme) and APP02
			// (id) are always written.
			AppDefinedDeviceTag device = (AppDefinedDeviceTag)this.tag;
			sb.append("<attribute>");
			sb.append("<code>APP01</code>");
			sb.append("<value>").append(device.getSubScheme()).append("</value>");
			sb.append("</attribute>");

			sb.append("<attribute>");
			sb.append("<code>APP02</code>");
			sb.append("<value>").append(device.getId()).append("</value>");
			sb.append("</attribute>");
		}

		return sb.toString();
	}

	/**
	 * create library information xml format string
	 * @return String
	 */
	private String toXmlStringLibrary() {
		// As with the app section, name and version are included only when non-empty, so the
		// library element may be empty.
		StringBuilder sb = new StringBuilder();

		if(!LicenseUtil.isStringNullOrEmpty(this.tag.getLibName()))
			sb.append(LicenseUtil.createXMLString("name", this.tag.getLibName()));
		if(!LicenseUtil.isStringNullOrEmpty(this.tag.getLibVersion()))
			sb.append(LicenseUtil.createXMLString("version", this.tag.getLibVersion()));

		return sb.toString();
	}

	/**
	 * create device id validation xml format string
	 * @return String
	 */
	private String toXmlStringValidate() {
		// Used only for validate requests; deviceid and revision are each skipped when empty.
		StringBuilder sb = new StringBuilder();

		if(!LicenseUtil.isStringNullOrEmpty(this.tag.getDeviceId()))
			sb.append(LicenseUtil.createXMLString("deviceid", this.tag.getDeviceId()));
		if(!LicenseUtil.isStringNullOrEmpty(this.tag.getRevision()))
			sb.append(LicenseUtil.createXMLString("revision", this.tag.getRevision()));

		return sb.toString();
	}

	/**
	 * set device tag
	 * @param tag {@link LicenseeDeviceTag} instance
	 */
	public void setDeviceTag(LicenseeDeviceTag tag) {
		this.tag = tag;
	}

	/**
	 * set request type
	 * @param type inquiry or validate
	 */
	public void setReqType(DEVICEID_REQTYPE type) {
		this.reqType = type;
	}

	/**
	 * convert to xml formated string
	 */
	@Override
	public String toXmlString() {
		StringBuilder sb = new StringBuilder();

		// The element order here is the body layout the server receives; moving appends reorders
		// the XML.
		sb.append(CypherRequest.REQUEST_HEADER_BODY).append("<reqbody>")
		.append(LicenseUtil.createXMLString("reqtype", this.getReqTypeStr()))

		.append(LicenseUtil.createXMLString("authid", this.getAuthId()))
		// service Tag
		.append(this.toXmlStringServiceInfo())
		.append(LicenseUtil.createXMLString("scheme", this.tag.getScheme()))
		.append(LicenseUtil.createXMLString("app", this.toXmlStringApp()))
		.append(LicenseUtil.createXMLString("library", this.toXmlStringLibrary()))
		;

		// The alias element is omitted entirely when the alias is null or empty.
		if(!LicenseUtil.isStringNullOrEmpty(this.tag.getAlias()))
		 sb.append(LicenseUtil.createXMLString("alias", this.tag.getAlias()));

		// Inquiry requests carry no validate element at all.
		if(DEVICEID_REQTYPE.validate == this.reqType) {
			sb.append(LicenseUtil.createXMLString("validate", this.toXmlStringValidate()));
		}

		sb.append(LicenseUtil.createXMLString("device", this.toXmlStringDevice()));

		String unsupportedDevice = LicenseUtil.getUnsupportedDeviceName();

		// The comments block is added only when an unsupported device name is reported. For
		// example, if the name is "Foo", the first comment reads "unsupported:Foo", followed by
		// the detected components and the hardware model, each with its own label.
		if(!LicenseUtil.isStringNullOrEmpty(unsupportedDevice)) {
			sb.append("<comments>");

			sb.append(LicenseUtil.createXMLString("comment", "unsupported:" + LicenseUtil.getUnsupportedDeviceName()));
			sb.append(LicenseUtil.createXMLString("comment", "detection:" + LicenseUtil.getUnsupportedDeviceComponents()));
			sb.append(LicenseUtil.createXMLString("comment", "hardware:" + DeviceAttributeUtil.getModel()));
			sb.append("</comments>");
		}

		// The closing tag comes last, so every optional section stays inside reqbody.
		sb.append("</reqbody>");

		return sb.toString();
	}
}
