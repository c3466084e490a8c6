/*
 * Response to a device-id request. A DeviceIdResponseBody holds the device tag and is shared with
 * a CypherResponseEnvelope, which holds result, IV and payload and decrypts them in parseCore.
 * Alias, id and revision go through the body's tag; everything else goes through the envelope.
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication.response;

import jp.co.ralbedor.android.vallerex.license.model.CypherXmlParser;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.LicenseeDeviceTag;

public class DeviceIdResponse implements ICypherResponse {
	private static final String ERROR = "error";

	private static final String SUCCESSS = "success";

	private DeviceIdResponseBody body;
	private CypherResponseEnvelope responseEnvelope;

	/**
	 * deviceType picks the tag class in the body. Any value other than "AND" or "APP" leaves the
	 * tag null, and the alias, id and revision accessors then throw NullPointerException until
	 * setDeviceTag supplies one.
	 */
	public DeviceIdResponse(String deviceType) {
		body = new DeviceIdResponseBody(deviceType);

		responseEnvelope = new CypherResponseEnvelope(body);
	}

	public String getAlias() {
		return body.getDeviceTag().getAlias();
	}

	public int getDescription() {
		return responseEnvelope.getDescription();
	}

	public String getDeviceId() {
		return body.getDeviceTag().getDeviceId();
	}

	public LicenseeDeviceTag getDeviceTag() {
		return body.getDeviceTag();
	}

	public String getIv() {
		return responseEnvelope.getIv();
	}

	public String getResult() {
		return responseEnvelope.getResult();
	}

	public String getRevision() {
		return body.getDeviceTag().getRevision();
	}

	/**
	 * Only the exact lower-case string "error" counts as an error. A null result throws
	 * NullPointerException because equals is called on it.
	 */
	public boolean isError() {
		return responseEnvelope.getResult().equals(ERROR);
	}

	public void parseCore(CypherXmlParser handler, byte[] key) {
		responseEnvelope.parseCore(handler, key);
	}

	public void setAlias(String alias) {
		body.getDeviceTag().setAlias(alias);
	}

	public void setDescription(int description) {
		responseEnvelope.setDescription(description);
	}

	public void setDeviceId(String deviceId) {
		body.getDeviceTag().setDeviceId(deviceId);
	}

	public void setDeviceTag(LicenseeDeviceTag deviceTag) {
		body.setDeviceTag(deviceTag);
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

	public void setRevision(String revision) {
		body.getDeviceTag().setRevision(revision);
	}
}
