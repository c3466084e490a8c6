package app.license.response;

import app.drm2.DelegatingResponse;
import app.xml.ResponseHandler;

/**
 * Reads a service response. serviceinfo is only a container, and every other listed child sets one
 * field.
 */
public class ServiceResponseHandler extends ResponseHandler {
	private final String resultTag = "result";
	private final String descriptionTag = "description";
	private final String ivTag = "iv";
	private final String encryptedDataTag = "encrypteddata";
	private final String serverTimeTag = "servertime";
	private final String serviceInfoTag = "serviceinfo";
	private final String serviceIdTag = "serviceid";
	private final String serviceNameTag = "servicename";
	private final String serviceKeyTag = "servicekey";
	private final String serviceFlagsTag = "serviceflags";
	private final String hardwareInfoTag = "hardwareinfo";
	private final String algorithmTag = "algorithm";
	private final String modeTag = "mode";
	private byte[] keyBytes;
	
	/**
	 * The key array is kept as passed, not copied.
	 */
	public ServiceResponseHandler(byte[] key) {
		this.keyBytes = key;
		response = new DelegatingResponse();
	}

	@Override
	protected void handleTag(String localName) {
		// decryptAndParse runs after both iv and encrypteddata, and only the later call has both
		// values set.
		String tag = buffer.toString();
		if (localName.equals(serviceInfoTag)) {
			// container element, nothing to store
		} else if (localName.equals(serverTimeTag)) {
			((DelegatingResponse) response).setTimestamp(parseDate(tag));
		} else if (localName.equals(serviceIdTag)) {
			// saveTag is called for service id, name and key as well as for result and
			// description. The other fields are only set on the response.
			saveTag(tag, serviceIdTag);
			((DelegatingResponse) response).setRegion(tag);
		} else if (localName.equals(serviceNameTag)) {
			saveTag(tag, serviceNameTag);
			((DelegatingResponse) response).setZone(tag);
		} else if (localName.equals(serviceKeyTag)) {
			saveTag(tag, serviceKeyTag);
			((DelegatingResponse) response).setLocale(tag);
		} else if (localName.equals(serviceFlagsTag)) {
			((DelegatingResponse) response).setCount(parseInt(tag));
		} else if (localName.equals(hardwareInfoTag)) {
			((DelegatingResponse) response).setVersion(parseInt(tag));
		} else if (localName.equals(algorithmTag)) {
			((DelegatingResponse) response).setSender(tag);
		} else if (localName.equals(modeTag)) {
			((DelegatingResponse) response).setToken(tag);
		} else if (localName.equals(resultTag)) {
			saveTag(tag, resultTag);
			((DelegatingResponse) response).setXml(tag);
		} else if (localName.equals(descriptionTag)) {
			saveTag(tag, descriptionTag);
			((DelegatingResponse) response).setStatus(parseInt(tag));
		} else if (localName.equals(ivTag)) {
			((DelegatingResponse) response).setKey(tag);
			((DelegatingResponse) response).decryptAndParse(this, keyBytes);
		} else if (localName.equals(encryptedDataTag)) {
			((DelegatingResponse) response).setCryptoId(tag);
			((DelegatingResponse) response).decryptAndParse(this, keyBytes);
		}
	}
}
