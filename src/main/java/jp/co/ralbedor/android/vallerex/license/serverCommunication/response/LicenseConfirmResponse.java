/*
 * Confirmation response exposing only result and description. Its envelope builds its own default
 * body, and nothing here decrypts or parses a payload.
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication.response;

public class LicenseConfirmResponse implements ICypherResponse {
	private CypherResponseEnvelope responseEnvelope = new CypherResponseEnvelope();

	public int getDescription() {
		return responseEnvelope.getDescription();
	}

	public String getResult() {
		return responseEnvelope.getResult();
	}

	public void setDescription(int description) {
		responseEnvelope.setDescription(description);
	}

	public void setResult(String result) {
		responseEnvelope.setResult(result);
	}
}
