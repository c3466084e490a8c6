package jp.co.ralbedor.android.vallerex.license.model;

/**
 * A model kept in the licence folder as one encrypted file (CypherFile). Its ids place the file:
 * Services/&lt;serviceId&gt;/..., Contents/&lt;contentId&gt;/&lt;fileName&gt;.
 */
public interface CypherDataModel {

	String getFileName();

	String getServiceId();

	String getContentId();

	String getLicenseId();

	String getPolicyId();
}
