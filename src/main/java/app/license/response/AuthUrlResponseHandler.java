package app.license.response;

import app.drm2.SimpleResponse;
import app.xml.ResponseHandler;

public class AuthUrlResponseHandler extends ResponseHandler {
	private final String resultTag = "result";
	private final String descriptionTag = "description";
	private final String ivTag = "iv";
	private final String encryptedDataTag = "encrypteddata";
	private final String authUrlTag = "authurlbeforeissue";
	private byte[] keyBytes;
	
    /**
     * The key array is kept as passed, not copied, and is given to every decryptAndParse call.
     */
    public AuthUrlResponseHandler(byte[] key) {
		this.keyBytes = key;
		response = new SimpleResponse();
	}

	@Override
	protected void handleTag(String localName) {
		// decryptAndParse runs after both iv and encrypteddata, and only the later of the two
		// calls has both values set.
		String tag = buffer.toString();
		if (localName.equals(authUrlTag)) {
			((SimpleResponse) response).setHeaderName(tag);
		} else if (localName.equals(resultTag)) {
			saveTag(tag, resultTag);
			((SimpleResponse) response).setToken(tag);
		} else if (localName.equals(descriptionTag)) {
			saveTag(tag, descriptionTag);
			((SimpleResponse) response).setStatus(parseInt(tag));
		} else if (localName.equals(ivTag)) {
			((SimpleResponse) response).setKey(tag);
			((SimpleResponse) response).decryptAndParse(this, keyBytes);
		} else if (localName.equals(encryptedDataTag)) {
			((SimpleResponse) response).setCryptoId(tag);
			((SimpleResponse) response).decryptAndParse(this, keyBytes);
		}
	}
}
