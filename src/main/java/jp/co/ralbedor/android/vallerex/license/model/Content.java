/*
 * Holds one content's identifiers and key, plus its licenses keyed by license id, as a
 * CypherDataModel. The request constructor fills contentName from the policy id, venderName from
 * the user id and contentKey from the password. getFileName always returns "info", while
 * getLicenseId and getPolicyId return null.
 */
package jp.co.ralbedor.android.vallerex.license.model;

import app.license2.AuthRequestParams;

import java.util.HashMap;
import java.util.Map;

public class Content implements CypherDataModel {

	private final String CONTENT_FILE_NAME = "info";
	private String serviceId;
	private String contentId;
	private String contentName;
	private String venderName;
	private String contentKey;
	private Map<String, License> licenses = new HashMap<String, License>();

	public Content() {
		super();
	}

	public Content(String serviceId, AuthRequestParams request) {
		super();
		this.serviceId = serviceId;
		this.contentId = request.getContentId();
		this.contentName = request.getPolicyId();
		this.venderName = request.getUserId();
		this.contentKey = request.getPassword();
	}


	/**
	 * The index selects from the HashMap's iteration order, which does not follow the insertion
	 * order.
	 */
	private License getLicensesValue(int index) {

		if (licenses.size() < index) {
			return null;
		}


		Object value = (Object)licenses.values().toArray()[index];

		return (License)value;
	}

	/**
	 * The first license stored for an id is kept, and later ones with the same getLicenseId are
	 * ignored.
	 */
	public void addLicenseMap(License license) {

		if (this.licenses.containsKey(license.getLicenseId())){
			return ;
		}

		licenses.put(license.getLicenseId(), license);
	}

	public String getContentId() {
		return contentId;
	}

	public String getContentKey() {
		return contentKey;
	}

	public String getContentName() {
		return contentName;
	}

	public String getFileName() {
		return CONTENT_FILE_NAME;
	}

	public String getLicenseId() {
		return null;
	}

	/**
	 * Returns the live map, so changes by callers alter this content's licenses. setLicenses
	 * stores the given map itself.
	 */
	public Map<String, License> getLicenses() {
		return licenses;
	}

	public String getPolicyId() {
		return null;
	}

	public String getServiceId() {
		return serviceId;
	}

	public String getVenderName() {
		return venderName;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public void setContentKey(String contentKey) {
		this.contentKey = contentKey;
	}

	public void setContentName(String contentName) {
		this.contentName = contentName;
	}

	public void setLicenses(Map<String, License> licenses) {
		this.licenses = licenses;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public void setVenderName(String venderName) {
		this.venderName = venderName;
	}

}
