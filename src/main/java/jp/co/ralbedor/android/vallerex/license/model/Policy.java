/*
 * Holds one policy: its identifiers, a UseCondition and an InvalidCondition built from flag
 * integers, and dates in epoch milliseconds. Licensibility reads both conditions through
 * License.getPolicy to decide whether uses consume credits and which time violations invalidate a
 * license. getContentId and getLicenseId return null.
 */
package jp.co.ralbedor.android.vallerex.license.model;

import app.license2.LicenseInfo;

public class Policy implements CypherDataModel {


	private String policyId;
	private String serviceId;
	private String policyName;

	private UseCondition policyFlag;
	private InvalidCondition invalidFlag;

	private int validTerm;
	private long expiryDate;

	private int accessLimit;

	private long effectiveDate;

	/**
	 * Neither interval is set by the LicenseInfo constructor, so each stays 0 unless its setter is
	 * called.
	 */
	private int resubleInterval;
	private int timeCHeckIntervals;

	public Policy() {
		super();
	}

	/**
	 * Maps differently named source fields: policyFlag from getMaxIssueCount, invalidFlag from
	 * getIssuedCount, validTerm from getLicenseType and accessLimit from getStatus. Null dates
	 * leave 0.
	 */
	public Policy(String serviceId, LicenseInfo policy) {
		this();
		this.serviceId = serviceId;
		this.policyId = policy.getLicenseId();
		this.policyName = policy.getProductCode();
		this.policyFlag = new UseCondition(policy.getMaxIssueCount());
		this.invalidFlag = new InvalidCondition(policy.getIssuedCount());
		this.validTerm = policy.getLicenseType();
		this.accessLimit = policy.getStatus();
		java.util.Date effectiveDate = policy.getStartDate();
		if (effectiveDate != null)
			this.effectiveDate = effectiveDate.getTime();
		java.util.Date expiryDate = policy.getEndDate();
		if (expiryDate != null)
			this.expiryDate = expiryDate.getTime();
	}


	public int getAccessLimit() {
		return this.accessLimit;
	}

	public String getContentId() {
		return null;
	}

	public long getEffectiveDate() {
		return effectiveDate;
	}

	public long getExpiryDate() {
		return this.expiryDate;
	}

	/**
	 * Parses policyId as a decimal int and formats it as eight uppercase hex digits after "P".
	 * Example: "255" gives "P000000FF", and "-1" gives "PFFFFFFFF". Text that is not a number
	 * throws NumberFormatException.
	 */
	public String getFileName() {
		return String.format("P%08X", Integer.parseInt(this.policyId));
	}

	public InvalidCondition getInvalidFlag() {
		return this.invalidFlag;
	}

	/**
	 * The no-argument constructor leaves both conditions null, so these value getters need a
	 * condition set first.
	 */
	public int getInvalidFlagValue() {
		return this.invalidFlag.getValue();
	}

	public String getLicenseId() {
		return null;
	}

	public UseCondition getPolicyFlag() {
		return this.policyFlag;
	}

	public int getPolicyFlagValue() {
		return this.policyFlag.getValue();
	}

	public String getPolicyId() {
		return this.policyId;
	}

	public String getPolicyName() {
		return this.policyName;
	}

	public int getResubleInterval() {
		return this.resubleInterval;
	}

	public String getServiceId() {
		return this.serviceId;
	}

	public int getTimeCHeckIntervals() {
		return this.timeCHeckIntervals;
	}

	public int getValidTerm() {
		return this.validTerm;
	}

	public void setAccessLimit(int accessLimit) {
		this.accessLimit = accessLimit;
	}

	public void setEffectiveDate(long effectiveDate) {
		this.effectiveDate = effectiveDate;
	}

	public void setExpiryDate(long expiryDate) {
		this.expiryDate = expiryDate;
	}

	public void setInvalidFlag(InvalidCondition invalidFlag) {
		this.invalidFlag = invalidFlag;
	}

	public void setInvalidFlagValue(int invalidFlag) {
		this.invalidFlag = new InvalidCondition(invalidFlag);
	}

	public void setPolicyFlag(UseCondition policyFlag) {
		this.policyFlag = policyFlag;
	}

	public void setPolicyFlagValue(int policyFlag) {
		this.policyFlag = new UseCondition(policyFlag);

	}

	public void setPolicyId(String policyId) {
		this.policyId = policyId;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public void setResubleInterval(int resubleInterval) {
		this.resubleInterval = resubleInterval;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public void setTimeCHeckIntervals(int timeCHeckIntervals) {
		this.timeCHeckIntervals = timeCHeckIntervals;
	}

	public void setValidTerm(int validTerm) {
		this.validTerm = validTerm;
	}
}
