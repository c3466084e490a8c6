/*
 * Holds three byte arrays for a request; each setter stores the given array reference and each
 * getter returns a stored reference, with no copying or checks.
 */
package jp.co.ralbedor.android.vallerex.monitor;

public class HttpsRequest {

	private byte[] token;
	private byte[] header;
	private byte[] payload;

	public byte[] getToken() {
		return this.payload;
	}

	public byte[] getHeader() {
		return this.header;
	}

	public byte[] getPayload() {
		return this.token;
	}

	public void setToken(byte[] token) {
		this.payload = token;
	}

	public void setHeader(byte[] header) {
		this.header = header;
	}

	public void setPayload(byte[] payload) {
		this.token = payload;
	}
}
