/*
 * Fills an AppResponse, created with the device id passed to the constructor, from response XML
 * elements as each one closes. The deviceid, revision, result and description texts pass through
 * checkEmpty before being stored, alias is stored unchecked, and description is converted to an
 * int. The iv and encrypteddata elements store their text and then call decryptAndParse with this
 * handler and the constructor's key.
 */
package app.license.response;

import app.drm2.AppResponse;
import jp.co.ralbedor.android.vallerex.license.model.CypherXmlParser;

public class DeviceResponseHandler extends CypherXmlParser {
	private byte[] keyBytes;
	
	public DeviceResponseHandler(byte[] key, String deviceId) {
		keyBytes = key;
		parseResult = new AppResponse(deviceId);
	}

	@Override
	protected void element2Object(String localName) {
		String tag = elementValue.toString();
		// Names are compared with a case-sensitive equals against lowercase literals, so a
		// differently cased element matches no branch and is ignored.
		if (localName.equals("deviceid")) {
			checkEmpty(tag, "deviceid");
			((AppResponse) parseResult).setProviderToken(tag);
		} else if (localName.equals("alias")) {
			((AppResponse) parseResult).setProviderData(tag);
		} else if (localName.equals("revision")) {
			checkEmpty(tag, "revision");
			((AppResponse) parseResult).setProviderValue(tag);
		} else if (localName.equals("result")) {
			checkEmpty(tag, "result");
			((AppResponse) parseResult).setToken(tag);
		} else if (localName.equals("description")) {
			checkEmpty(tag, "description");
			((AppResponse) parseResult).setStatus(parseInt(tag));
		} else if (localName.equals("iv")) {
			((AppResponse) parseResult).setKey(tag);
			((AppResponse) parseResult).decryptAndParse(this, keyBytes);
		} else if (localName.equals("encrypteddata")) {
			((AppResponse) parseResult).setCryptoId(tag);
			((AppResponse) parseResult).decryptAndParse(this, keyBytes);
		}
	}
}
