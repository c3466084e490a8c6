/*
 * Collects the parameters of a license request; LicenseServerClient.requestLicenseData hands it to
 * RequestFactory.createAuthUrlRequest. Most object fields start null to mean unset, and the
 * primitive ints use -1 for that. userName, salt and extra instead start empty and are normalized
 * by their setters. The device ID is stored raw and returned with its hyphens removed.
 */
package app.license2;

import java.util.Date;

import vallerex.device.TextUtils2;

public class LicenseRequestParams {
	private String deviceId = null;
	private String productName = null;
	private String userId = null;
	private String commodityId = null;
	private Date issueDate = null;
	private Date startDate = null;
	private Date endDate = null;
	/**
	 * issueCount and pcLimit are primitive ints, so -1 serves as their unset marker.
	 */
	private int issueCount = -1;
	/**
	 * issueLimit and licenseVersion are Integer objects, so null can mean unset; their setters
	 * take an int and wrap it, so after a setter call they always hold a value.
	 */
	private Integer issueLimit = null;
	private String scheme = null;
	private Integer licenseVersion = null;
	private int pcLimit = -1;
	private String userName = "";
	private String appVersionName = null;
	private String appName = null;
	private String libraryVersion = null;
	private String libraryName = null;
	private String salt = "";
	private String extra = "";
	
	/**
	 * Removes every hyphen without other checks, so "12-34-56" becomes "123456"; a null ID stays
	 * null instead of throwing.
	 */
	private String stripDeviceIdHyphens() {
		if (null == deviceId) return null;
		else return deviceId.replace("-", "");
	}
	
	public void setLibraryVersion(String libraryVersion) {
		this.libraryVersion = libraryVersion;
	}

	public Integer getIssueLimit() {
		return issueLimit;
	}
	 
	public void setExtra(String extra) {
		// Input that TextUtils2.isEmptyOrZero accepts is stored as "", matching the initial value;
		// setSalt and setUserName apply the same rule to their fields.
		if (TextUtils2.isEmptyOrZero(extra)) this.extra = "";
		else this.extra = extra;
	}
	public String getScheme() {
		return scheme;
	}
	
	public void setProductName(String productName) {
		this.productName = productName;
	}
	
	public String getCommodityId() {
		return commodityId;
	}
	
	public String getAppVersionName() {
		return appVersionName;
	}
	
	public String getLibraryName() {
		return libraryName;
	}
	
	public String getLibraryVersion() {
		return libraryVersion;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public String getExtra() {
		return extra;
	}
	
	public String getProductName() {
		return productName;
	}
	
	public String getSalt() {
		return salt;
	}

	public void setIssueCount(int issueCount) {
		this.issueCount = issueCount;
	}
	
	public void setSalt(String salt) {
		if (TextUtils2.isEmptyOrZero(salt)) this.salt = "";
		else this.salt = salt;
	}

	public void setIssueDate(Date issueDate) {
		this.issueDate = issueDate;
	}
	
	public String getAppName() {
		return appName;
	}

	public void setPcLimit(int pcLimit) {
		this.pcLimit = pcLimit;
	}
	
	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	
	public String getUserId() {
		return userId;
	}
	
	public void setLicenseVersion(int licenseVersion) {
		this.licenseVersion = new Integer(licenseVersion);
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	
	public int getIssueCount() {
		return issueCount;
	}
	
	public void setIssueLimit(int issueLimit) {
		this.issueLimit = new Integer(issueLimit);
	}
	
	public void setUserName(String userName) {
		if (TextUtils2.isEmptyOrZero(userName)) this.userName = "";
		else this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}
	
	/**
	 * Stored exactly as given; hyphens are removed only on read, so the raw form is kept
	 * internally.
	 */
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	public Date getIssueDate() {
		return issueDate;
	}
	
	public void setScheme(String scheme) {
		this.scheme = scheme;
	}
	
	public int getPcLimit() {
		return pcLimit;
	}
	
	public void setCommodityId(String commodityId) {
		this.commodityId = commodityId;
	}
	
	/**
	 * Builds a hyphen-free string from the stored ID on each call rather than returning the field
	 * itself.
	 */
	public String getDeviceId() {
		return stripDeviceIdHyphens();
	}
	
	public void setAppVersionName(String appVersionName) {
		this.appVersionName = appVersionName;
	}
	
	public void setLibraryName(String libraryName) {
		this.libraryName = libraryName;
	}

	public Integer getLicenseVersion() {
		return licenseVersion;
	}
}
