/*
 * Holds a service's id, name, key and content cipher settings as a CypherDataModel, and its file
 * name is always "info". The CommodityInfo constructor takes the id from the commodity name, the
 * name from the code and the key from the URL. contAlgorithm and contMode start as "", and
 * lastCheckDate starts at 1.
 */
package jp.co.ralbedor.android.vallerex.license.model;

import app.license2.CommodityInfo;

import java.util.Locale;

public class Service implements CypherDataModel {

	private final String SERVICE_FILE_NAME = "info";
	private String serviceId;
	private String serviceName;
	private String serviceKey;
	private int keyLength;
	private String contAlgorithm = "";
	private String contMode = "";
	private long lastCheckDate = 1L;

	public Service() {
		super();
	}

	public Service(CommodityInfo commodity) {
		super();
		this.serviceId = commodity.getCommodityName();
		if (this.serviceId != null) {
			// Locale.ENGLISH keeps the upper-casing the same on every device locale.
			this.serviceId = this.serviceId.toUpperCase(Locale.ENGLISH);
		}
		this.serviceName = commodity.getCommodityCode();
		this.serviceKey = commodity.getCommodityUrl();
		// Needs a non-null key. Later setServiceKey calls leave keyLength unchanged.
		this.keyLength = this.serviceKey.length();
	}

	public String getContAlgorithm() {
		return contAlgorithm;
	}

	public String getContMode() {
		return contMode;
	}

	public String getContentId() {
		return null;
	}


	public String getFileName() {
		return SERVICE_FILE_NAME;
	}

	public int getKeyLength() {
		return keyLength;
	}

	public long getLastCheckDate() {
		return lastCheckDate;
	}

	public String getLicenseId() {
		return null;
	}

	public String getPolicyId() {
		return null;
	}


	public String getServiceId() {
		return serviceId;
	}

	public String getServiceKey() {
		return serviceKey;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setContAlgorithm(String contAlgorithm) {
		this.contAlgorithm = contAlgorithm;
	}

	public void setContMode(String contMode) {
		this.contMode = contMode;
	}


	public void setKeyLength(int keyLength) {
		this.keyLength = keyLength;
	}

	public void setLastCheckDate(long lastCheckDate) {
		this.lastCheckDate = lastCheckDate;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public void setServiceKey(String serviceKey) {
		this.serviceKey = serviceKey;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
}
