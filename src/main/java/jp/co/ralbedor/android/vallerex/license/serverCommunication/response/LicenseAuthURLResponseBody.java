/*
 * Response body that adds only the authentication URL string to the shared service fields.
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication.response;

public class LicenseAuthURLResponseBody extends CypherResponseBody {
	private String authURL;

	public String getAuthURL() {
		return authURL;
	}

	public void setAuthURL(String authURL) {
		this.authURL = authURL;
	}
}
