/*
 * Mutable holder for the user id, password, content id and policy id of an authentication request;
 * each field is null until its setter runs, and no value is checked.
 */
package app.license2;

public class AuthRequestParams {
	private String contentId;
	public String getContentId() {
		return contentId;
	}
	public void setContentId(String contentId) {
		this.contentId = contentId;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getPolicyId() {
		return policyId;
	}
	public void setPolicyId(String policyId) {
		this.policyId = policyId;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	private String userId;
	private String password;
	private String policyId;

}
