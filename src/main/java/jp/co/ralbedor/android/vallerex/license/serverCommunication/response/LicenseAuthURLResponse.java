/*
 * Response carrying an authentication URL. The body holding authURL is passed to the envelope, so
 * both share one object, and parseCore decrypts and parses the payload through the envelope.
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication.response;

import jp.co.ralbedor.android.vallerex.license.model.CypherXmlParser;

public class LicenseAuthURLResponse implements ICypherResponse {
	private LicenseAuthURLResponseBody body = new LicenseAuthURLResponseBody();
	/**
	 * Field initialisers run in declaration order, so body already exists when this line builds
	 * the envelope around it. Swapping the two lines would hand the envelope a null body.
	 */
	private CypherResponseEnvelope responseEnvelope = new CypherResponseEnvelope(body);

	public String getAuthUrl() {
		return body.getAuthURL();
	}

	public int getDescription() {
		return responseEnvelope.getDescription();
	}

	public String getIv() {
		return responseEnvelope.getIv();
	}

	public String getResult() {
		return responseEnvelope.getResult();
	}

	public void parseCore(CypherXmlParser handler, byte[] key) {
		responseEnvelope.parseCore(handler, key);
	}

	public void setAuthURL(String authURL) {
		body.setAuthURL(authURL);
	}

	public void setDescription(int description) {
		responseEnvelope.setDescription(description);
	}

	public void setEncryptedData(String encryptedData) {
		responseEnvelope.setEncryptedData(encryptedData);
	}

	public void setIv(String iv) {
		responseEnvelope.setIv(iv);
	}

	public void setResult(String result) {
		responseEnvelope.setResult(result);
	}
}
