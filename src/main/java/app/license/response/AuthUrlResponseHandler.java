/*
 * Fills a SimpleResponse from a response's XML elements as each one closes, sending each known
 * element name to one setter and ignoring every other name. The result and description texts go
 * through checkEmpty before being stored, and description is stored as an int. The iv and
 * encrypteddata elements each store their text and then call decryptAndParse with this handler and
 * the key given to the constructor.
 */
package app.license.response;

import app.drm2.SimpleResponse;
import jp.co.ralbedor.android.vallerex.license.model.CypherXmlParser;

public class AuthUrlResponseHandler extends CypherXmlParser {
	private final String resultTag = "result";
	private final String descriptionTag = "description";
	private final String ivTag = "iv";
	private final String encryptedDataTag = "encrypteddata";
	private final String authUrlTag = "authurlbeforeissue";
	/**
	 * Holds the key array the caller passed in, not a copy, and hands it unchanged to every
	 * decryptAndParse call.
	 */
	private byte[] keyBytes;
	
    public AuthUrlResponseHandler(byte[] key) {
		this.keyBytes = key;
		parseResult = new SimpleResponse();
	}

	@Override
	protected void element2Object(String localName) {
		String tag = elementValue.toString();
		if (localName.equals(authUrlTag)) {
			((SimpleResponse) parseResult).setHeaderName(tag);
		} else if (localName.equals(resultTag)) {
			checkEmpty(tag, resultTag);
			((SimpleResponse) parseResult).setToken(tag);
		} else if (localName.equals(descriptionTag)) {
			checkEmpty(tag, descriptionTag);
			((SimpleResponse) parseResult).setStatus(parseInt(tag));
		} else if (localName.equals(ivTag)) {
			((SimpleResponse) parseResult).setKey(tag);
			((SimpleResponse) parseResult).decryptAndParse(this, keyBytes);
		} else if (localName.equals(encryptedDataTag)) {
			((SimpleResponse) parseResult).setCryptoId(tag);
			((SimpleResponse) parseResult).decryptAndParse(this, keyBytes);
		}
	}
}
