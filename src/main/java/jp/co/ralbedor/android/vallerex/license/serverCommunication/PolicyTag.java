/*
 * Holds one policy's fields as a plain bean filled by setters. The int fields start at -1 so that
 * a caller can tell a value never set from a real 0, while the String and Date fields start null.
 * No setter validates or normalizes its input.
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication;

import java.util.Date;

public class PolicyTag {
	/**
	 * Stays -1 until setPolicyFlg stores a value; invalidFlg, validTerm and accessLimit follow the
	 * same rule with their own setters.
	 */
	private int policyFlg = -1;
	private String policyId;
	private String policyName;
	private Date effectiveDate;
	private Date expiryDate;
	private int invalidFlg = -1;
	private int validTerm = -1;
	private int accessLimit = -1;

	public int getAccessLimit() { return accessLimit; }
	public Date getEffectiveDate() { return effectiveDate; }
	public Date getExpiryDate() { return expiryDate; }
	public int getInvalidFlg() { return invalidFlg; }
	public int getPolicyFlg() { return policyFlg; }
	public String getPolicyId() { return policyId; }
	public String getPolicyName() { return policyName; }
	public int getValidTerm() { return validTerm; }
	
	public void setAccessLimit(final int value) { accessLimit = value; }
	public void setEffectiveDate(final Date value) { effectiveDate = value; }
	public void setExpiryDate(final Date value) { expiryDate = value; }
	public void setInvalidFlg(final int value) { invalidFlg = value; }
	public void setPolicyFlg(final int value) { policyFlg = value; }
	public void setPolicyId(final String value) { policyId = value; }
	public void setPolicyName(final String value) { policyName = value; }
	public void setValidTerm(final int value) { validTerm = value; }
	
}
