/*
 * Mutable bean describing one license: its identifiers, its validity dates, and integer counts,
 * type and status, filled in and read through setters and getters.
 */
package app.license2;

import java.util.Date;

public class LicenseInfo {
	private String licenseId;
	private String productCode;
	/**
	 * The Date fields are stored and returned by reference, so changing a returned Date also
	 * changes this object's state.
	 */
	private Date startDate;
	private Date endDate;
	/**
	 * All four int fields start at -1, so a reader can tell a value never set from a real zero,
	 * such as an issuedCount of 0.
	 */
	private int maxIssueCount = -1;
	private int issuedCount = -1;
	private int licenseType = -1;
	private int status = -1;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	public void setLicenseId(String licenseId) {
		this.licenseId = licenseId;
	}
	
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	
	public Date getStartDate() {
		return startDate;
	}
	
	public void setIssuedCount(int issuedCount) {
		this.issuedCount = issuedCount;
	}
	
	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}
	
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	
	public Date getEndDate() {
		return endDate;
	}

	public void setMaxIssueCount(int maxIssueCount) {
		this.maxIssueCount = maxIssueCount;
	}
	
	public int getIssuedCount() {
		return issuedCount;
	}
	
	public void setLicenseType(int licenseType) {
		this.licenseType = licenseType;
	}
	
	public int getMaxIssueCount() {
		return maxIssueCount;
	}
	
	public String getLicenseId() {
		return licenseId;
	}
	
	public String getProductCode() {
		return productCode;
	}
	
	public int getLicenseType() {
		return licenseType;
	}
}
