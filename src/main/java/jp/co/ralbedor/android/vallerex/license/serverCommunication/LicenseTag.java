/*
 * Holds the fields of one license as a mutable bean, with no logic beyond getters and setters
 * except for normalizing a few strings. Unset int fields carry -1, and the two Integer limits stay
 * null until their setters run, so callers can tell a missing value from zero. The license id is
 * stored as given but always read back with hyphens stripped.
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication;

import java.util.Date;

import jp.co.ralbedor.android.vallerex.license.util.LicenseUtil;

public class LicenseTag {
	private String licenseId;
	private String userId;
	private String password;
	private String salesId;
	private String contentId;
	private Date startDate;
	private Date endContractDate;
	private String policyId;
	private String commodityId;
	private Date time;
	/**
	 * -1 marks a credit count that was never set, so it is distinct from a real count of 0.
	 */
	private int creditsLeft = -1;
	/**
	 * Stays null, not 0, until setLicensiblePC is called, so a caller must check for null before
	 * unboxing.
	 */
	private Integer licensiblePC = null;
	private Integer licensibleIssue = null;
	/**
	 * Stays -1 until setError stores a code.
	 */
	private int error = -1;
	
	/**
	 * Starts as "" and setDeviceId maps null or empty input back to "", so getDeviceId never
	 * returns null.
	 */
	private String deviceId = "";
	private String alias = "";
	private String uniqueMachineIdForAddedDeviceId = "";
	private String spki;
	private String spkiHashAlgorithm;
	
	public String getAlias() { return alias; }
	public String getCommodityId() { return commodityId; }
	public String getContentId() { return contentId; }
	public int getCreditsLeft() { return creditsLeft; }
	public String getDeviceId() { return deviceId; }
	public Date getEndContractDate() { return endContractDate; }
	public int getError() { return error; }
	/**
	 * Returns the id with every "-" removed, so "AB-12-CD" becomes "AB12CD"; no getter returns the
	 * hyphenated form.
	 */
	public String getLicenseId() { return getLicenseIdNoHyphen(); }
	public Integer getLicensibleIssue() { return licensibleIssue; }
	public Integer getLicensiblePC() { return licensiblePC; }
	public String getPassword() { return password; }
	public String getPolicyId() { return policyId; }
	public String getSalesId() { return salesId; }
	public String getSpki() { return spki; }
	public String getSpkiHashAlgorithm() {return spkiHashAlgorithm;}
	public Date getStartDate() { return startDate; }
	public Date getTime() { return time; }
	public String getUniqueMachineIdForAddedDeviceId() {
		return uniqueMachineIdForAddedDeviceId;
	}
	public String getUserId() { return userId; }
	
	private String getLicenseIdNoHyphen() {
		// A null id is returned as null instead of letting replace throw.
		if (licenseId == null)
			return null;
		return licenseId.replace("-", "");
	}
	
	public void setAlias(final String value) {
		// Null and empty input both become "", which keeps alias non-null for any caller.
		alias = LicenseUtil.isStringNullOrEmpty(value) ? "" : value;
	}
	public void setCommodityId(final String value) { commodityId = value; }
	public void setContentId(final String value) { contentId = value; }
	public void setCreditsLeft(final int value) { creditsLeft = value; }
	public void setDeviceId(final String value) { deviceId = LicenseUtil.isStringNullOrEmpty(value) ? "" : value; }
	public void setEndContractDate(final Date value) { endContractDate = value; }
	public void setError(final int value) { error = value; }
	public void setLicenseId(final String value) { licenseId = value; }
	/**
	 * Boxes the int, so the null "not set" state ends only once a value arrives; the same holds
	 * for setLicensiblePC below.
	 */
	public void setLicensibleIssue(final int value) { licensibleIssue = new Integer(value); }
	public void setLicensiblePC(final int value) {	licensiblePC = new Integer(value); }
	public void setPassword(final String value) { password = value; }
	public void setPolicyId(final String value) { policyId = value; }
	public void setSalesId(final String value) { salesId = value; }
	public void setSpki(final String value) { spki = value; }
	public void setSpkiHashAlgorithm(final String value) {spkiHashAlgorithm = value;}
	public void setStartDate(final Date value) { startDate = value; }
	public void setTime(final Date value) { time = value; }
	public void setUniqueMachineIdForAddedDeviceId(final String value) {
		uniqueMachineIdForAddedDeviceId = LicenseUtil.isStringNullOrEmpty(value) ? "" : value;
	}
	public void setUserId(final String value) { userId = value; }
}
