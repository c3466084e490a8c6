/*
 * Fills a Result from an error response: the error element's text becomes an int code through
 * parseInt, convert_id becomes the id, and message becomes the message. No text goes through
 * checkEmpty and nothing is decrypted, so this handler takes no key.
 */
package app.license.response;

import app.drm2.Result;
import jp.co.ralbedor.android.vallerex.license.model.CypherXmlParser;

public class ErrorResponseHandler extends CypherXmlParser {
	private final String errorTag = "error";
	private final String messageTag = "message";
	private final String convertIdTag = "convert_id";
	
    public ErrorResponseHandler() {
		parseResult = new Result();
	}

	@Override
	protected void element2Object(String localName) {
		String tag = elementValue.toString();
		if (localName.equals(errorTag)) {
			((Result) parseResult).setCode(parseInt(tag));
		} else if (localName.equals(convertIdTag)) {
			((Result) parseResult).setId(tag);
		} else if (localName.equals(messageTag)) {
			((Result) parseResult).setMessage(tag);
		}
	}
}
