package app.license.response;

import app.drm2.Result;
import app.xml.ResponseHandler;

public class ErrorResponseHandler extends ResponseHandler {
	private final String errorTag = "error";
	private final String messageTag = "message";
	private final String convertIdTag = "convert_id";
	
    public ErrorResponseHandler() {
		response = new Result();
	}

	@Override
	protected void handleTag(String localName) {
		// Text of the element just closed; elements with other names leave the Result unchanged.
		String tag = buffer.toString();
		if (localName.equals(errorTag)) {
			((Result) response).setCode(parseInt(tag));
		} else if (localName.equals(convertIdTag)) {
			((Result) response).setId(tag);
		} else if (localName.equals(messageTag)) {
			((Result) response).setMessage(tag);
		}
	}
}
