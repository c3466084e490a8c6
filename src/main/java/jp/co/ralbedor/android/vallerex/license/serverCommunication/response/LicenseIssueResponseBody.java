/*
 * Response body for license issuing. It starts with empty license, policy and content lists and an
 * allowable time lag of -1, on top of the shared service fields.
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication.response;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.ralbedor.android.vallerex.license.serverCommunication.ContentTag;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.LicenseTag;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.PolicyTag;

/**
 * 電子ライセンスを発行する際のレスポンスのボディ部分
 */
public class LicenseIssueResponseBody extends CypherResponseBody {
	/**
	 * -1 marks "not set". LicenseIssueResponse multiplies whatever is stored here by 1000 when
	 * reading it.
	 */
	private int allowableTimeLag = -1;
	private List<LicenseTag> licenses;
	private Date issueDate;
	private List<PolicyTag> policies;
	private List<ContentTag> contents;

	public LicenseIssueResponseBody() {
		super();
		// Lists start empty and non-null, so the add methods of LicenseIssueResponse can append
		// without checks. The setters replace them outright and accept null.
		licenses = new ArrayList<LicenseTag>();
		policies = new ArrayList<PolicyTag>();
		contents = new ArrayList<ContentTag>();
	}

	public int getAllowableTimeLag() {
		return allowableTimeLag;
	}

	public List<ContentTag> getContents() {
		return contents;
	}

	public Date getIssueDate() {
		return issueDate;
	}

	public List<LicenseTag> getLicenses() {
		return licenses;
	}

	public List<PolicyTag> getPolicies() {
		return policies;
	}

	public void setAllowableTimeLag(int allowableTimeLag) {
		this.allowableTimeLag = allowableTimeLag;
	}

	public void setContents(List<ContentTag> contents) {
		this.contents = contents;
	}

	public void setIssueDate(Date issueDate) {
		this.issueDate = issueDate;
	}

	public void setLicenses(List<LicenseTag> licenses) {
		this.licenses = licenses;
	}

	public void setPolicies(List<PolicyTag> policies) {
		this.policies = policies;
	}
}
