package app.license.response;

import app.drm2.AppResponse;
import app.xml.ResponseHandler;

public class DeviceResponseHandler extends ResponseHandler {
	private byte[] keyBytes;
	
	/**
	 * The key array is kept as passed, not copied, and deviceId is set on the AppResponse before
	 * any tag is read.
	 */
	public DeviceResponseHandler(byte[] key, String deviceId) {
		keyBytes = key;
		response = new AppResponse(deviceId);
	}

	@Override
	protected void handleTag(String localName) {
		// Both iv and encrypteddata call decryptAndParse, so it runs once for each, and only the
		// later call has both values set.
		String tag = buffer.toString();
		if (localName.equals("deviceid")) {
			saveTag(tag, "deviceid");
			((AppResponse) response).setProviderToken(tag);
		} else if (localName.equals("alias")) {
			((AppResponse) response).setProviderData(tag);
		} else if (localName.equals("revision")) {
			saveTag(tag, "revision");
			((AppResponse) response).setProviderValue(tag);
		} else if (localName.equals("result")) {
			saveTag(tag, "result");
			((AppResponse) response).setToken(tag);
		} else if (localName.equals("description")) {
			saveTag(tag, "description");
			((AppResponse) response).setStatus(parseInt(tag));
		} else if (localName.equals("iv")) {
			((AppResponse) response).setKey(tag);
			((AppResponse) response).decryptAndParse(this, keyBytes);
		} else if (localName.equals("encrypteddata")) {
			((AppResponse) response).setCryptoId(tag);
			((AppResponse) response).decryptAndParse(this, keyBytes);
		}
	}
}
