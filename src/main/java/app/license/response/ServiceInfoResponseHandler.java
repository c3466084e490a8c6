package app.license.response;

import app.drm2.ConfigResponse;
import app.xml.ResponseHandler;

/**
 * Reads a service description without decryption: no key is held, and encrypteddata is stored as
 * plain text.
 */
public class ServiceInfoResponseHandler extends ResponseHandler {

    public ServiceInfoResponseHandler() {
		response = new ConfigResponse();
	}

	@Override
	protected void handleTag(String localName) {
		// description uses Integer.valueOf, which throws NumberFormatException on empty or
		// non-numeric text.
		String tag = buffer.toString();
		if (localName.equals("serviceinfo")) {
			// container element, nothing to store
		} else if (localName.equals("serviceid")) {
			((ConfigResponse) response).setHeader(tag);
		} else if (localName.equals("publickey")) {
			saveTag(tag, "publickey");
			((ConfigResponse) response).setToken(tag);
		} else if (localName.equals("algorithm")) {
			((ConfigResponse) response).setCryptoId(tag);
		} else if (localName.equals("keylength")) {
			((ConfigResponse) response).setCount(parseInt(tag));
		} else if (localName.equals("mode")) {
			((ConfigResponse) response).setSender(tag);
		} else if (localName.equals("serviceflags")) {
			((ConfigResponse) response).setTtl(parseInt(tag));
		} else if (localName.equals("hardwareinfo")) {
			((ConfigResponse) response).setVersion(parseInt(tag));
		} else if (localName.equals("result")) {
			((ConfigResponse) response).setRegion(tag);
		} else if (localName.equals("description")) {
			((ConfigResponse) response).setCode(Integer.valueOf(tag));
		} else if (localName.equals("version")) {
			((ConfigResponse) response).setLocale(tag);
		} else if (localName.equals("encrypteddata")) {
			((ConfigResponse) response).setZone(tag);
		}
	}
}
