package app.license.response;

import app.drm2.StatusResponse;
import app.xml.ResponseHandler;

public class ResultResponseHandler extends ResponseHandler {
	private final String resultTag = "result";
	private final String descriptionTag = "description";
	
    public ResultResponseHandler() {
		super();
		
		response = new StatusResponse();
	}

	@Override
	protected void handleTag(String localName) {
		String tag = buffer.toString();
		// Only result and description are stored; any other closing element leaves the
		// StatusResponse unchanged.
		if (localName.equals(resultTag)) {
			saveTag(tag, resultTag);
			((StatusResponse) response).setXml(tag);
		} else if (localName.equals(descriptionTag)) {
			saveTag(tag, descriptionTag);
			((StatusResponse) response).setStatus(parseInt(tag));
		}
	}
}
