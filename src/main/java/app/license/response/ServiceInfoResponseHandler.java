/*
 * Fills a ConfigResponse from a service information response, with one setter for each known
 * element name and nothing for other names. Only publickey passes through checkEmpty. keylength,
 * serviceflags and hardwareinfo are converted with the inherited parseInt. description uses
 * Integer.valueOf directly, which throws NumberFormatException for text that is not a decimal
 * integer, such as an empty string. encrypteddata is stored as plain text without being decrypted,
 * and the handler holds no key.
 */
package app.license.response;

import app.drm2.ConfigResponse;
import jp.co.ralbedor.android.vallerex.license.model.CypherXmlParser;

public class ServiceInfoResponseHandler extends CypherXmlParser {

    public ServiceInfoResponseHandler() {
		parseResult = new ConfigResponse();
	}

	@Override
	protected void element2Object(String localName) {
		String tag = elementValue.toString();
		if (localName.equals("serviceinfo")) {
			// container element, nothing to store
		} else if (localName.equals("serviceid")) {
			((ConfigResponse) parseResult).setHeader(tag);
		} else if (localName.equals("publickey")) {
			checkEmpty(tag, "publickey");
			((ConfigResponse) parseResult).setToken(tag);
		} else if (localName.equals("algorithm")) {
			((ConfigResponse) parseResult).setCryptoId(tag);
		} else if (localName.equals("keylength")) {
			((ConfigResponse) parseResult).setCount(parseInt(tag));
		} else if (localName.equals("mode")) {
			((ConfigResponse) parseResult).setSender(tag);
		} else if (localName.equals("serviceflags")) {
			((ConfigResponse) parseResult).setTtl(parseInt(tag));
		} else if (localName.equals("hardwareinfo")) {
			((ConfigResponse) parseResult).setVersion(parseInt(tag));
		} else if (localName.equals("result")) {
			((ConfigResponse) parseResult).setRegion(tag);
		} else if (localName.equals("description")) {
			((ConfigResponse) parseResult).setCode(Integer.valueOf(tag));
		} else if (localName.equals("version")) {
			((ConfigResponse) parseResult).setLocale(tag);
		} else if (localName.equals("encrypteddata")) {
			((ConfigResponse) parseResult).setZone(tag);
		}
	}
}
