/*
 * Fills a DelegatingResponse from a service response, sending each closing element's text to one
 * setter by name and ignoring names it does not know. servertime is parsed as a date, and
 * serviceflags, hardwareinfo and description are converted to ints. The iv and encrypteddata
 * elements store their text first and then call decryptAndParse with this handler and the
 * constructor's key, so the stored value is already set when that call runs.
 */
package app.license.response;

import app.drm2.DelegatingResponse;
import jp.co.ralbedor.android.vallerex.license.model.CypherXmlParser;

public class ServiceResponseHandler extends CypherXmlParser {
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
	/**
	 * Key passed to the constructor, handed unchanged to each decryptAndParse call.
	 */
	private byte[] keyBytes;
	
	public ServiceResponseHandler(byte[] key) {
		this.keyBytes = key;
		parseResult = new DelegatingResponse();
	}

	@Override
	protected void element2Object(String localName) {
		String tag = elementValue.toString();
		if (localName.equals(serviceInfoTag)) {
			// container element, nothing to store
		} else if (localName.equals(serverTimeTag)) {
			((DelegatingResponse) parseResult).setTimestamp(parseDate(tag));
		} else if (localName.equals(serviceIdTag)) {
			// serviceid, servicename and servicekey must all pass checkEmpty. servicename is
			// stored through setZone and servicekey through setLocale, so code reading this result
			// finds them under those setters' fields.
			checkEmpty(tag, serviceIdTag);
			((DelegatingResponse) parseResult).setRegion(tag);
		} else if (localName.equals(serviceNameTag)) {
			checkEmpty(tag, serviceNameTag);
			((DelegatingResponse) parseResult).setZone(tag);
		} else if (localName.equals(serviceKeyTag)) {
			checkEmpty(tag, serviceKeyTag);
			((DelegatingResponse) parseResult).setLocale(tag);
		} else if (localName.equals(serviceFlagsTag)) {
			((DelegatingResponse) parseResult).setCount(parseInt(tag));
		} else if (localName.equals(hardwareInfoTag)) {
			((DelegatingResponse) parseResult).setVersion(parseInt(tag));
		} else if (localName.equals(algorithmTag)) {
			((DelegatingResponse) parseResult).setSender(tag);
		} else if (localName.equals(modeTag)) {
			((DelegatingResponse) parseResult).setToken(tag);
		} else if (localName.equals(resultTag)) {
			// result and description are also checked with checkEmpty, and the status is the
			// description converted by parseInt. By contrast, algorithm and mode above are stored
			// unchecked, as the sender and the token.
			checkEmpty(tag, resultTag);
			((DelegatingResponse) parseResult).setXml(tag);
		} else if (localName.equals(descriptionTag)) {
			checkEmpty(tag, descriptionTag);
			((DelegatingResponse) parseResult).setStatus(parseInt(tag));
		} else if (localName.equals(ivTag)) {
			((DelegatingResponse) parseResult).setKey(tag);
			((DelegatingResponse) parseResult).decryptAndParse(this, keyBytes);
		} else if (localName.equals(encryptedDataTag)) {
			((DelegatingResponse) parseResult).setCryptoId(tag);
			((DelegatingResponse) parseResult).decryptAndParse(this, keyBytes);
		}
	}
}
