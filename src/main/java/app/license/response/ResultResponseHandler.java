/*
 * Fills a StatusResponse from a response with only two fields: the result text, stored through
 * setXml, and the description, converted with parseInt and stored as the status. Both texts go
 * through checkEmpty first, and nothing is decrypted.
 */
package app.license.response;

import app.drm2.StatusResponse;
import jp.co.ralbedor.android.vallerex.license.model.CypherXmlParser;

public class ResultResponseHandler extends CypherXmlParser {
	private final String resultTag = "result";
	private final String descriptionTag = "description";
	
    public ResultResponseHandler() {
		super();
		
		parseResult = new StatusResponse();
	}

	@Override
	protected void element2Object(String localName) {
		String tag = elementValue.toString();
		if (localName.equals(resultTag)) {
			checkEmpty(tag, resultTag);
			((StatusResponse) parseResult).setXml(tag);
		} else if (localName.equals(descriptionTag)) {
			checkEmpty(tag, descriptionTag);
			((StatusResponse) parseResult).setStatus(parseInt(tag));
		}
	}
}
