/*
 * License issue response. Its body holds license, policy and content lists, plus issue date and
 * allowable time lag, and is shared with the envelope that decrypts and parses the payload. The
 * add methods append one entry at a time to the body's lists. Server time lives in that same
 * shared body.
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication.response;

import java.util.Date;
import java.util.List;

import jp.co.ralbedor.android.vallerex.license.model.CypherXmlParser;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.ContentTag;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.LicenseTag;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.PolicyTag;

public class LicenseIssueResponse implements ICypherResponse {
	private LicenseIssueResponseBody body = new LicenseIssueResponseBody();
	private CypherResponseEnvelope responseEnvelope = new CypherResponseEnvelope(
			body);

	/**
	 * Appends to the body's own list. A null list installed through the body's setter would make
	 * this throw.
	 */
	public void addContent(ContentTag contentTag) {
		body.getContents().add(contentTag);
	}

	public void addLicense(LicenseTag licenseTag) {
		body.getLicenses().add(licenseTag);
	}

	public void addPolicy(PolicyTag policy) {
		body.getPolicies().add(policy);
	}

	/**
	 * Converts the stored seconds to milliseconds, e.g. 30 becomes 30000. An unset lag is -1 in
	 * the body, so this returns -1000. The multiply is done in int before widening to long, so
	 * 2147484 or more wraps around.
	 */
	public long getAllowableTimeLag() {
		return body.getAllowableTimeLag() * 1000;
	}

	/**
	 * Returns the body's live list, so changes made by the caller alter this response.
	 */
	public List<ContentTag> getContents() {
		return body.getContents();
	}

	public int getDescription() {
		return responseEnvelope.getDescription();
	}

	public Date getIssueDate() {
		return body.getIssueDate();
	}

	public String getIv() {
		return responseEnvelope.getIv();
	}

	public List<LicenseTag> getLicenses() {
		return body.getLicenses();
	}

	public List<PolicyTag> getPolicies() {
		return body.getPolicies();
	}

	public String getResult() {
		return responseEnvelope.getResult();
	}

	public Date getServerTime() {
		return responseEnvelope.getServerTime();
	}

	public void parseCore(CypherXmlParser handler, byte[] key) {
		responseEnvelope.parseCore(handler, key);
	}

	/**
	 * Takes seconds, the unit getAllowableTimeLag scales from.
	 */
	public void setAllowableTimeLag(int timeLag) {
		body.setAllowableTimeLag(timeLag);
	}

	public void setDescription(int description) {
		responseEnvelope.setDescription(description);
	}

	public void setEncryptedData(String encryptedData) {
		responseEnvelope.setEncryptedData(encryptedData);
	}

	public void setIssueDate(Date issueDate) {
		body.setIssueDate(issueDate);
	}

	public void setIv(String iv) {
		responseEnvelope.setIv(iv);
	}

	public void setResult(String result) {
		responseEnvelope.setResult(result);
	}

	public void setServerTime(Date serverTime) {
		responseEnvelope.setServerTime(serverTime);
	}
}
