/*
 * Builds the XML body of a license server request of one of two kinds, inquiry or validate, from
 * the DeviceInfo given to setLicense. serialize appends elements in a fixed order with no
 * whitespace between them: request type, auth id, service info, scheme, an app block, a library
 * block and an optional alias. For validate requests only, a validate block comes next, and a
 * device block of coded attributes always comes last. Each private helper reads the license field
 * and returns child elements as a string, which serialize wraps in a parent element. The scheme
 * chooses the attribute layout: "AND" treats the license as AndroidDeviceInfo, and any other
 * scheme treats it as AppDefinedDeviceInfo.
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication.request;

import app.license2.AndroidDeviceInfo;
import app.license2.AppDefinedDeviceInfo;
import app.license2.DeviceInfo;

import vallerex.device.TextUtils2;

public class LicenseRequest extends ServiceRequestBody {
    public enum RequestType {
        inquiry,
        validate
    }

    private final boolean legacyMode = false;

    /**
     * Set by setLicense and read by every helper, so it must be set before serialize; while it is
     * null, serialize throws NullPointerException when it reads the scheme.
     */
    private DeviceInfo license;
    private RequestType requestType;

	public LicenseRequest(RequestType requestType)
	{
        this.requestType = requestType;
	}
    public void setLicense(DeviceInfo license)
    {
        this.license = license;
    }

    /**
     * Maps the enum to the text of the reqtype element; since both constants are matched, it
     * returns null only when requestType itself is null.
     */
    private String getRequestTypeName()
    {
        if(requestType == RequestType.inquiry) return "inquiry";
        if(requestType == RequestType.validate) return "validate";

        return null;
    }

    @Override
    public String serialize()
    {
        StringBuilder builder = new StringBuilder();

        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        builder.append("<reqbody>");

        builder.append(TextUtils2.toXmlElement("reqtype", getRequestTypeName()));
        builder.append(TextUtils2.toXmlElement("authid", "YOUR_AUTH_ID"));
        builder.append(buildServiceInfo());
        builder.append(TextUtils2.toXmlElement("scheme", license.getScheme()));
        // appInfoXml returns child elements already built, so toXmlElement wraps markup here
        // rather than plain text; the app element is appended even when all three children are
        // skipped, and then it gets an empty string.
        builder.append(TextUtils2.toXmlElement("app", appInfoXml()));
        builder.append(TextUtils2.toXmlElement("library", libraryXml()));
        // The alias element is left out whenever isEmptyOrZero reports the alias as empty.
        if (!TextUtils2.isEmptyOrZero(license.getAlias())) {
            builder.append(TextUtils2.toXmlElement("alias", license.getAlias()));
        }

        // Only validate requests carry the stored device id and revision, placed before the device
        // block; an inquiry request goes straight from alias to device.
        if (RequestType.validate == requestType) {
            builder.append(TextUtils2.toXmlElement("validate", deviceXml()));
        }
        builder.append(TextUtils2.toXmlElement("device", attributesXml()));

        // report detection details when running on an unsupported platform
        if (!TextUtils2.isEmptyOrZero(TextUtils2.getPlatformName())) {
            // Three labelled entries follow: the platform name, the detection paths and the device
            // model, each written as label, colon, value.
            builder.append("<comments>");
            builder.append(TextUtils2.toXmlElement("comment", "unsupported:" + TextUtils2.getPlatformName()));
            builder.append(TextUtils2.toXmlElement("comment", "detection:" + TextUtils2.getArcPaths()));
            builder.append(TextUtils2.toXmlElement("comment", "hardware:" + vallerex.device.DeviceInfo.getDeviceModel()));
            builder.append("</comments>");
        }
        builder.append("</reqbody>");

        return builder.toString();
    }

    private String appInfoXml()
    {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils2.isEmptyOrZero(license.getAppName())) {
            builder.append(TextUtils2.toXmlElement("name", license.getAppName()));
        }
        if (!TextUtils2.isEmptyOrZero(license.getAppVersionName())) {
            builder.append(TextUtils2.toXmlElement("versionname", license.getAppVersionName()));
        }
        if (!TextUtils2.isEmptyOrZero(license.getAppVersionNumber())) {
            builder.append(TextUtils2.toXmlElement("versionnumber", license.getAppVersionNumber()));
        }
        return builder.toString();
    }

    private String attributesXml()
    {
        StringBuilder builder = new StringBuilder();
        // A null scheme throws NullPointerException here, and a license whose class does not match
        // its scheme throws ClassCastException at the cast below.
        if (license.getScheme().equals("AND"))
        {
            AndroidDeviceInfo androidDeviceInfo = (AndroidDeviceInfo)license;

            // Android ID
            builder.append("<attribute><code>AND01</code><value>");
            // AND01 is always written, even when the Android id is empty; each later Android
            // attribute is written only when isEmptyOrZero reports it as set, in code order.
            // Example: with only the Android id and model set, the device block holds AND01 then
            // AND07.
            builder.append(androidDeviceInfo.getAndroidId());
            builder.append("</value>");
            builder.append("</attribute>");
            if (!TextUtils2.isEmptyOrZero(androidDeviceInfo.getImei())) {
                builder.append("<attribute><code>AND02</code><value>");
                builder.append(androidDeviceInfo.getImei());
                builder.append("</value>");
                builder.append("</attribute>");
            }
            if (!TextUtils2.isEmptyOrZero(androidDeviceInfo.getSerial())) {
                builder.append("<attribute><code>AND03</code><value>");
                builder.append(androidDeviceInfo.getSerial());
                builder.append("</value>");
                builder.append("</attribute>");
            }
            if (!TextUtils2.isEmptyOrZero(androidDeviceInfo.getEmmc())) {
                builder.append("<attribute><code>AND04</code><value>");
                builder.append(androidDeviceInfo.getEmmc());
                builder.append("</value>");
                builder.append("</attribute>");
            }
            if (!TextUtils2.isEmptyOrZero(androidDeviceInfo.getBuild())) {
                builder.append("<attribute><code>AND06</code><value>");
                builder.append(androidDeviceInfo.getBuild());
                builder.append("</value>");
                builder.append("</attribute>");
            }
            if (!TextUtils2.isEmptyOrZero(androidDeviceInfo.getModel())) {
                builder.append("<attribute><code>AND07</code><value>");
                builder.append(androidDeviceInfo.getModel());
                builder.append("</value>");
                builder.append("</attribute>");
            }
            if (!TextUtils2.isEmptyOrZero(androidDeviceInfo.getCpu())) {
                builder.append("<attribute><code>AND08</code><value>");
                builder.append(androidDeviceInfo.getCpu());
                builder.append("</value>");
                builder.append("</attribute>");
            }
        }
        else
        {
            // For any scheme other than AND, both APP01 and APP02 are written with no empty check,
            // taking the subscheme and the second device id.
            AppDefinedDeviceInfo info = (AppDefinedDeviceInfo)license;
            builder.append("<attribute><code>APP01</code><value>");
            builder.append(info.getSubscheme());
            builder.append("</value>");
            builder.append("</attribute>");
            builder.append("<attribute><code>APP02</code><value>");
            builder.append(info.getDeviceId2());
            builder.append("</value>");
            builder.append("</attribute>");
        }
        return builder.toString();
    }

    /**
     * Builds the library children, name then version, skipping each one that isEmptyOrZero reports
     * as empty; serialize wraps the result in a library element.
     */
    private String libraryXml()
    {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils2.isEmptyOrZero(license.getLibraryName())) {
            builder.append(TextUtils2.toXmlElement("name", license.getLibraryName()));
        }
        if (!TextUtils2.isEmptyOrZero(license.getLibraryVersion())) {
            builder.append(TextUtils2.toXmlElement("version", license.getLibraryVersion()));
        }
        return builder.toString();
    }

    /**
     * Builds the children of the validate element from the device id and revision already held by
     * the license; serialize calls it only for validate requests.
     */
    private String deviceXml()
    {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils2.isEmptyOrZero(license.getDeviceId())) {
            builder.append(TextUtils2.toXmlElement("deviceid", license.getDeviceId()));
        }
        if (!TextUtils2.isEmptyOrZero(license.getRevision())) {
            builder.append(TextUtils2.toXmlElement("revision", license.getRevision()));
        }
        return builder.toString();
    }
}
